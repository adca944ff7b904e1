package iaik.xml.crypto.xades;

import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the IAIK XML Security Toolkit's XAdES <code>Cert</code> element: the digest of a
 * certificate's DER encoding (by a SHA digest method of XML Signature or XML Encryption) and the
 * certificate's issuer and serial number.
 */
public class CertID extends XadesDOMStructure {

  private final String uri;

  private final X509Certificate cert;

  private final DigestMethod digestMethod;

  /**
   * @param uri the URI attribute, or <code>null</code> for none
   */
  public CertID(String uri, X509Certificate cert, DigestMethod digestMethod) {
    this.uri = uri;
    this.cert = cert;
    this.digestMethod = digestMethod;
  }

  public Element marshal(Document doc, DOMCryptoContext context) throws MarshalException {
    String algorithm = digestMethod.getAlgorithm();
    String digestName = algorithm.substring(algorithm.indexOf('#') + 1);
    byte[] digest;
    try {
      digest = MessageDigest.getInstance(digestName.startsWith("sha") ? "SHA-" + digestName.substring(3)
        : digestName).digest(cert.getEncoded());
    } catch (Exception e) {
      throw new MarshalException("Cannot digest the certificate. " + e.getMessage(), e);
    }
    Element certElement = createElement(doc, context, XMLNS, "Cert", null);
    if (uri != null) {
      certElement.setAttributeNS(null, "URI", uri);
    }
    Element certDigest = createElement(doc, context, XMLNS, "CertDigest", null);
    Element method = createElement(doc, context, XMLSignature.XMLNS, "DigestMethod", null);
    method.setAttributeNS(null, "Algorithm", algorithm);
    certDigest.appendChild(method);
    certDigest.appendChild(createElement(doc, context, XMLSignature.XMLNS, "DigestValue",
      Base64.getEncoder().encodeToString(digest)));
    certElement.appendChild(certDigest);
    Element issuerSerial = createElement(doc, context, XMLNS, "IssuerSerial", null);
    issuerSerial.appendChild(createElement(doc, context, XMLSignature.XMLNS, "X509IssuerName",
      cert.getIssuerX500Principal().getName()));
    issuerSerial.appendChild(createElement(doc, context, XMLSignature.XMLNS, "X509SerialNumber",
      cert.getSerialNumber().toString()));
    certElement.appendChild(issuerSerial);
    return certElement;
  }
}
