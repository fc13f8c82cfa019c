/*
 * Static helpers that parse an XML file into a DOM document and list an element's element
 * children. Every parser failure is rethrown as an XMLException, and the throwing constructor
 * leaves the two static methods as the only way in.
 */
package joe.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads XML documents.
 */
public final class XMLDocumentReader {

    private XMLDocumentReader() {
        throw new IllegalStateException("no instances");
    }

    /**
     * Parses the file into a document.
     */
    public static Document parseXMLFile(File file) throws XMLException {
        // A new factory and builder are made on each call with default settings, so separate calls
        // share no parser state.
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (ParserConfigurationException e) {
            // A configuration failure is not about the file, so its message carries no path.
            throw new XMLException(e.getMessage());
        } catch (SAXException e) {
            // Parse and read failures are prefixed with the file, so the caller can tell which
            // document was bad.
            throw new XMLException(file + ": " + e.getMessage());
        } catch (IOException e) {
            throw new XMLException(file + ": " + e.getMessage());
        }
    }

    /**
     * The child elements of e, in document order.
     */
    public static List<Element> elementChildren(Element e) {
        List<Element> result = new ArrayList<Element>();
        // getChildNodes also returns text and comment nodes, such as the whitespace between tags.
        // Only ELEMENT_NODE entries are kept, so an element with only text yields an empty list.
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE)
                result.add((Element) child);
        }
        return result;
    }
}
