package javax.xml.crypto.enc;

/**
 * Stand-in for the draft XML Encryption API's (JSR 106) <code>DataReference</code>: a reference
 * from an EncryptedKey's ReferenceList to an EncryptedData it is the key of.
 */
public interface DataReference {
}
