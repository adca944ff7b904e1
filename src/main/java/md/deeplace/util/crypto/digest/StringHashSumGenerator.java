/*
 * Hashes a string's UTF-8 bytes with SHA-1 and returns the Base64 digest, so equal text gives
 * equal output whatever the platform charset.
 */
package md.deeplace.util.crypto.digest;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class StringHashSumGenerator extends HashSumGenerator{

  public String compute(String plainText) throws NoSuchAlgorithmException, UnsupportedEncodingException{
    byte[] digest = digest(plainText.getBytes("UTF-8"));
    return toBase64(digest);
  }

}
