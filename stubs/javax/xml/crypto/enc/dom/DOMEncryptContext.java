package javax.xml.crypto.enc.dom;

import java.security.Key;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.XMLEncryptContext;

import org.w3c.dom.Node;

/**
 * Stand-in for the draft XML Encryption API's (JSR 106) <code>DOMEncryptContext</code>: the key
 * (or key selector) to encrypt with and, optionally, the parent node and next sibling under which
 * the encrypted structure is marshaled.
 */
public class DOMEncryptContext extends DOMCryptoContext implements
  XMLEncryptContext {

  private final Node parent_;

  private final Node nextSibling_;

  /**
   * Creates a context that encrypts with one key.
   * 
   * @param key the encryption key
   * @param parent the parent node to marshal into, or <code>null</code>
   * @param nextSibling the node to marshal before, or <code>null</code>
   */
  public DOMEncryptContext(Key key, Node parent, Node nextSibling) {
    this(KeySelector.singletonKeySelector(key), parent, nextSibling);
  }

  /**
   * Creates a context that encrypts with the key the selector finds.
   * 
   * @param keySelector the key selector
   * @param parent the parent node to marshal into, or <code>null</code>
   * @param nextSibling the node to marshal before, or <code>null</code>
   */
  public DOMEncryptContext(KeySelector keySelector, Node parent,
    Node nextSibling) {
    setKeySelector(keySelector);
    parent_ = parent;
    nextSibling_ = nextSibling;
  }

  public Node getParent() {
    return parent_;
  }

  public Node getNextSibling() {
    return nextSibling_;
  }
}
