package iaik.xml.crypto.utils;

import java.net.URISyntaxException;

/**
 * Stand-in for the IAIK XML Security Toolkit's URI: a URI reference checked against RFC 2396 (by
 * <code>java.net.URI</code>) and kept as written.
 */
public class URI {

  private final String uri_;

  /**
   * Parses the URI reference.
   * 
   * @param uri the URI reference
   * @throws URIException if it is not a URI reference
   */
  public URI(String uri) throws URIException {
    try {
      new java.net.URI(uri);
    } catch (URISyntaxException e) {
      throw new URIException(e.getMessage());
    }
    uri_ = uri;
  }

  public String toString() {
    return uri_;
  }
}
