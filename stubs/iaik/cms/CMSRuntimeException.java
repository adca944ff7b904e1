package iaik.cms;

/**
 * Stand-in for IAIK-CMS's unchecked exception for a CMS object in a state that cannot give what
 * is asked.
 */
public class CMSRuntimeException extends RuntimeException {

  public CMSRuntimeException(String message) {
    super(message);
  }
}
