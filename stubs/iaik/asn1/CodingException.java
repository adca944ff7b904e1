package iaik.asn1;

/**
 * Stand-in for IAIK-JCE's exception for a value that cannot be encoded or decoded.
 */
public class CodingException extends Exception {

  public CodingException(String message) {
    super(message);
  }
}
