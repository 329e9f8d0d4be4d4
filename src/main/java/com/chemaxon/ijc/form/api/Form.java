package com.chemaxon.ijc.form.api;

import java.io.IOException;

import org.w3c.dom.Document;

/**
 * A form view model.
 */
public class Form extends View {

    /**
     * Private, so instances come only from load.
     */
    private Form(Document document) {
        super(document);
    }

    /**
     * Reads a model from the XML that {@link #save()} wrote; IOException if it is not well-formed
     * XML.
     */
    public static Form load(String xml) throws IOException {
        return new Form(parse(xml));
    }
}
