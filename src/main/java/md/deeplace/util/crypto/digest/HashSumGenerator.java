/*
 * Base for the generators: it turns bytes into a SHA-1 digest and encodes digests as Base64 for
 * the subclasses' compute methods.
 */
package md.deeplace.util.crypto.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.iharder.Base64;

public abstract class HashSumGenerator{

  protected static final String DEFAULT = "SHA-1";

  protected byte[] digest(byte[] plain) throws NoSuchAlgorithmException{
    // A new MessageDigest is made on every call, so no digest state is shared between calls.
    MessageDigest sha1 = MessageDigest.getInstance(DEFAULT);
    return sha1.digest(plain);
  }

  protected String toBase64(byte[] rawValue){
    return Base64.encodeBytes(rawValue);
  }

}
