package iaik.xml.crypto.utils;

/**
 * Stand-in for the IAIK XML Security Toolkit's exception for a string that is not a URI
 * reference.
 */
public class URIException extends Exception {

  private static final long serialVersionUID = 1L;

  public URIException(String message) {
    super(message);
  }
}
