package iaik.xml.crypto.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the IAIK XML Security Toolkit's debug helper: a stream that copies what is read
 * from it to a debug stream.
 */
public class Debug {

  /**
   * Returns a stream that reads <code>in</code> and writes each octet read to <code>debug</code>.
   * 
   * @param in the stream to read
   * @param debug the debug stream
   * @return the copying stream
   */
  public static InputStream inputStream(InputStream in, final OutputStream debug) {
    return new FilterInputStream(in) {
      public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
          debug.write(b);
        }
        return b;
      }

      public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
          debug.write(b, off, n);
        }
        return n;
      }
    };
  }
}
