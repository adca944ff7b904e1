package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Each write call becomes one definite-length OCTET STRING chunk inside a constructed,
 * indefinite-length outer value. A zero-length write still emits an empty chunk.
 */
class ChunkedOctetOutputStream extends java.io.OutputStream {

  private OutputStream out;
  private boolean closeOutput;
  private boolean headerWritten = false;
  private int tag;

  public void write(byte[] b, int offset, int length) throws IOException {
    writeHeader();
    // The slice is copied because OCTET_STRING takes a whole array, not an offset and length.
    byte[] tmp = new byte[length];
    System.arraycopy(b, offset, tmp, 0, length);
    OCTET_STRING chunk = new OCTET_STRING(tmp);
    DerCoder.encodeTo(chunk, out);
  }


  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  public void write(int b) throws IOException {
    byte[] c = {(byte) (b & 0xff)};
    write(c, 0, 1);
  }


  private void writeHeader() throws IOException {
    if (!headerWritten) {
      headerWritten = true;
      // constructed OCTET STRING, or constructed context-specific tag, with indefinite length
      int id = (tag == -1) ? 0x24 : (0xA0 + (tag & 0x1F));
      out.write(new byte[]{(byte) id, (byte) 0x80});
    }
  }

  /**
   * Overrides method in OutputStream. Closes the underlying stream if requested on construction.
   * @exception IOException If writing to the underlying stream fails.
   */
  public void close() throws IOException {

    // be sure that even empty DataOctetStrings are written !
    writeHeader();
    // Two zero bytes are the end-of-contents octets for the indefinite length opened in
    // writeHeader.
    out.write(new byte[2]); // write 0x0000 bytes to close the last open ASN.1 value !!!

    if (closeOutput) {
      out.close();
    }
  }


  ChunkedOctetOutputStream(OutputStream downStream, boolean closeOutput, int tagNum) {
    this.out = downStream;
    this.closeOutput = closeOutput;
    this.tag = tagNum;
  }

  ChunkedOctetOutputStream(OutputStream downStream, boolean closeOutput) {
    this(downStream, closeOutput, -1);
  }


  ChunkedOctetOutputStream(OutputStream downStream) {
    this(downStream, true);
  }
}
