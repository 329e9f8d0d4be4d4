/*
 * Reads an extra property of an item from its X attributes. The ExtraDFItemProperty
 * implementations registered in the default Lookup map a property class to its attribute name.
 */
package com.im.df.api.util;

import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFItem;

import org.openide.util.Lookup;

public final class ExtraDFItemProperties {

    public static String getExtraProperty(DFItem item, Class<? extends ExtraDFItemProperty<?, ?>> extraProp) {
        XAttributeCapability c = DIFUtilities.findCapability(item, XAttributeCapability.class);
        if (c != null) {
            // The first registered instance of the requested class wins. Null is returned when the
            // item lacks XAttributeCapability or nothing matches.
            for (ExtraDFItemProperty<?, ?> prop : Lookup.getDefault().lookupAll(ExtraDFItemProperty.class)) {
                if (extraProp.isInstance(prop)) {
                    return c.getXAttribute(prop.getPropertyName());
                }
            }
        }
        return null;
    }

    public static <T extends DFItem, V> V getExtraPropertyValue(T item, Class<? extends ExtraDFItemProperty<T, V>> extraProp) {
        XAttributeCapability c = DIFUtilities.findCapability(item, XAttributeCapability.class);
        if (c != null) {
            for (ExtraDFItemProperty<T, V> prop : Lookup.getDefault().lookupAll(ExtraDFItemProperty.class)) {
                if (extraProp.isInstance(prop)) {
                    // Parsing is left to the property, which gets the raw attribute string.
                    return prop.parse(item, c.getXAttribute(prop.getPropertyName()));
                }
            }
        }
        return null;
    }

    private ExtraDFItemProperties() {
    }
}
