package iaik.cms;

import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;

import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Stand-in for IAIK-CMS's SecurityProvider, which gives the CMS classes their cryptographic
 * engines. This one takes them from Java's JCA by the AlgorithmID's JCA name.
 */
public class SecurityProvider {

  private static final SecurityProvider securityProvider = new SecurityProvider();

  /**
   * Returns the global security provider.
   */
  public static SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Returns the digest of the given data.
   */
  public byte[] getHash(AlgorithmID algorithm, byte[] data) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(algorithm.getJcaName()).digest(data);
  }

  /**
   * Returns an engine whose stream digests what is written to it and passes it on to out.
   */
  public OutputStreamHashEngine getOutputStreamHashEngine(AlgorithmID algorithm, OutputStream out)
      throws NoSuchAlgorithmException {
    final DigestOutputStream stream =
        new DigestOutputStream(out, MessageDigest.getInstance(algorithm.getJcaName()));
    return new OutputStreamHashEngine() {
      public OutputStream getOutputStream() {
        return stream;
      }

      public byte[] getHash() {
        return stream.getMessageDigest().digest();
      }
    };
  }

  /**
   * Returns the cipher initialized with key and parameters (null for a fresh random IV), and puts
   * the IV it uses into the algorithm's parameters.
   */
  public Cipher getCipher(AlgorithmID algorithm, int mode, Key key, AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    Cipher cipher = getCipher(algorithm);
    cipher.init(mode, key, params);
    return setIv(algorithm, cipher);
  }

  /**
   * Returns the cipher initialized with key and parameters (null for a fresh random IV), and puts
   * the IV it uses into the algorithm's parameters.
   */
  public Cipher getCipher(AlgorithmID algorithm, int mode, Key key, AlgorithmParameters params)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    Cipher cipher = getCipher(algorithm);
    cipher.init(mode, key, params);
    return setIv(algorithm, cipher);
  }

  /**
   * Generates a key for the algorithm's cipher; a keysize of 0 or less takes the algorithm's
   * default.
   */
  public SecretKey generateKey(AlgorithmID algorithm, int keysize) throws NoSuchAlgorithmException {
    String name = algorithm.getJcaName();
    KeyGenerator generator = KeyGenerator.getInstance(name.substring(0, (name + "/").indexOf('/')));
    generator.init((keysize > 0) ? keysize : algorithm.getKeyLength());
    return generator.generateKey();
  }

  private Cipher getCipher(AlgorithmID algorithm) throws NoSuchAlgorithmException {
    try {
      return Cipher.getInstance(algorithm.getJcaName());
    } catch (NoSuchPaddingException ex) {
      throw new NoSuchAlgorithmException(ex.toString());
    }
  }

  private Cipher setIv(AlgorithmID algorithm, Cipher cipher) {
    byte[] iv = cipher.getIV();
    algorithm.setParameter((iv == null) ? null : new OCTET_STRING(iv));
    return cipher;
  }
}
