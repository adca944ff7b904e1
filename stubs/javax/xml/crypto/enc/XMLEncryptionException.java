package javax.xml.crypto.enc;

/**
 * Stand-in for the draft XML Encryption API's (JSR 106) <code>XMLEncryptionException</code>, the
 * failure of an encryption or decryption.
 */
public class XMLEncryptionException extends Exception {

  private static final long serialVersionUID = 1L;

  public XMLEncryptionException(String message) {
    super(message);
  }

  public XMLEncryptionException(String message, Throwable cause) {
    super(message, cause);
  }

  public XMLEncryptionException(Throwable cause) {
    super(cause);
  }
}
