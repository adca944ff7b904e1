package javax.xml.crypto.enc;

/**
 * Stand-in for the draft XML Encryption API's (JSR 106) <code>CipherValue</code>: the cipher text
 * held inline.
 */
public interface CipherValue extends CipherData {
}
