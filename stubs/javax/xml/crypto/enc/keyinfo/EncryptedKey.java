package javax.xml.crypto.enc.keyinfo;

/**
 * Stand-in for the draft XML Encryption API's (JSR 106) <code>EncryptedKey</code>.
 */
public interface EncryptedKey {
}
