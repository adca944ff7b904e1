package iaik.xml.crypto.xades;

import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the IAIK XML Security Toolkit's XAdES <code>SigningCertificate</code> property:
 * the {@link CertID}s of the signer's certificate and of others in its chain.
 */
public class SigningCertificate extends XadesDOMStructure {

  private final List certIDs;

  /**
   * @param certIDs the {@link CertID}s, the signer's first
   */
  public SigningCertificate(List certIDs) {
    this.certIDs = new ArrayList(certIDs);
  }

  public Element marshal(Document doc, DOMCryptoContext context) throws MarshalException {
    Element element = createElement(doc, context, XMLNS, "SigningCertificate", null);
    for (Iterator i = certIDs.iterator(); i.hasNext();) {
      element.appendChild(((CertID) i.next()).marshal(doc, context));
    }
    return element;
  }
}
