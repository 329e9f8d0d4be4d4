package com.im.ijcs.api.ddl.dto;

/**
 * A stored Python script: its id and its XML payload.
 */
public class PythonScriptInfo {

    private final String id;
    private final String payload;

    /**
     * Neither argument is checked, and the payload is kept as text without being parsed as XML.
     */
    public PythonScriptInfo(String id, String payload) {
        this.id = id;
        this.payload = payload;
    }

    public String getId() {
        return id;
    }

    /**
     * The script content as XML.
     */
    public String getPayload() {
        return payload;
    }
}
