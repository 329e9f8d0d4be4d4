/*
 * Holds a text value with its description and content type; all three are set once in the
 * constructor and only read afterward.
 */
package com.im.df.api.support;

public final class DFServiceConfiguration {

    private String description;
    private String value;
    private String contentType;

    public DFServiceConfiguration(String description, String value, String contentType) {
        this.description = description;
        this.value = value;
        this.contentType = contentType;
    }


    public String getDescription() {
        return description;
    }

    public String getAsText() {
        return value;
    }


    public String getContentType() {
        return contentType;
    }

}
