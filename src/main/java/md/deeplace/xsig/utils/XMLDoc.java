package md.deeplace.xsig.utils;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLDoc {

	private Document doc = null;
	
	public XMLDoc(String xml) throws Exception {
		doc = buildDoc(xml); 
	}
	
	public XMLDoc(Document doc) throws Exception {
		// Stored as given with no parsing or copy, so later changes to the caller's document show
		// here.
		this.doc = doc;
	}

	public static Document buildDoc(String xml) throws Exception {
		try {
	         StringReader st = new StringReader(xml); 
	         DocumentBuilderFactory docBldFactory =
	        		 DocumentBuilderFactory.newInstance();
	         docBldFactory.setNamespaceAware(true);
	         // do not resolve external entities or DTDs from the input
	         docBldFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	         docBldFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	         docBldFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	         return docBldFactory.newDocumentBuilder().parse(
	        		 new InputSource(st)); 
	      } catch (Exception e) {
	    	  // Every failure, including null input or malformed text, is reported as this message
	    	  // and the cause is lost.
	    	  throw new Exception("Invalid Document XML.");
	      }
	}
	
	public Document getDoc() throws Exception {
		return doc;
	}

	public Document toDocument() throws Exception {
		return doc;
	}
	
	public String getXML() throws Exception {
		return XMLDoc.getXML(doc);
	}

	public String toXMLString() throws Exception {
		return XMLDoc.getXML(doc);
	}
	
	public static String getXML(Document doc) throws Exception {
		StringWriter stringWriter = new StringWriter();
		TransformerFactory transFactory = TransformerFactory.newInstance();
		// Uses an identity transform with default output settings, so the whole tree, root
		// included, is written unchanged.
		Transformer trans = transFactory.newTransformer();
		trans.transform(
                new DOMSource(doc),
                new StreamResult(stringWriter));
		return stringWriter.toString();
	}
}
