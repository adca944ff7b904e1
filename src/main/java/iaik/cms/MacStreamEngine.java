package iaik.cms;

import iaik.utils.MacOutputStream;

import java.io.OutputStream;

import javax.crypto.Mac;

class MacStreamEngine implements OutputStreamMacEngine {

  private Mac mac;
  private OutputStream out;
  private MacOutputStream macStream;
  public java.io.OutputStream getOutputStream() {
    // The stream is created once, so every call returns the same stream over the same Mac.
    if (macStream == null) {
      this.macStream = new MacOutputStream(out, mac);
    }
    return macStream;
  }

  /**
   * Returns the mac.
   *
   * @return byte[] The MAC value.
   */
  public byte[] getMac() {
    // Mac.doFinal resets the Mac, so a second call covers only data written after the first.
    return mac.doFinal();
  }

  /**
   * Creates a new MacStreamEngine.
   * @param out           the target output stream.
   * @param mac      the Mac.
   */
  public MacStreamEngine(OutputStream out, Mac mac) {
    this.out = out;
    this.mac = mac;
  }

}
