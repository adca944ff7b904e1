package javax.xml.crypto.enc;

/**
 * Stand-in for the draft XML Encryption API's (JSR 106) <code>CipherData</code>: the cipher text
 * of an EncryptedType, given either as a {@link CipherValue} or as a {@link CipherReference}.
 */
public interface CipherData {
}
