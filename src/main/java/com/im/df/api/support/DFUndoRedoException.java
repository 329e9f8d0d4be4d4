/*
 * Unchecked exception for failed undo or redo; its constructors cover the usual message and cause
 * combinations.
 */
package com.im.df.api.support;

public class DFUndoRedoException extends RuntimeException {

    public DFUndoRedoException() {
        super();
    }

    public DFUndoRedoException(Throwable cause) {
        super(cause);
    }
    
    public DFUndoRedoException(String message) {
        super(message);
    }

    public DFUndoRedoException(String message, Throwable cause) {
        super(message, cause);
    }

}
