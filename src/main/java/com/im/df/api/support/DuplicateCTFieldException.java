package com.im.df.api.support;

/**
 * Exception thrown if a field with duplicate name is created.
 */
public class DuplicateCTFieldException extends IllegalStateException {
    
}
