package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;

import java.security.Key;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.XMLEncryptionException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stand-in for the IAIK XML Security Toolkit's base of EncryptedData and EncryptedKey: the Id,
 * Type, MimeType and Encoding attributes and the EncryptionMethod, ds:KeyInfo, CipherData and
 * EncryptionProperties children, and the key the context's KeySelector selects.
 */
public abstract class EncryptedTypeImpl extends XencDOMStructure {

  /** The plain text, <code>null</code> if unmarshaled. */
  protected ToBeEncrypted tbe_;

  protected EncryptionMethodImpl encryptionMethod_;

  protected KeyInfo keyInfo_;

  protected CipherDataImpl cipherData_;

  protected EncryptionProperties encryptionProperties_;

  /** The Type attribute or <code>null</code>. */
  protected String type_;

  protected String mimeType_;

  protected String encoding_;

  /**
   * Creates an EncryptedType to be encrypted.
   * 
   * @param toBeEncrypted the plain text
   * @param encryptionMethod the encryption method
   * @param keyInfo the KeyInfo or <code>null</code>
   * @param encryptionProperties the EncryptionProperties or <code>null</code>
   * @param type the Type URI or <code>null</code>
   * @param cipherReference the CipherReference to put in the CipherData instead of a
   *          CipherValue, or <code>null</code>
   */
  protected EncryptedTypeImpl(ToBeEncrypted toBeEncrypted,
    EncryptionMethodImpl encryptionMethod, KeyInfo keyInfo,
    EncryptionProperties encryptionProperties, String type,
    CipherReferenceImpl cipherReference) {
    tbe_ = toBeEncrypted;
    encryptionMethod_ = encryptionMethod;
    keyInfo_ = keyInfo == null || keyInfo instanceof KeyInfoImpl ? keyInfo : new KeyInfoImpl(keyInfo);
    encryptionProperties_ = encryptionProperties;
    type_ = type;
    cipherData_ = cipherReference != null ? new CipherDataImpl(cipherReference)
      : new CipherDataImpl(new CipherValueImpl());
  }

  /**
   * Creates the structure to be unmarshaled from the element.
   * 
   * @param node the element
   */
  protected EncryptedTypeImpl(Node node) {
    super(node);
  }

  /**
   * Returns the key the context's KeySelector selects for this structure's KeyInfo and
   * EncryptionMethod.
   * 
   * @param context the context
   * @param encrypt whether the key is for encryption (else decryption)
   * @return the key
   * @throws XMLEncryptionException if no key is found
   */
  protected Key selectKey(XMLCryptoContext context, boolean encrypt)
    throws XMLEncryptionException {
    KeySelector selector = context.getKeySelector();
    if (selector == null) {
      throw new XMLEncryptionException("The context has no KeySelector.");
    }
    try {
      KeySelectorResult result = selector.select(keyInfo_, encrypt ? KeySelector.Purpose.ENCRYPT
        : KeySelector.Purpose.DECRYPT, encryptionMethod_, context);
      if (result != null && result.getKey() != null) {
        return result.getKey();
      }
    } catch (KeySelectorException e) {
      throw new XMLEncryptionException("Failed to select a key. " + e.getMessage(), e);
    }
    throw new XMLEncryptionException("The KeySelector found no key.");
  }

  protected void unmarshalAttributes(NamedNodeMap attributes,
    DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    type_ = value(attributes, "Type");
    mimeType_ = value(attributes, "MimeType");
    encoding_ = value(attributes, "Encoding");
  }

  private static String value(NamedNodeMap attributes, String name) {
    Attr attr = (Attr) attributes.getNamedItemNS(null, name);
    return attr != null ? attr.getValue() : null;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element)
    throws MarshalException {
    super.marshalAttributes(context, element);
    String[][] attributes = { { "Type", type_ }, { "MimeType", mimeType_ },
      { "Encoding", encoding_ } };
    for (int i = 0; i < attributes.length; i++) {
      if (attributes[i][1] != null) {
        element.setAttributeNS(null, attributes[i][0], attributes[i][1]);
      }
    }
  }

  protected void putChildStructure(DOMStructure childStructure)
    throws MarshalException {
    super.putChildStructure(childStructure);
    if (childStructure instanceof EncryptionMethodImpl) {
      encryptionMethod_ = (EncryptionMethodImpl) childStructure;
    } else if (childStructure instanceof KeyInfoImpl) {
      keyInfo_ = (KeyInfoImpl) childStructure;
    } else if (childStructure instanceof CipherDataImpl) {
      cipherData_ = (CipherDataImpl) childStructure;
    }
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    Object[] parts = { encryptionMethod_, keyInfo_, cipherData_, encryptionProperties_ };
    for (int i = 0; i < parts.length; i++) {
      if (parts[i] instanceof DOMStructure) {
        children.add(parts[i]);
      }
    }
    return children;
  }
}
