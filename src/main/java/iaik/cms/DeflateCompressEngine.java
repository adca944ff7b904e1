package iaik.cms;

import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

class DeflateCompressEngine implements OutputStreamCompressEngine {

  private OutputStream out;

  /**
   * Returns the stream that compresses the data written to it.
   *
   * @return the compressing output stream.
   */
  public OutputStream getOutputStream() {
    return out;
  }


  /**
   * Creates a new DeflateCompressEngine with the specified buffer size. If
   * 'level' is <= 0 the default buffer size is used.
   * @param out the output stream to write compressed data to.
   * @param level the buffer size of the deflater stream.
   */
  public DeflateCompressEngine(OutputStream out, int level) {
    // With a null target, getOutputStream returns null.
    if (out != null) {
      // level is the DeflaterOutputStream buffer size, not a compression level. The Deflater
      // always uses its default level.
      if (level <= 0) {
        this.out = new DeflaterOutputStream(out, new Deflater());
      } else {
        this.out = new DeflaterOutputStream(out, new Deflater(), level);
      }
    }
  }

}
