package iaik.cms;

import java.io.OutputStream;

/**
 * Stand-in for IAIK-CMS's engine that digests the bytes written through its stream.
 */
public interface OutputStreamHashEngine {

  /**
   * Returns the stream that digests what is written to it and passes it on.
   */
  OutputStream getOutputStream();

  /**
   * Returns the digest of the bytes written so far.
   */
  byte[] getHash();
}
