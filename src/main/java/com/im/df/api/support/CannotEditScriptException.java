/*
 * Unchecked exception for a script that cannot be edited; the no-argument constructor reads its
 * message from the localized bundle key MSG_CannotEditScript.
 */
package com.im.df.api.support;

import org.openide.util.NbBundle;

public class CannotEditScriptException extends RuntimeException{
    public CannotEditScriptException() {
        super(NbBundle.getMessage(CannotEditScriptException.class, "MSG_CannotEditScript"));
    }

    public CannotEditScriptException(Throwable cause) {
        super(cause);
    }

    public CannotEditScriptException(String message) {
        super(message);
    }

    public CannotEditScriptException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
