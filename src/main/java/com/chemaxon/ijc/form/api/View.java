/*
 * Holds a parsed XML configuration together with an id that can be changed. Subclasses turn text
 * into a Document with parse and hand it to the constructor; save writes that same tree back as
 * text. The id lives outside the XML, so it is neither saved nor restored. Parser, configuration
 * and transformer failures all reach the caller as IOException.
 */
package com.chemaxon.ijc.form.api;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A view model: the id of the view it belongs to and its XML configuration.
 */
public abstract class View {

    /**
     * Set once by the constructor and reachable only here, so each save writes this tree.
     */
    private final Document document;
    /**
     * Null until setId is called; save does not write it and the subclasses' load does not restore
     * it.
     */
    private String id;

    protected View(Document document) {
        this.document = document;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Writes the configuration back as XML.
     */
    public String save() throws IOException {
        StringWriter out = new StringWriter();
        try {
            // A default Transformer with no output properties copies the tree unchanged, so
            // details such as the XML declaration follow its defaults.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException(e);
        }
        return out.toString();
    }

    /**
     * Parses an XML configuration; IOException if it is not well-formed XML.
     */
    protected static Document parse(String xml) throws IOException {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // DefaultHandler ignores warnings and recoverable errors and throws on fatal ones, so
            // only fatal errors end parsing and nothing is printed to the error stream.
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException e) {
            // An IOException thrown by parse itself passes through unwrapped.
            throw new IOException(e);
        }
    }
}
