package iaik.xml.crypto.xades;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.DigestMethod;

/**
 * Stand-in for the IAIK XML Security Toolkit's factory of XAdES qualifying properties. A
 * provider offers one as its service "QualifyingPropertiesFactory.&lt;mechanism&gt;".
 */
public abstract class QualifyingPropertiesFactory {

  /**
   * Returns the provider's factory for the mechanism given (such as "DOM"), as
   * <code>XMLSignatureFactory.getInstance(String, Provider)</code> finds its factories.
   */
  public static QualifyingPropertiesFactory getInstance(String mechanismType, Provider provider) {
    if (mechanismType == null || provider == null) {
      throw new NullPointerException();
    }
    Provider.Service service = provider.getService("QualifyingPropertiesFactory", mechanismType);
    Object factory = null;
    if (service != null) {
      try {
        factory = service.newInstance(null);
      } catch (NoSuchAlgorithmException e) {
        throw new NoSuchMechanismException(e);
      }
    }
    if (!(factory instanceof QualifyingPropertiesFactory)) {
      throw new NoSuchMechanismException("Mechanism type " + mechanismType + " not available from "
        + provider.getName());
    }
    return (QualifyingPropertiesFactory) factory;
  }

  /**
   * @param uri the URI attribute, or <code>null</code> for none
   */
  public abstract CertID newCertID(String uri, X509Certificate cert, DigestMethod digestMethod);

  /**
   * @param certIDs the {@link CertID}s, the signer's first
   */
  public abstract SigningCertificate newSigningCertificate(List certIDs);

  /**
   * Returns the signing time "now".
   */
  public abstract SigningTime newSigningTime();

  /**
   * The signature policy, production place and signer role are not supported and must be
   * <code>null</code>.
   */
  public abstract SignedSignatureProperties newSignedSignatureProperties(SigningTime signingTime,
    SigningCertificate signingCertificate, XMLStructure signaturePolicyIdentifier,
    XMLStructure signatureProductionPlace, XMLStructure signerRole, String id);

  /**
   * The signed data object properties are not supported and must be <code>null</code>.
   */
  public abstract SignedProperties newSignedProperties(SignedSignatureProperties signedSignatureProperties,
    XMLStructure signedDataObjectProperties, String id);

  public abstract QualifyingProperties newQualifyingProperties(SignedProperties signedProperties,
    String target, String id);
}
