package javax.xml.crypto.enc;

import java.security.Key;

/**
 * Stand-in for the draft XML Encryption API's (JSR 106) <code>ToBeEncryptedKey</code>: a key
 * that an EncryptedKey encrypts.
 */
public class ToBeEncryptedKey implements ToBeEncrypted {

  private final Key key_;

  /**
   * Creates the plain text of an EncryptedKey.
   * 
   * @param key the key to be encrypted
   */
  public ToBeEncryptedKey(Key key) {
    key_ = key;
  }

  /**
   * Returns the key to be encrypted.
   * 
   * @return the key
   */
  public Key getKey() {
    return key_;
  }
}
