package javax.xml.crypto.enc;

/**
 * Stand-in for the draft XML Encryption API's (JSR 106) <code>CipherReference</code>: a URI to the
 * cipher text and the transforms that turn the dereferenced data into its octets.
 */
public interface CipherReference extends CipherData {
}
