/*
 * Converts xsd:any content between a DOM Element and XML text for JAXB, so REST messages carry the
 * free XML as a string. Unmarshal parses the text into a fresh document; marshal serializes the
 * element without an XML declaration.
 */
package com.adobe.amp.soaptorest.generators;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Carries the free XML content (xsd:any) of a SOAP document as XML text in the REST messages.
 */
public class ElementAdapter extends XmlAdapter<String, Element> {

	@Override
	public Element unmarshal(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness keeps the prefixes and namespace URIs of the element, which the SOAP
		// side needs to match the content.
		factory.setNamespaceAware(true);
		// Any input that contains a DOCTYPE declaration makes parse throw instead of being read.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// Only the root element is returned; text around it outside the root makes parsing fail.
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	@Override
	public String marshal(Element element) throws Exception {
		StringWriter writer = new StringWriter();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Omitting the declaration yields a fragment that can be embedded as a string value.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(element), new StreamResult(writer));
		return writer.toString();
	}
}
