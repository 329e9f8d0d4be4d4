/*
 * Checks the XMLUtils helpers for pretty-printing text and for reading direct child elements and
 * attributes of a DOM element.
 */
package com.im.df.api.util.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class XmlUtilsTest {

    @Test
    void f3_xmlHelpers() throws Exception {
        // Each child element is indented by two spaces on its own line.
        assertTrue(XMLUtils.makeXmlPretty("<a><b x='1'/><c/></a>").contains("<a>\n  <b x=\"1\"/>\n  <c/>\n</a>"));
        assertNull(XMLUtils.makeXmlPretty(""));
        // Input that does not parse is returned unchanged, while empty input gives null.
        assertEquals("<a>", XMLUtils.makeXmlPretty("<a>"));

        String xml = "<r a='1'><z><y/></z><x/>text<y/><x k='2'/></r>";
        Element r = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        List<Element> xs = XMLUtils.getChildren(r, "x");
        assertEquals(2, xs.size());
        assertEquals("2", XMLUtils.getAttributeValue(xs.get(1), "k"));
        // A null name returns all direct element children in order, skipping the text node and the
        // y nested inside z.
        assertEquals(List.of("z", "x", "y", "x"), XMLUtils.getChildren(r, null).stream().map(Element::getTagName).toList());
        assertEquals("z", XMLUtils.findFirstChild(r, null).getTagName());
        // Only direct children are searched, so the y inside z is passed over.
        assertSame(r, XMLUtils.findFirstChild(r, "y").getParentNode());
        assertNull(XMLUtils.findFirstChild(r, "q"));
        assertEquals("1", XMLUtils.getAttributeValue(r, "a"));
        assertNull(XMLUtils.getAttributeValue(r, "b"));
    }
}
