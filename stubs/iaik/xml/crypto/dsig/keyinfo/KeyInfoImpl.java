package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;

import org.w3c.dom.Node;

/**
 * Stand-in for the IAIK XML Security Toolkit's ds:KeyInfo structure, as a child of an XML
 * Encryption structure: it hands on to a KeyInfo of Java's XML Signature API, which it wraps or
 * unmarshals with the <code>DOM</code> KeyInfoFactory.
 */
public class KeyInfoImpl extends XmldsigDOMStructure implements KeyInfo {

  private KeyInfo keyInfo_;

  /**
   * Wraps a KeyInfo.
   * 
   * @param keyInfo the KeyInfo, e.g. from <code>KeyInfoFactory.getInstance("DOM")</code>
   */
  public KeyInfoImpl(KeyInfo keyInfo) {
    if (keyInfo == null) {
      throw new NullPointerException("Argument 'keyInfo' must not be null.");
    }
    keyInfo_ = keyInfo;
  }

  /**
   * Unmarshals the ds:KeyInfo element.
   * 
   * @param context the context
   * @param node the element
   * @throws MarshalException if the element is no valid KeyInfo
   */
  public KeyInfoImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    keyInfo_ = KeyInfoFactory.getInstance("DOM").unmarshalKeyInfo(
      new javax.xml.crypto.dom.DOMStructure(node));
    state_ = 1;
  }

  public String getLocalName() {
    return "KeyInfo";
  }

  public List getContent() {
    return keyInfo_.getContent();
  }

  public String getId() {
    return keyInfo_.getId();
  }

  public void marshal(XMLStructure parent, XMLCryptoContext context)
    throws MarshalException {
    keyInfo_.marshal(parent, context);
  }

  public void marshal(DOMCryptoContext context, Node parent, Node nextSibling)
    throws MarshalException {
    marshal(new javax.xml.crypto.dom.DOMStructure(parent), context);
    state_ = 1;
  }

  public boolean isFeatureSupported(String feature) {
    return keyInfo_.isFeatureSupported(feature);
  }
}
