/*
 * Static helpers that create an empty DOM document and turn one element subtree into indented
 * text. JAXP configuration and transform failures are rethrown as XMLException with the underlying
 * message.
 */
package joe.util;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates XML documents and writes elements as text.
 */
public final class XMLDocumentWriter {

    private XMLDocumentWriter() {
        throw new IllegalStateException("no instances");
    }

    /**
     * A new empty document.
     */
    public static Document newDocument() throws XMLException {
        try {
            // The new document has no root element; the caller must create and append one before
            // writing it.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new XMLException(e.getMessage());
        }
    }

    /**
     * The element and its subtree as indented XML text, without an XML declaration.
     */
    public static String toXMLString(Element e) throws XMLException {
        try {
            // Without a stylesheet this is the identity transformer, which copies the tree to the
            // output unchanged.
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // INDENT only switches indenting on; this key in the Apache Xalan output namespace
            // sets the step to two spaces per nesting level.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter w = new StringWriter();
            // A DOMSource on an element serializes just that element and its descendants, not the
            // whole owning document. The text collects in memory in the StringWriter.
            t.transform(new DOMSource(e), new StreamResult(w));
            return w.toString();
        } catch (TransformerException ex) {
            throw new XMLException(ex.getMessage());
        }
    }
}
