package com.im.df.api.ddl;

import org.openide.util.NbBundle;

/**
 * Bundle of messages for this package.
 */
class Bundle {

    /**
     * Returns the INVALID_NATIVE_TYPE text, with arg0 formatted into its placeholder.
     */
    static String INVALID_NATIVE_TYPE(Object arg0) {
        return NbBundle.getMessage(Bundle.class, "INVALID_NATIVE_TYPE", arg0);
    }

    private Bundle() {}
}
