package iaik.cms;

import java.io.OutputStream;

/**
 * Stand-in for IAIK-CMS's engine that compresses the bytes written through its stream.
 */
public interface OutputStreamCompressEngine {

  /**
   * Returns the stream that compresses what is written to it.
   */
  OutputStream getOutputStream();
}
