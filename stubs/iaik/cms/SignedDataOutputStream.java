package iaik.cms;

/**
 * Stand-in for IAIK-CMS's streaming SignedData, only as the owner of a DigestList. It has no
 * security provider of its own, so its DigestList uses the global one.
 */
public class SignedDataOutputStream {

  /**
   * Returns the security provider of this stream: none.
   */
  public SecurityProvider getSecurityProvider() {
    return null;
  }
}
