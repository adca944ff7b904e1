package md.deeplace.xsig.utils;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SignedXMLDoc {

	private Document doc = null;
	
	public SignedXMLDoc(String xml) throws Exception {
		doc = buildSignedDoc(xml); 
	}
	
	public SignedXMLDoc(Document doc) throws Exception {
		this.doc = doc;
	}

	private Document buildDoc(String xml) throws Exception {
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
	    	  // Any parse or configuration failure surfaces as this one message and the original
	    	  // exception is dropped.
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
		return this.getXML(doc);
	}

	public String toXMLString() throws Exception {
		return this.getXML(doc);
	}

	private String getXML(Document doc) throws Exception {
		StringWriter stringWriter = new StringWriter();
		TransformerFactory transFactory = TransformerFactory.newInstance();
		// A transformer with no stylesheet copies the tree as it is into the string.
		Transformer trans = transFactory.newTransformer();
		trans.transform(
                new DOMSource(doc),
                new StreamResult(stringWriter));
		return stringWriter.toString();
	}
	
    private Document buildSignedDoc(String xml) throws Exception {
  	  	Document doc = buildDoc(xml);
	    // A SignedDoc element anywhere in the tree, not only at the root, counts as already
	    // wrapped, and the document is returned untouched.
	    if (doc.getElementsByTagName("SignedDoc").getLength() != 0) {
	    	return doc;
	    }
        String signedDocXmlTpl = 
      		  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        	  "<SignedDoc/>";
        Document signedDoc = buildDoc(signedDocXmlTpl);
        Element docElmnt = doc.getDocumentElement();
        // Set on the source root before the import so the copy carries it; for example <Invoice>
        // becomes <SignedDoc><Invoice Id="SignedContent">…</Invoice></SignedDoc>.
        docElmnt.setAttribute("Id","SignedContent");
        Node node = signedDoc.importNode(docElmnt,true);
        signedDoc.getDocumentElement().appendChild(node);
        return signedDoc;
    }
    
    private Document removeSignedDocTags(Document doc) throws Exception {
	    NodeList nl = doc.getElementsByTagName("SignedDoc");
	    if (nl.getLength() == 0) {
	    	return doc;
	    }
	    Node docNode = nl.item(0);
	    // The first element inside the first SignedDoc; whitespace before it, as in indented XML,
	    // is passed over.
	    Element docElmnt = (Element) ((Element) docNode).getElementsByTagName("*").item(0);
	    // Undoes the Id added by buildSignedDoc; if the first SignedDoc holds no element, docElmnt
	    // is null and this line throws NullPointerException.
	    docElmnt.removeAttribute("Id");
  	  	String docXmlTpl = 
 	      	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
 	      	"<temp/>";
   	  	Document resultDoc = buildDoc(docXmlTpl);
	    Node node = resultDoc.importNode(docElmnt, true);
	    // Swaps the placeholder root for the copy, so the result holds only the unwrapped element
	    // and not the SignedDoc around it.
	    resultDoc.replaceChild(node,resultDoc.getDocumentElement());
	    return resultDoc;
    }
    
    public Document removeSignedDocTags() throws Exception {
    	doc = removeSignedDocTags(doc);
    	return doc;
    }
}
