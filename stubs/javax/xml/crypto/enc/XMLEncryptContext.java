package javax.xml.crypto.enc;

import javax.xml.crypto.XMLCryptoContext;

/**
 * Stand-in for the draft XML Encryption API's (JSR 106) <code>XMLEncryptContext</code>.
 */
public interface XMLEncryptContext extends XMLCryptoContext {
}
