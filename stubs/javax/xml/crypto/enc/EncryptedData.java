package javax.xml.crypto.enc;

/**
 * Stand-in for the draft XML Encryption API's (JSR 106) <code>EncryptedData</code>.
 */
public interface EncryptedData {
}
