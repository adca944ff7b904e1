package javax.xml.crypto.enc;

import javax.xml.crypto.XMLCryptoContext;

/**
 * Stand-in for the draft XML Encryption API's (JSR 106) <code>XMLDecryptContext</code>.
 */
public interface XMLDecryptContext extends XMLCryptoContext {
}
