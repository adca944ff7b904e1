package javax.xml.crypto.enc.dom;

import java.security.Key;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.XMLDecryptContext;

/**
 * Stand-in for the draft XML Encryption API's (JSR 106) <code>DOMDecryptContext</code>: the key
 * (or key selector) to decrypt with.
 */
public class DOMDecryptContext extends DOMCryptoContext implements
  XMLDecryptContext {

  /**
   * Creates a context that decrypts with one key.
   * 
   * @param key the decryption key
   */
  public DOMDecryptContext(Key key) {
    this(KeySelector.singletonKeySelector(key));
  }

  /**
   * Creates a context that decrypts with the key the selector finds.
   * 
   * @param keySelector the key selector
   */
  public DOMDecryptContext(KeySelector keySelector) {
    setKeySelector(keySelector);
  }
}
