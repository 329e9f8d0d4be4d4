package com.chemaxon.ijc.form.api;

import java.io.IOException;

import org.w3c.dom.Document;

/**
 * A grid view model.
 */
public class Grid extends View {

    /**
     * Private, so instances come only from load.
     */
    private Grid(Document document) {
        super(document);
    }

    /**
     * Reads a model from the XML that {@link #save()} wrote; IOException if it is not well-formed
     * XML.
     */
    public static Grid load(String xml) throws IOException {
        return new Grid(parse(xml));
    }
}
