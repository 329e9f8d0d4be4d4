/*
 * Helpers for XML text and DOM trees: pretty-printing strings through dom4j, reading child
 * elements and attributes of a W3C DOM tree, and converting beans to and from XML strings through
 * a PersisterRegistry. loadBean parses the string into a DOM document using the restricted factory
 * below, takes the document's first element, and passes it to the registry's load. saveBean
 * creates an empty document, lets the registry's save add the root element, and serializes it with
 * write. Checked parser and transformer exceptions are rethrown as IOException through
 * throwWrappedIOException.
 */
package com.im.df.api.util.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.openide.util.Lookup;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class XMLUtils {
    /**
     * Used only to log input that makeXmlPretty cannot parse.
     */
    private static final Logger LOG = Logger.getLogger(XMLUtils.class.getName());

    private XMLUtils(){
    }

    /**
     * Null or empty input returns null; input that fails to parse is returned unchanged and logged
     * in full at INFO level.
     */
    public static String makeXmlPretty(String xml){

        if(xml == null || xml.length() == 0)
            return null;

        try {
            Document doc = DocumentHelper.parseText(xml);
            return makeXmlPretty(doc);
        } catch (DocumentException de) {
            LOG.log(Level.INFO, "Invalid XML file:\n"+xml, de);
            return xml;
        }

    }

    /**
     * If the writer fails, the document's unindented asXML form is returned instead.
     */
    public static String makeXmlPretty(Document doc){
        try {
            OutputFormat outformat = OutputFormat.createPrettyPrint();
            StringWriter out = new StringWriter();
            XMLWriter writer = new XMLWriter(out, outformat);
            writer.write(doc);
            writer.flush();
            return out.getBuffer().toString();
        } catch (IOException ioe) {
            return doc.asXML();
        }
    }



    /**
     * Unlike Element.getAttribute, which returns an empty string for a missing attribute, this
     * returns null, so absent and empty stay distinct.
     */
    public static String getAttributeValue(Element parent, String attribute) {
        Attr an = parent.getAttributeNode(attribute);
        return an == null ? null : an.getValue();
    }

    /**
     * Looks only at direct children and skips text and comment nodes; a null name matches any
     * element. Example: for <a>text<b/><c/></a> with null, b is returned.
     */
    public static Element findFirstChild(Node parent, String name) {
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;
                // Compares against the tag name, which includes any namespace prefix.
                if (name == null || e.getTagName().equals(name)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Returns matches in document order, or an empty list when none match; never null.
     */
    public static List<Element> getChildren(Element parent, String tagName) {
        NodeList nl = parent.getChildNodes();
        LinkedList<Element> result = new LinkedList<Element>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;
                if (tagName == null || e.getTagName().equals(tagName)) {
                    result.add(e);
                }
            }
        }
        return result;
    }

    /**
     * Always throws: an IOException is rethrown as it is, anything else is wrapped with it as the
     * cause. Java's flow analysis cannot see this, hence the return null after the catch blocks of
     * loadBean and saveBean.
     */
    public static void throwWrappedIOException(Throwable cause) throws IOException {
        if (cause instanceof IOException) {
            throw (IOException) cause;
        }
        throw new IOException(cause);
    }

    public static Object loadBean(String content, Object prototype, Lookup context) throws IOException {
        // getDefault throws UnsupportedOperationException when no registry is registered.
        return loadBean(content, prototype, context, PersisterRegistry.getDefault());
    }

    public static Object loadBean(String content, Object prototype, Lookup context, PersisterRegistry registry) throws IOException {
        try {
            DocumentBuilderFactory f = XMLUtils.createDocumentBuilderFactoryInstance();
            // Namespace awareness is needed so elements carry a namespace URI, which
            // PersisterRegistry uses together with the tag name to choose a persister; without it
            // the URI is null.
            f.setNamespaceAware(true);
            DocumentBuilder db = f.newDocumentBuilder();
            byte[] byteContent = content.getBytes("UTF-8");
            ByteArrayInputStream bais = new ByteArrayInputStream(byteContent);
            org.w3c.dom.Document doc = db.parse(bais);
            // A Document is a Node, so its first element child, the root, is found here.
            Element root = XMLUtils.findFirstChild(doc, null);
            // This load overload creates and finishes its own progress environment.
            return registry.load(context, prototype, root);
        } catch (ParserConfigurationException ex) {
            XMLUtils.throwWrappedIOException(ex);
        } catch (SAXException ex) {
            XMLUtils.throwWrappedIOException(ex);
        }
        return null;
    }

    public static String saveBean(Object bean, Lookup context) throws IOException {
        return saveBean(bean, context, PersisterRegistry.getDefault());
    }

    public static String saveBean(Object bean, Lookup context, PersisterRegistry registry) throws IOException {
        try {
            // This builder only creates an empty document; no input is parsed.
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            org.w3c.dom.Document doc = db.newDocument();
            // This save overload appends the bean's element as the document root.
            registry.save(context, bean, doc);
            StringWriter writer = new StringWriter();
            write (doc, writer);
            return writer.toString();
        } catch (ParserConfigurationException ex) {
            XMLUtils.throwWrappedIOException(ex);
        } catch (TransformerException ex) {
            XMLUtils.throwWrappedIOException(ex);
        }
        return null;
    }

    /**
     * Indentation is off unless the system property named after this class plus ".indent" is set,
     * for example to yes, which then gives two-space indents; the XML declaration is always
     * omitted.
     */
    private static void write (org.w3c.dom.Document doc, Writer writer) throws TransformerException {
        Properties outputProperties = new Properties();
        outputProperties.put(OutputKeys.METHOD, "xml");
        outputProperties.put(OutputKeys.INDENT, System.getProperty (XMLUtils.class.getName() + ".indent", "no"));
        outputProperties.put(OutputKeys.OMIT_XML_DECLARATION, "yes");
        outputProperties.put("{http://xml.apache.org/xslt}indent-amount", "2");

        StreamResult streamResult = new StreamResult(writer);
        DOMSource domSource = new DOMSource(doc);
        TransformerFactory tf = XMLUtils.createTransformerFactoryInstance();
        Transformer serializer = tf.newTransformer();
        // Apply the output properties to the serializer
        if (outputProperties != null) {
            Iterator iter = outputProperties.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                serializer.setOutputProperty((String) entry.getKey(), (String) entry.getValue());
            }
        }
        serializer.transform(domSource, streamResult);
    }

    /**
     * Creates a new default TransformerFactory with access to external DTDs
     * and stylesheets disabled.
     */
    public static TransformerFactory createTransformerFactoryInstance () {
        // newDefaultInstance returns the platform's built-in implementation and ignores any
        // configured factory. An empty value for these properties allows no protocol at all.
        TransformerFactory tf = TransformerFactory.newDefaultInstance();
        // set the "accessExternalDTD" property to prohibit any access from transformations
        tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD",  "");
        // set the "accessExternalStylesheet" property to prohibit any access from transformations
        tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
        return tf;
    }

    /**
     * Creates a new default DocumentBuilderFactory with access to external DTDs
     * and schemas disabled.
     */
    public static DocumentBuilderFactory createDocumentBuilderFactoryInstance () {
        // Used by loadBean; the empty values allow no protocol for external DTDs or schemas, so
        // documents that reference them fail to parse rather than fetch them.
        DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
        // set the "accessExternalDTD" property to prohibit any access while parsing
        f.setAttribute ("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        // set the "accessExternalSchema" property to prohibit any access while parsing
        f.setAttribute ("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
        return f;
    }

}
