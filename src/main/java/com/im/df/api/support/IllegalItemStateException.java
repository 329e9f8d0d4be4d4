/*
 * Unchecked state error that carries the DFItem it concerns; the two-argument constructor leaves
 * the cause null.
 */
package com.im.df.api.support;

import com.im.df.api.ddl.DFItem;

public class IllegalItemStateException extends IllegalStateException {

    private DFItem item;

    public IllegalItemStateException(DFItem item, String message, Throwable cause) {
        super(message, cause);
        this.item = item;
    }

    public IllegalItemStateException(DFItem item, String s) {
        this (item, s, null);
    }
    
    public DFItem getItem () {
        return this.item;
    }
}
