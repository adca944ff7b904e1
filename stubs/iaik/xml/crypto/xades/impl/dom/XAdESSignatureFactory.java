package iaik.xml.crypto.xades.impl.dom;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.XAdESSignature;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

/**
 * Stand-in for the IAIK XML Security Toolkit's DOM factory of XAdES signatures, the provider
 * XSECT's service "XMLSignatureFactory.DOM". It hands the XML signature work on to the DOM factory
 * of Java's own provider "XMLDSig", named explicitly, as XSECT may come first among the providers;
 * the signatures it makes are {@link XAdESSignature}s over Java's.
 */
public class XAdESSignatureFactory extends XMLSignatureFactory {

  private final XMLSignatureFactory xmldsig = XMLSignatureFactory.getInstance("DOM", "XMLDSig");

  public XAdESSignatureFactory() throws NoSuchProviderException {
  }

  public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki) {
    return new XAdESSignature(xmldsig, xmldsig.newXMLSignature(si, ki));
  }

  public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki, List objects, String id,
    String signatureValueId) {
    return new XAdESSignature(xmldsig, xmldsig.newXMLSignature(si, ki, objects, id, signatureValueId));
  }

  public Reference newReference(String uri, DigestMethod dm) {
    return xmldsig.newReference(uri, dm);
  }

  public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id) {
    return xmldsig.newReference(uri, dm, transforms, type, id);
  }

  public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id,
    byte[] digestValue) {
    return xmldsig.newReference(uri, dm, transforms, type, id, digestValue);
  }

  public Reference newReference(String uri, DigestMethod dm, List appliedTransforms, Data result,
    List transforms, String type, String id) {
    return xmldsig.newReference(uri, dm, appliedTransforms, result, transforms, type, id);
  }

  public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references) {
    return xmldsig.newSignedInfo(cm, sm, references);
  }

  public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references, String id) {
    return xmldsig.newSignedInfo(cm, sm, references, id);
  }

  public XMLObject newXMLObject(List content, String id, String mimeType, String encoding) {
    return xmldsig.newXMLObject(content, id, mimeType, encoding);
  }

  public Manifest newManifest(List references) {
    return xmldsig.newManifest(references);
  }

  public Manifest newManifest(List references, String id) {
    return xmldsig.newManifest(references, id);
  }

  public SignatureProperty newSignatureProperty(List content, String target, String id) {
    return xmldsig.newSignatureProperty(content, target, id);
  }

  public SignatureProperties newSignatureProperties(List properties, String id) {
    return xmldsig.newSignatureProperties(properties, id);
  }

  public DigestMethod newDigestMethod(String algorithm, DigestMethodParameterSpec params)
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    return xmldsig.newDigestMethod(algorithm, params);
  }

  public SignatureMethod newSignatureMethod(String algorithm, SignatureMethodParameterSpec params)
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    return xmldsig.newSignatureMethod(algorithm, params);
  }

  public Transform newTransform(String algorithm, TransformParameterSpec params)
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    return xmldsig.newTransform(algorithm, params);
  }

  public Transform newTransform(String algorithm, XMLStructure params)
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    return xmldsig.newTransform(algorithm, params);
  }

  public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params)
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    return xmldsig.newCanonicalizationMethod(algorithm, params);
  }

  public CanonicalizationMethod newCanonicalizationMethod(String algorithm, XMLStructure params)
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    return xmldsig.newCanonicalizationMethod(algorithm, params);
  }

  /**
   * The signatures read here are the XMLDSig provider's own and are not wrapped in XAdESSignature
   * as newXMLSignature's are, so casting them to XAdESSignature fails in this stub, unlike the
   * IAIK factory, whose unmarshalled signatures are XAdES signatures.
   */
  public XMLSignature unmarshalXMLSignature(XMLValidateContext context) throws MarshalException {
    return xmldsig.unmarshalXMLSignature(context);
  }

  public XMLSignature unmarshalXMLSignature(XMLStructure xmlStructure) throws MarshalException {
    return xmldsig.unmarshalXMLSignature(xmlStructure);
  }

  public boolean isFeatureSupported(String feature) {
    return xmldsig.isFeatureSupported(feature);
  }

  /**
   * Returns the default dereferencer of the XSECT provider that made this factory.
   */
  public URIDereferencer getURIDereferencer() {
    return ((XSecProvider) getProvider()).getURIDereferencer();
  }
}
