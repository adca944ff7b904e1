package javax.xml.crypto.enc;

import java.io.InputStream;

/**
 * Stand-in for the draft XML Encryption API's (JSR 106) <code>ToBeEncryptedOctetStream</code>:
 * octets that an EncryptedData encrypts.
 */
public class ToBeEncryptedOctetStream implements ToBeEncrypted {

  private final InputStream in_;

  /**
   * Creates the plain text of an EncryptedData from a stream.
   * 
   * @param in the octets to be encrypted
   */
  public ToBeEncryptedOctetStream(InputStream in) {
    in_ = in;
  }

  /**
   * Returns the octets to be encrypted.
   * 
   * @return the stream
   */
  public InputStream getInputStream() {
    return in_;
  }
}
