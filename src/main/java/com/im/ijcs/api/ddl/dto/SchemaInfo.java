package com.im.ijcs.api.ddl.dto;

/**
 * Server-side description of a schema.
 */
public class SchemaInfo {

    /**
     * The performance mode of a schema.
     */
    public static class PerformanceMode {
    }
}
