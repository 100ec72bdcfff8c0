/*
 * Stand-in for the host's web services client: reads the XML responses that UserServer writes,
 * <response><attr name="NAME">value</attr>...<response>child</response>...</response>,
 * where an attribute with several values repeats its attr element.
 */
package com.tarantella.tta.webservices.parser;

import java.io.IOException;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ResponseParser {
    public IResponse parse(String response) throws RemoteException {
	try {
	    return new ElementResponse(DocumentBuilderFactory.newInstance().newDocumentBuilder()
		    .parse(new InputSource(new StringReader(response))).getDocumentElement());
	} catch (ParserConfigurationException | SAXException | IOException e) {
	    throw new RemoteException("Unreadable response", e);
	}
    }

    private static class ElementResponse implements IResponse {
	private final Element element;

	ElementResponse(Element element) {
	    this.element = element;
	}

	private Vector<Element> children(String tag) {
	    Vector<Element> found = new Vector<>();
	    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
		if (n instanceof Element && n.getNodeName().equals(tag)) {
		    found.add((Element) n);
		}
	    }
	    return found;
	}

	public String[] getAttribute(String name) {
	    return children("attr").stream().filter(e -> e.getAttribute("name").equals(name))
		    .map(Element::getTextContent).toArray(String[]::new);
	}

	public Enumeration<IResponse> getChildren() {
	    Vector<IResponse> responses = new Vector<>();
	    children("response").forEach(e -> responses.add(new ElementResponse(e)));
	    return responses.elements();
	}
    }
}
