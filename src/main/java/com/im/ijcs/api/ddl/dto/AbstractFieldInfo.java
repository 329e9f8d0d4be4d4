package com.im.ijcs.api.ddl.dto;

/**
 * Server-side description of a field.
 */
public abstract class AbstractFieldInfo {

    /**
     * Whether a field requires a value; AUTO means the value is generated.
     */
    public enum Required {
        /**
         * The declaration order fixes each constant's ordinal, so reordering changes ordinal() and
         * compareTo.
         */
        FALSE, TRUE, AUTO
    }
}
