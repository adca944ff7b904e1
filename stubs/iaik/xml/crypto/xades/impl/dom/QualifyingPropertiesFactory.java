package iaik.xml.crypto.xades.impl.dom;

import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningTime;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.DigestMethod;

/**
 * Stand-in for the IAIK XML Security Toolkit's DOM factory of XAdES qualifying properties, the
 * provider XSECT's service "QualifyingPropertiesFactory.DOM".
 */
public class QualifyingPropertiesFactory extends iaik.xml.crypto.xades.QualifyingPropertiesFactory {

  public CertID newCertID(String uri, X509Certificate cert, DigestMethod digestMethod) {
    return new CertID(uri, cert, digestMethod);
  }

  public SigningCertificate newSigningCertificate(List certIDs) {
    return new SigningCertificate(certIDs);
  }

  public SigningTime newSigningTime() {
    return new SigningTime(new Date());
  }

  public SignedSignatureProperties newSignedSignatureProperties(SigningTime signingTime,
    SigningCertificate signingCertificate, XMLStructure signaturePolicyIdentifier,
    XMLStructure signatureProductionPlace, XMLStructure signerRole, String id) {
    // This stub throws on any signature policy, production place or signer role, whereas the IAIK
    // toolkit's factory accepts these XAdES properties.
    if (signaturePolicyIdentifier != null || signatureProductionPlace != null || signerRole != null) {
      throw new UnsupportedOperationException("Only the signing time and certificate are supported.");
    }
    return new SignedSignatureProperties(signingTime, signingCertificate, id);
  }

  public SignedProperties newSignedProperties(SignedSignatureProperties signedSignatureProperties,
    XMLStructure signedDataObjectProperties, String id) {
    // Signed data object properties are likewise refused here, unlike in the toolkit.
    if (signedDataObjectProperties != null) {
      throw new UnsupportedOperationException("Signed data object properties are not supported.");
    }
    return new SignedProperties(signedSignatureProperties, id);
  }

  public QualifyingProperties newQualifyingProperties(SignedProperties signedProperties, String target,
    String id) {
    return new QualifyingProperties(signedProperties, target, id);
  }
}
