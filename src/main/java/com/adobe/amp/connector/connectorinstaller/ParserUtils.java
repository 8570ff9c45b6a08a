/*
 * Parses XML from an InputSource with the JDK DOM parser and copies the element tree into TreeNode
 * objects. Each node keeps its tag name, its attributes, its child elements in document order and
 * its joined text; the DOM itself is dropped once converted.
 */
package com.adobe.amp.connector.connectorinstaller;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Parses an XML file into TreeNodes.
 */
public class ParserUtils {

    public TreeNode parseXMLDocument(String uri, InputSource is) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Stops the parser from fetching an external DTD named in a DOCTYPE. A factory that does
        // not know this feature throws ParserConfigurationException here.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // The system id lets relative references in the document resolve against uri.
        is.setSystemId(uri);
        return convert(factory.newDocumentBuilder().parse(is).getDocumentElement());
    }

    private TreeNode convert(Element element) {
        TreeNode node = new TreeNode(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            node.addAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        StringBuilder body = new StringBuilder();
        // Text and CDATA pieces are joined across intervening elements, so <a>x<b/>y</a> gives a
        // body of "xy". Comments and processing instructions are ignored.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                node.addChild(convert((Element) child));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                body.append(child.getNodeValue());
            }
        }
        // Whitespace-only text leaves the body null rather than an empty string.
        if (body.toString().trim().length() > 0) {
            node.setBody(body.toString().trim());
        }
        return node;
    }
}
