package iaik.xml.crypto.xades;

import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the IAIK XML Security Toolkit's XAdES <code>SignedProperties</code>, the
 * properties that a reference of the signature covers. Its Id attribute is marked as an ID, so
 * that the reference finds it.
 */
public class SignedProperties extends XadesDOMStructure {

  private final SignedSignatureProperties signedSignatureProperties;

  private final String id;

  /**
   * @param id the Id attribute, or <code>null</code> for none
   */
  public SignedProperties(SignedSignatureProperties signedSignatureProperties, String id) {
    this.signedSignatureProperties = signedSignatureProperties;
    this.id = id;
  }

  public Element marshal(Document doc, DOMCryptoContext context) throws MarshalException {
    Element element = createElement(doc, context, XMLNS, "SignedProperties", null);
    if (id != null) {
      element.setAttributeNS(null, "Id", id);
      element.setIdAttributeNS(null, "Id", true);
    }
    element.appendChild(signedSignatureProperties.marshal(doc, context));
    return element;
  }
}
