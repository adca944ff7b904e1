/*
 * Each factory method declared here except getURIDereferencer passes its arguments unchanged to
 * the DOM KeyInfoFactory of the "XMLDSig" provider, which is looked up once per instance as the
 * object is built; if that provider is absent, the constructor throws NoSuchProviderException.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.XSecProvider;

import java.math.BigInteger;
import java.security.KeyException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.PGPData;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

/**
 * Stand-in for the IAIK XML Security Toolkit's DOM KeyInfo factory, the provider XSECT's service
 * "KeyInfoFactory.DOM". It hands the work on to the DOM KeyInfo factory of Java's own provider
 * "XMLDSig", named explicitly, as XSECT may come first among the providers.
 */
public class KeyInfoFactory extends javax.xml.crypto.dsig.keyinfo.KeyInfoFactory {

  private final javax.xml.crypto.dsig.keyinfo.KeyInfoFactory xmldsig =
    javax.xml.crypto.dsig.keyinfo.KeyInfoFactory.getInstance("DOM", "XMLDSig");

  public KeyInfoFactory() throws NoSuchProviderException {
  }

  public KeyInfo newKeyInfo(List content) {
    return xmldsig.newKeyInfo(content);
  }

  public KeyInfo newKeyInfo(List content, String id) {
    return xmldsig.newKeyInfo(content, id);
  }

  public KeyName newKeyName(String name) {
    return xmldsig.newKeyName(name);
  }

  public KeyValue newKeyValue(PublicKey key) throws KeyException {
    return xmldsig.newKeyValue(key);
  }

  public PGPData newPGPData(byte[] keyId) {
    return xmldsig.newPGPData(keyId);
  }

  public PGPData newPGPData(byte[] keyId, byte[] keyPacket, List other) {
    return xmldsig.newPGPData(keyId, keyPacket, other);
  }

  public PGPData newPGPData(byte[] keyPacket, List other) {
    return xmldsig.newPGPData(keyPacket, other);
  }

  public RetrievalMethod newRetrievalMethod(String uri) {
    return xmldsig.newRetrievalMethod(uri);
  }

  public RetrievalMethod newRetrievalMethod(String uri, String type, List transforms) {
    return xmldsig.newRetrievalMethod(uri, type, transforms);
  }

  public X509Data newX509Data(List content) {
    return xmldsig.newX509Data(content);
  }

  public X509IssuerSerial newX509IssuerSerial(String issuerName, BigInteger serialNumber) {
    return xmldsig.newX509IssuerSerial(issuerName, serialNumber);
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

  public KeyInfo unmarshalKeyInfo(XMLStructure xmlStructure) throws MarshalException {
    return xmldsig.unmarshalKeyInfo(xmlStructure);
  }
}
