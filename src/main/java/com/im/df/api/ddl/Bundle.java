package com.im.df.api.ddl;

import org.openide.util.NbBundle;

/**
 * Bundle of messages for this package.
 */
class Bundle {

    /**
     * Returns the INVALID_NATIVE_TYPE text, with columnType formatted into its placeholder.
     */
    static String INVALID_NATIVE_TYPE(Object columnType) {
        return NbBundle.getMessage(Bundle.class, "INVALID_NATIVE_TYPE", columnType);
    }

    private Bundle() {}
}
