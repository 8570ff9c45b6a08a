/*
 * Loads a Jetty-style XML configuration file into a DOM tree, reads or rewrites the port of the
 * first connector it finds, reports "http" or "https" from the connector's class name, and writes
 * the tree back over the same file. Each call to getInstance parses the file afresh, so later
 * calls see edits made on disk since. Port updates change the in-memory tree and then serialize it
 * at once. Failures of any kind surface as the unchecked JettyXMLException.
 */
package com.adobe.coldfusion.entman;

import com.adobe.coldfusion.launcher.ParserUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JettyConfXmlHandler {

    private File jettyFile;
    private Document doc;

    /**
     * Overwritten by every getInstance call; it is never read back, so each caller works with its
     * own freshly parsed copy.
     */
    private static JettyConfXmlHandler instance;

    private JettyConfXmlHandler(File jettyFile) {
        this.jettyFile = jettyFile;
        loadXMLinDOM();
    }

    /**
     * A new handler is built on each call, so an existing or unreadable file raises
     * JettyXMLException from here rather than later.
     */
    public static JettyConfXmlHandler getInstance(File file) {
        instance = new JettyConfXmlHandler(file);
        return instance;
    }

    public void saveConfigurations() {
        serializeXml();
    }

    /**
     * Writes the file immediately, so the port change is persisted even if no later
     * saveConfigurations call is made.
     */
    public void updatePort(final String port) {
        setNewPortValue(port);
        serializeXml();
    }

    private void loadXMLinDOM() throws JettyXMLException {
        try {
            DocumentBuilderFactory factory = ParserUtils.createSecureDocumentBuilderFactory(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // A missing file is reported as a wrapped FileNotFoundException, keeping every load
            // failure the same exception type.
            if(jettyFile != null && jettyFile.exists())
                doc = builder.parse(jettyFile);
            else
                throw new JettyXMLException(new FileNotFoundException());
        } catch (ParserConfigurationException e) {
            throw new JettyXMLException(e);
        } catch (SAXException e) {
            throw new JettyXMLException(e);
        } catch (IOException e) {
            throw new JettyXMLException(e);
        }
    }

    private Node getPortValueNode() {
        // The "*" wildcard returns all elements in document order, so the first matching connector
        // wins.
        NodeList list = doc.getElementsByTagName("*");
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            if (element != null && element.getNodeName().equalsIgnoreCase("New")) {
                String classValue = element.getAttribute("class"); 
                // An absent class attribute comes back as an empty string, which fails the
                // endsWith test; the match ignores case, so "SslConnector" qualifies.
                if (classValue != null && classValue.toLowerCase().endsWith("connector")) {
                    NodeList childNodes = element.getElementsByTagName("Set");
                    if (childNodes != null) {
                        // If this connector has no port Set, the outer loop moves on to the next
                        // connector instead of giving up.
                        for (int cCount = 0, len = childNodes.getLength(); cCount < len; cCount++) {
                            Element childElement = (Element) childNodes.item(cCount);
                            if (childElement != null && childElement.getAttribute("name").equalsIgnoreCase("port")) {
                                // The Set's first child is normally its text node holding the
                                // port; an empty Set yields null, which callers report as an
                                // error.
                                Node portValueNode = childElement.getFirstChild();
                                return portValueNode;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private String getConnectorClassString() {
        NodeList list = doc.getElementsByTagName("*");
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            if (element != null && element.getNodeName().equalsIgnoreCase("New")) {
                String classValue = element.getAttribute("class");
                if (classValue != null && classValue.toLowerCase().endsWith("connector")) {
                    // Lower-cased here so getProtocol can test for "ssl" without regard to case.
                    return classValue.toLowerCase();
                }
            }
        }
        return null;
    }

    public String getPortValue() {
        Node portValueNode = getPortValueNode();
        // A missing port node is reported as a JettyXMLException wrapping NullPointerException
        // rather than returning null.
        if (portValueNode != null)
            return portValueNode.getTextContent();
        else 
            throw new JettyXMLException(new NullPointerException());  
    }

    public String getProtocol() {
        String protocol = "http";
        String connectorClass = getConnectorClassString();
        // For example a class "x.SslConnector" becomes "x.sslconnector", which contains "ssl" and
        // gives "https"; with no connector at all the result stays "http".
        if(connectorClass != null && connectorClass.contains("ssl"))
            protocol = "https";
        return protocol;
    }
    private void setNewPortValue(final String newPortValue) {
        Node portValueNode = getPortValueNode();
        if(portValueNode != null) 
            portValueNode.setTextContent(newPortValue);
        else
            throw new JettyXMLException(new NullPointerException());
            
    }
    private void serializeXml() {
        // Under a security manager the write runs inside doPrivileged, so the file access is
        // checked against this code's own permissions.
        if(System.getSecurityManager() == null) {
            _serializeXml();
        } else {
              AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        _serializeXml();
                        return null;
                    }
                });
        }
    }

    private void _serializeXml() throws JettyXMLException {
        try {
            TransformerFactory tranFactory = ParserUtils.getSecureTransformerFactory();
            Transformer aTransformer = tranFactory.newTransformer();
            Source src = new DOMSource(doc);
            if(jettyFile != null && jettyFile.exists()) {
                // The transformer does not emit the document's DOCTYPE by itself, so its public
                // and system IDs are copied into output properties to keep it in the rewritten
                // file.
                DocumentType doctype = doc == null ? null : doc.getDoctype();
                if (doctype != null) {
                    if (doctype.getPublicId() != null) {
                        aTransformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC,
                            doctype.getPublicId());
                    }
            
                    if (doctype.getSystemId() != null) {
                        aTransformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
                            doctype.getSystemId());
                    }
                }
                // Opening the stream truncates the existing file before writing;
                // try-with-resources closes it even when transform fails.
                try (FileOutputStream out = new FileOutputStream(jettyFile))			
                {
                   Result dest = new StreamResult(out);
                   aTransformer.transform(src, dest);
                }
            } else {
                throw new JettyXMLException(new FileNotFoundException());
            }
        } catch (TransformerConfigurationException e) {
            throw new JettyXMLException(e);
        } catch (TransformerException e) {
            throw new JettyXMLException(e);
        } catch (IOException e) {
            throw new JettyXMLException(e);
        } catch (JettyXMLException e) {
            throw e;
        } catch(Exception e) {
            throw new JettyXMLException(e);
        }
    }
    
    /**
     * An inner, non-static class, so each instance is tied to the handler that created it.
     */
    public class JettyXMLException extends RuntimeException {   
        private static final long serialVersionUID = 1L;
        public JettyXMLException () {}
        
        public JettyXMLException(Throwable e) {
            super(e);
        }
    }
}
