package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Writes an EncryptedContentInfo in BER: an indefinite-length SEQUENCE holding the content type,
 * the content encryption algorithm and the encrypted content as chunked OCTET STRINGs under tag
 * [0]. Call a setupCipher method before the first write or close, because the header encodes the
 * algorithm it sets.
 */
class EncryptedDataOutputStream extends java.io.OutputStream {


  private Cipher cipher;
  private OutputStream contentStream;
  private OutputStream outputStream;
  private AlgorithmID contentEncryptionAlgorithm;
  private ObjectID contentType;
  private SecurityProvider securityProvider;
  private boolean headerWritten;
  private boolean passThroughClose = true;

  /**
   * Encrypts the given bytes and writes them to the content stream.
   * The cipher has to be set up before.
   */
  public void write(byte[] b, int offset, int length) throws IOException {
    // The header has to go out before the first encrypted chunk. It is written lazily so that
    // setupCipher can still set the algorithm after construction.
    writeHeader();
    // A block cipher may hold back input shorter than a block, so update can return null or an
    // empty array. Nothing is written then, and the held bytes come out in close.
    byte[] encrypted = cipher.update(b, offset, length);
    if ((encrypted != null) && (encrypted.length > 0)){
       this.contentStream.write(encrypted);
    }
  }


  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  public void write(int b) throws IOException {
    // Only the low eight bits of the int are written, as OutputStream requires.
    byte[] c = {(byte) (b & 0xff)};
    write(c, 0, 1);
  }


  public java.lang.String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("ContentType: " + contentType.getName() + "\n");
    buf.append("ContentEncryptionAlgorithm: " + contentEncryptionAlgorithm + "\n");
    return buf.toString();
  }



  /**
   * EITHER setup the cipher here via the setupCipher() methods, or use the version with a SecretKey key.<p>
   * This sets up the encryption <code>Cipher</code> according to the given <code>AlgorithmID</code>.
   * @param contentEncryptionAlgorithm The used content encryption algorithm.
   * @param key The content encryption key.
   * @param parameter Some possible parameters required.
   */
  public void setupCipher(AlgorithmID contentEncryptionAlgorithm, java.security.Key key, AlgorithmParameterSpec parameter)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    // Without an explicit provider the global one is used. Calling setSecurityProvider after this
    // does not affect the cipher created here.
    SecurityProvider securityProvider = this.securityProvider;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    this.contentEncryptionAlgorithm = (AlgorithmID) contentEncryptionAlgorithm.clone();
    this.cipher = securityProvider.getCipher(this.contentEncryptionAlgorithm, Cipher.ENCRYPT_MODE, key, parameter);
  }


  /**
   * EITHER setup the cipher here via the setupCipher() methods, or use the version with a SecretKey key.<p>
   * This sets up the encryption <code>Cipher</code> according to the given <code>AlgorithmID</code>.
   * @param contentEncryptionAlgorithm The used content encryption algorithm.
   * @param key The content encryption key.
   * @param parameter Some possible parameters required.
   */
  public void setupCipher(AlgorithmID contentEncryptionAlgorithm,
                          java.security.Key key,
                          java.security.AlgorithmParameters parameter)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    SecurityProvider securityProvider = this.securityProvider;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    this.contentEncryptionAlgorithm = (AlgorithmID) contentEncryptionAlgorithm.clone();
    this.cipher = securityProvider.getCipher(this.contentEncryptionAlgorithm, Cipher.ENCRYPT_MODE, key,
                                             parameter);
  }


  /**
   * This sets the encryption <code>Cipher</code> according to the given <code>AlgorithmID</code>
   * and generates a random content-encryption key.
   * @param contentEncryptionAlgorithm The used content encryption algorithm.
   * @param keysize The content encryption key size.
   * @return The generated content-encryption key.
   */
  public javax.crypto.SecretKey setupCipher(AlgorithmID contentEncryptionAlgorithm,
                                            int keysize)
      throws NoSuchAlgorithmException {
    SecurityProvider securityProvider = this.securityProvider;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    SecretKey cek = securityProvider.generateKey(contentEncryptionAlgorithm, keysize);
    try {
      // Failures are mapped to NoSuchAlgorithmException so that this overload declares only that
      // checked exception.
      setupCipher(contentEncryptionAlgorithm, cek, (AlgorithmParameterSpec) null); // assume that no parameters are needed !
    } catch (java.security.InvalidKeyException ex) {
      throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: " + ex.toString());
    }
    catch (java.security.InvalidAlgorithmParameterException ex) {
      throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: " + ex.toString());
    }
    return cek;
  }

  /**
   * This sets the encryption <code>Cipher</code> according to the given <code>AlgorithmID</code>
   * and generates a random content-encryption key corresponding to the
   * given algorithm-ID.
   * @param contentEncryptionAlgorithm The used content encryption algorithm.
   * @return The generated content-encryption key.
   */
  public javax.crypto.SecretKey setupCipher(AlgorithmID contentEncryptionAlgorithm)
      throws NoSuchAlgorithmException {
    return setupCipher(contentEncryptionAlgorithm, -1);
  }


  /**
   * Used to set a specific security provider.<br>
   * NOTE: To be effective this method has to be called on this stream before setupCipher(..).
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
  }


  /**
   * Set if this outputstream forwards close to underlying outputstream.
   * Default value is true.
   */
  public void setPassThroughClose(boolean passAlongClose) {
    this.passThroughClose = passAlongClose;
  }

  /**
   * Returns if this outputstream forwards close to underlying outputstream.
   * Default value is true.
   */
  public boolean isPassThroughClose() {
    return this.passThroughClose;
  }


  /**
   * Gets the security provider of this output stream.
   *
   */
  public SecurityProvider getSecurityProvider() {
    return this.securityProvider;
  }


  private void writeHeader() throws IOException {
    // Order matters: SEQUENCE header, then content type OID, then algorithm ID, then the [0]
    // content opened by contentStream.
    if (!this.headerWritten) {
      // now write the prologue of the content info
      this.outputStream.write(new byte[]{(byte) 0x30, (byte) 0x80}); // SEQUENCE tag + "no length octets (undef. len)"
      this.outputStream.write(DerCoder.encode(this.contentType)); // write oid of the content type
      this.outputStream.write(DerCoder.encode(this.contentEncryptionAlgorithm.toASN1Object()));
                                                   ///the end of the prologue
      this.headerWritten = true;
    }
  }


  /**
   * Overrides method in OutputStream. Closes the underlying stream if pass-through close is set.
   * @exception IOException If the cipher cannot be finished.
   */
  public void close() throws IOException {

    // be sure that even empty DataOctetStrings are written !
    writeHeader();

    // doFinal flushes buffered input and padding. Any failure, including an unset cipher, is
    // rethrown as IOException because close may only throw that.
    byte[] rest = null;
    try {
      // catch possibly uninitialized Cipher
      rest = this.cipher.doFinal();
    }
    catch (Exception ex) {
      throw new IOException(ex.toString());
    }
    if ((rest != null) && (rest.length > 0)){
       this.contentStream.write(rest);
    }
    // Closing the content stream writes the end-of-contents of the [0] content. It must come
    // before the outer end-of-contents below.
    this.contentStream.close();
    // These two zero bytes end the outer indefinite-length SEQUENCE.
    this.outputStream.write(new byte[2]); // write 0x0000 bytes to close the last open ASN.1 value !!!

    // The underlying stream stays open when pass-through close is off, so the caller can keep
    // writing after this structure.
    if (passThroughClose) {
      this.outputStream.close();
    }
  }


  /**
   * Creates new EncryptedDataOutputStream with content type set to <code>contentType</code>
   * and using the given byte stream as underlying output stream.
   */
  public EncryptedDataOutputStream(ObjectID contentType, OutputStream underlyingStream) {
    this();
    this.contentType = contentType;
    this.outputStream = underlyingStream;
    // closeOutput is false so that closing the content stream leaves outputStream open for the
    // outer end-of-contents. Tag 0 gives the constructed [0] identifier 0xA0.
    this.contentStream = new ChunkedOctetOutputStream(this.outputStream, false, 0);
  }


  private EncryptedDataOutputStream() {
  }

  static {
    DebugCMS.getDebugMode();
  }

}
