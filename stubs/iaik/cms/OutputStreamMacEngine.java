package iaik.cms;

import java.io.OutputStream;

/**
 * Stand-in for IAIK-CMS's engine that computes a MAC over the bytes written through its stream.
 */
public interface OutputStreamMacEngine {

  /**
   * Returns the stream that feeds the MAC and passes the bytes on.
   */
  OutputStream getOutputStream();

  /**
   * Returns the MAC of the bytes written so far.
   */
  byte[] getMac();
}
