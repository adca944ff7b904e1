package javax.xml.crypto.enc;

/**
 * Stand-in for the draft XML Encryption API's (JSR 106) <code>ToBeEncrypted</code>, the plain
 * text an EncryptedType encrypts.
 */
public interface ToBeEncrypted {
}
