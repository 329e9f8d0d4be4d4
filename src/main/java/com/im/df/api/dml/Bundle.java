/*
 * Supplies localized message text for this package from its NetBeans resource bundle.
 */
package com.im.df.api.dml;

import org.openide.util.NbBundle;

class Bundle {
    static String readingTotalRowsCount(final Object count) {
        return NbBundle.getMessage(Bundle.class, "readingTotalRowsCount", count);
    }

    private Bundle() {
    }
}
