package iaik.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Mac;

/**
 * Stand-in for IAIK-JCE's MacOutputStream: writes the bytes through to the underlying stream and
 * feeds them to the Mac.
 */
public class MacOutputStream extends FilterOutputStream {

  private Mac mac;

  public MacOutputStream(OutputStream out, Mac mac) {
    super(out);
    this.mac = mac;
  }

  public void write(int b) throws IOException {
    mac.update((byte) b);
    out.write(b);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    mac.update(b, off, len);
    out.write(b, off, len);
  }
}
