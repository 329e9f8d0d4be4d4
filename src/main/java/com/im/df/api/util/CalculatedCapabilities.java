/*
 * Supplies the float, integer, text and boolean data type capabilities used by
 * CalculatedReturnType. Each one only reports a display name, read from the package resource
 * bundle under its own key, so the label follows the bundle's locale.
 */
package com.im.df.api.util;

import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;

import org.openide.util.NbBundle;

/**
 * The nested classes hold no state, and each getDataTypeName call looks the bundle up again.
 */
class CalculatedCapabilities {

    static class FloatDataTypeCapability implements DFFieldFloatCapability {

        @Override
        public String getDataTypeName() {
            // ResourceBundle.getString throws MissingResourceException if this key is absent from
            // the bundle.
            return NbBundle.getBundle(CalculatedCapabilities.class).getString("CalculatedCapabilities.lbl.decimalNumber");
        }
    }

    static class IntegerDataTypeCapability implements DFFieldIntegerCapability {

        @Override
        public String getDataTypeName() {
            return NbBundle.getBundle(CalculatedCapabilities.class).getString("CalculatedCapabilities.lbl.integerNumber");
        }
    }

    static class TextDataTypeCapability implements DFFieldTextCapability {

        @Override
        public String getDataTypeName() {
            return NbBundle.getBundle(CalculatedCapabilities.class).getString("CalculatedCapabilities.lbl.text");
        }
    }

    static class BooleanDataTypeCapability implements DFFieldBooleanCapability {

        @Override
        public String getDataTypeName() {
            return NbBundle.getBundle(CalculatedCapabilities.class).getString("CalculatedCapabilities.lbl.boolean");
        }        
    }
}
