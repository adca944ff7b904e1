package iaik.xml.crypto.xades;

import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the IAIK XML Security Toolkit's XAdES <code>SignedSignatureProperties</code>:
 * the signing time and the signing certificate.
 */
public class SignedSignatureProperties extends XadesDOMStructure {

  private final SigningTime signingTime;

  private final SigningCertificate signingCertificate;

  private final String id;

  /**
   * @param signingTime the signing time, or <code>null</code> for none
   * @param signingCertificate the signing certificate, or <code>null</code> for none
   * @param id the Id attribute, or <code>null</code> for none
   */
  public SignedSignatureProperties(SigningTime signingTime, SigningCertificate signingCertificate, String id) {
    this.signingTime = signingTime;
    this.signingCertificate = signingCertificate;
    this.id = id;
  }

  public Element marshal(Document doc, DOMCryptoContext context) throws MarshalException {
    Element element = createElement(doc, context, XMLNS, "SignedSignatureProperties", null);
    if (id != null) {
      element.setAttributeNS(null, "Id", id);
    }
    if (signingTime != null) {
      element.appendChild(signingTime.marshal(doc, context));
    }
    if (signingCertificate != null) {
      element.appendChild(signingCertificate.marshal(doc, context));
    }
    return element;
  }
}
