package javax.xml.crypto.enc;

/**
 * Stand-in for the draft XML Encryption API's (JSR 106) <code>EncryptionProperties</code>, the
 * optional EncryptionProperties child of an EncryptedType.
 */
public interface EncryptionProperties {
}
