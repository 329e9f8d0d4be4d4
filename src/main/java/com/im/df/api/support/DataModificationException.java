/*
 * Checked exception for failed data changes, with the standard message-only and message-with-cause
 * constructors.
 */
package com.im.df.api.support;

public class DataModificationException extends Exception {
    
    public DataModificationException () {
        super();
    }
    
    public DataModificationException (String msg) {
        super(msg);
    }
    
    public DataModificationException (String msg, Throwable tw) {
        super (msg, tw);
    }
}
