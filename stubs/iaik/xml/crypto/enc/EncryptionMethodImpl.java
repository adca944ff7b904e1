package iaik.xml.crypto.enc;

import iaik.xml.crypto.dsig.AlgorithmMethodImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.XMLEncryptionException;

import org.w3c.dom.Node;

/**
 * Stand-in for the IAIK XML Security Toolkit's EncryptionMethod, doing the work with Java's JCA.
 * Block encryption (aes128-cbc, aes192-cbc, aes256-cbc, tripledes-cbc) writes a random IV before
 * the cipher text and pads as XML Encryption says (the last octet counts the padding octets);
 * key transport and key wrap (rsa-1_5, rsa-oaep-mgf1p with SHA-1, kw-aes128, kw-aes192,
 * kw-aes256, kw-tripledes) wrap and unwrap keys. A secret key whose algorithm is a URI, as
 * <code>EncryptedKeyImpl.decryptKey</code> makes them, is used by its octets.
 */
public class EncryptionMethodImpl extends AlgorithmMethodImpl {

  /** URI fragment, JCA transformation (block ciphers without padding), JCA key algorithm. */
  private static final String[][] ALGORITHMS = { { "aes128-cbc", "AES/CBC/", "AES" },
    { "aes192-cbc", "AES/CBC/", "AES" }, { "aes256-cbc", "AES/CBC/", "AES" },
    { "tripledes-cbc", "DESede/CBC/", "DESede" }, { "rsa-1_5", "RSA/ECB/PKCS1Padding", "RSA" },
    { "rsa-oaep-mgf1p", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding", "RSA" },
    { "kw-aes128", "AESWrap", "AES" }, { "kw-aes192", "AESWrap", "AES" },
    { "kw-aes256", "AESWrap", "AES" }, { "kw-tripledes", "DESedeWrap", "DESede" } };

  /**
   * Creates an EncryptionMethod.
   * 
   * @param algorithm the algorithm URI
   */
  public EncryptionMethodImpl(String algorithm) {
    super(algorithm);
  }

  /**
   * Unmarshals an EncryptionMethod element.
   * 
   * @param context the context
   * @param node the element
   * @throws MarshalException if the element is no EncryptionMethod
   */
  public EncryptionMethodImpl(DOMCryptoContext context, Node node)
    throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getNamespace() {
    return XENC;
  }

  public String getLocalName() {
    return "EncryptionMethod";
  }

  /** Returns the row of the algorithm, checking it is a block cipher or a key wrap as asked. */
  private String[] algorithm(boolean block) throws XMLEncryptionException {
    for (int i = 0; i < ALGORITHMS.length; i++) {
      if ((XENC + ALGORITHMS[i][0]).equals(algorithm_) && ALGORITHMS[i][1].endsWith("/") == block) {
        return ALGORITHMS[i];
      }
    }
    throw new XMLEncryptionException("Algorithm '" + algorithm_ + "' is not supported for "
      + (block ? "encrypting data." : "wrapping keys."));
  }

  private static Key jceKey(Key key, String algorithm) {
    return key.getAlgorithm().indexOf(':') >= 0 ? new SecretKeySpec(key.getEncoded(), algorithm) : key;
  }

  /** Returns the block cipher, initialized for encryption with a random IV. */
  private Cipher encryptCipher(Key key) throws XMLEncryptionException {
    String[] alg = algorithm(true);
    try {
      Cipher cipher = Cipher.getInstance(alg[1] + "PKCS5Padding");
      byte[] iv = new byte[cipher.getBlockSize()];
      new SecureRandom().nextBytes(iv);
      cipher.init(Cipher.ENCRYPT_MODE, jceKey(key, alg[2]), new IvParameterSpec(iv));
      return cipher;
    } catch (GeneralSecurityException e) {
      throw new XMLEncryptionException("Failed to initialize the cipher. " + e.getMessage(), e);
    }
  }

  /**
   * Returns a stream that writes the IV and then the cipher text of what is written to it to
   * <code>out</code>; closing it finishes the encryption.
   * 
   * @param key the key
   * @param out the stream for the cipher text
   * @return the encrypting stream
   * @throws XMLEncryptionException if the cipher cannot be initialized or writing fails
   */
  public OutputStream encrypt(Key key, OutputStream out) throws XMLEncryptionException {
    Cipher cipher = encryptCipher(key);
    try {
      out.write(cipher.getIV());
    } catch (IOException e) {
      throw new XMLEncryptionException("Failed to write the IV. " + e.getMessage(), e);
    }
    return new CipherOutputStream(out, cipher);
  }

  /**
   * Returns a stream of the IV and then the cipher text of <code>in</code>.
   * 
   * @param key the key
   * @param in the plain text
   * @return the stream of IV and cipher text
   * @throws XMLEncryptionException if the cipher cannot be initialized
   */
  public InputStream encrypt(Key key, InputStream in) throws XMLEncryptionException {
    Cipher cipher = encryptCipher(key);
    return new SequenceInputStream(new ByteArrayInputStream(cipher.getIV()),
      new CipherInputStream(in, cipher));
  }

  /**
   * Decrypts IV and cipher text.
   * 
   * @param key the key
   * @param in the IV and the cipher text
   * @return the plain text
   * @throws XMLEncryptionException if reading or decryption fails or the padding is wrong
   */
  public InputStream decrypt(Key key, InputStream in) throws XMLEncryptionException {
    String[] alg = algorithm(true);
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      for (int n; (n = in.read(buffer)) != -1;) {
        bytes.write(buffer, 0, n);
      }
      byte[] data = bytes.toByteArray();
      Cipher cipher = Cipher.getInstance(alg[1] + "NoPadding");
      int blockSize = cipher.getBlockSize();
      if (data.length < 2 * blockSize || data.length % blockSize != 0) {
        throw new XMLEncryptionException("The cipher text has a wrong length.");
      }
      cipher.init(Cipher.DECRYPT_MODE, jceKey(key, alg[2]), new IvParameterSpec(data, 0, blockSize));
      byte[] plain = cipher.doFinal(data, blockSize, data.length - blockSize);
      int padding = plain[plain.length - 1] & 0xff;
      if (padding < 1 || padding > blockSize) {
        throw new XMLEncryptionException("The padding of the plain text is wrong.");
      }
      return new ByteArrayInputStream(plain, 0, plain.length - padding);
    } catch (IOException e) {
      throw new XMLEncryptionException("Failed to read the cipher text. " + e.getMessage(), e);
    } catch (GeneralSecurityException e) {
      throw new XMLEncryptionException("Failed to decrypt. " + e.getMessage(), e);
    }
  }

  /**
   * Wraps (or, for RSA, encrypts) a key.
   * 
   * @param wrappingKey the key encryption key
   * @param key the key to be wrapped
   * @return the wrapped key
   * @throws XMLEncryptionException if wrapping fails
   */
  public byte[] wrapKey(Key wrappingKey, Key key) throws XMLEncryptionException {
    String[] alg = algorithm(false);
    try {
      Cipher cipher = Cipher.getInstance(alg[1]);
      cipher.init(Cipher.WRAP_MODE, jceKey(wrappingKey, alg[2]));
      return cipher.wrap(key);
    } catch (GeneralSecurityException e) {
      throw new XMLEncryptionException("Failed to wrap the key. " + e.getMessage(), e);
    }
  }

  /**
   * Unwraps (or, for RSA, decrypts) a key.
   * 
   * @param wrappingKey the key encryption key
   * @param wrappedKey the wrapped key
   * @param keyAlgorithm the algorithm name of the unwrapped key
   * @param keyType <code>Cipher.SECRET_KEY</code>, <code>PUBLIC_KEY</code> or
   *          <code>PRIVATE_KEY</code>
   * @return the key
   * @throws XMLEncryptionException if unwrapping fails
   */
  public Key unwrapKey(Key wrappingKey, byte[] wrappedKey, String keyAlgorithm, int keyType)
    throws XMLEncryptionException {
    String[] alg = algorithm(false);
    try {
      Cipher cipher = Cipher.getInstance(alg[1]);
      cipher.init(Cipher.UNWRAP_MODE, jceKey(wrappingKey, alg[2]));
      return cipher.unwrap(wrappedKey, keyAlgorithm, keyType);
    } catch (GeneralSecurityException e) {
      throw new XMLEncryptionException("Failed to unwrap the key. " + e.getMessage(), e);
    }
  }
}
