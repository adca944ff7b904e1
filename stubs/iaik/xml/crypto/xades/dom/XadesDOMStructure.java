package iaik.xml.crypto.xades.dom;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the IAIK XML Security Toolkit's base of the XAdES DOM structures. Each structure
 * builds its element in the document it goes into, with the prefixes the context gives for the
 * XAdES namespace {@link #XMLNS} (else "xades") and the XML Signature namespace (else "ds").
 */
public abstract class XadesDOMStructure implements XMLStructure {

  /**
   * The XAdES 1.3.2 namespace.
   */
  public static final String XMLNS = "http://uri.etsi.org/01903/v1.3.2#";

  /**
   * Builds the element of this structure, with its children, in the document given.
   */
  public abstract Element marshal(Document doc, DOMCryptoContext context) throws MarshalException;

  public boolean isFeatureSupported(String feature) {
    if (feature == null) {
      throw new NullPointerException();
    }
    return false;
  }

  /**
   * Creates an element of the namespace given (XAdES or XML Signature), holding the text given
   * unless it is <code>null</code>.
   */
  protected static Element createElement(Document doc, DOMCryptoContext context, String namespace,
    String localName, String text) {
    String prefix = context.getNamespacePrefix(namespace, XMLNS.equals(namespace) ? "xades" : "ds");
    Element element = doc.createElementNS(namespace,
      prefix == null || prefix.length() == 0 ? localName : prefix + ":" + localName);
    if (text != null) {
      element.appendChild(doc.createTextNode(text));
    }
    return element;
  }
}
