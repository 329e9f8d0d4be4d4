/*
 * Unchecked exception for data that cannot be exported; the no-argument constructor reads its
 * message from the localized bundle key MSG_CannotExportData.
 */
package com.im.df.api.support;

import org.openide.util.NbBundle;

public class CannotExportDataException extends RuntimeException{
    public CannotExportDataException() {
        super(NbBundle.getMessage(CannotExportDataException.class, "MSG_CannotExportData"));
    }

    public CannotExportDataException(Throwable cause) {
        super(cause);
    }

    public CannotExportDataException(String message) {
        super(message);
    }

    public CannotExportDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
