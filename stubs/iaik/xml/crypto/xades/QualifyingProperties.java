package iaik.xml.crypto.xades;

import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the IAIK XML Security Toolkit's XAdES <code>QualifyingProperties</code>, which
 * a ds:Object of the signature it targets holds. Its element declares the XAdES namespace.
 */
public class QualifyingProperties extends XadesDOMStructure {

  private final SignedProperties signedProperties;

  private final String target;

  private final String id;

  /**
   * @param target the URI of the signature, such as "#Signature"
   * @param id the Id attribute, or <code>null</code> for none
   */
  public QualifyingProperties(SignedProperties signedProperties, String target, String id) {
    this.signedProperties = signedProperties;
    this.target = target;
    this.id = id;
  }

  public Element marshal(Document doc, DOMCryptoContext context) throws MarshalException {
    Element element = createElement(doc, context, XMLNS, "QualifyingProperties", null);
    element.setAttributeNS("http://www.w3.org/2000/xmlns/",
      element.getPrefix() != null ? "xmlns:" + element.getPrefix() : "xmlns", XMLNS);
    element.setAttributeNS(null, "Target", target);
    if (id != null) {
      element.setAttributeNS(null, "Id", id);
    }
    element.appendChild(signedProperties.marshal(doc, context));
    return element;
  }
}
