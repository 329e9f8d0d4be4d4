package com.im.ijcs.api.ddl.dto;

/**
 * Server-side description of a relationship.
 */
public class RelationshipInfo {

    /**
     * The cardinality of a relationship.
     */
    public enum RelationshipType {
        /**
         * The declaration order fixes each constant's ordinal, so reordering changes ordinal() and
         * compareTo.
         */
        ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE, MANY_TO_MANY
    }
}
