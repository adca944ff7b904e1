/*
 * Checks that what DeflateCompressEngine's output stream writes to its target is zlib-wrapped
 * deflate data, which InflaterInputStream turns back into the exact input bytes.
 */
package iaik.cms;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

public class DeflateCompressEngineTest {

  @Test
  public void testOutputInflatesToInput() throws Exception {
    byte[] data = "compress me, compress me, compress me again".getBytes();
    ByteArrayOutputStream target = new ByteArrayOutputStream();
    OutputStream out = new DeflateCompressEngine(target, 0).getOutputStream();
    out.write(data);
    // The target is read only after close, so the compressed data is complete when it is inflated.
    out.close();
    InflaterInputStream in =
        new InflaterInputStream(new ByteArrayInputStream(target.toByteArray()));
    ByteArrayOutputStream inflated = new ByteArrayOutputStream();
    for (int b = in.read(); b != -1; b = in.read()) {
      inflated.write(b);
    }
    assertArrayEquals(data, inflated.toByteArray());
  }
}
