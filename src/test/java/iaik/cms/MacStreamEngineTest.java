/*
 * Checks that MacStreamEngine's output stream passes each written byte to the target unchanged and
 * feeds it to the Mac, so getMac equals HMAC-SHA256 over the same data. Both single-byte and array
 * writes are used.
 */
package iaik.cms;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class MacStreamEngineTest {

  @Test
  public void testMacOverWrittenBytes() throws Exception {
    byte[] data = "authenticated content".getBytes();
    SecretKeySpec key = new SecretKeySpec("mac key".getBytes(), "HmacSHA256");
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(key);
    ByteArrayOutputStream target = new ByteArrayOutputStream();
    MacStreamEngine engine = new MacStreamEngine(target, mac);
    OutputStream out = engine.getOutputStream();
    out.write(data[0]);
    out.write(data, 1, data.length - 1);
    // A separate Mac with the same key gives the expected value without touching the engine's
    // instance.
    Mac expected = Mac.getInstance("HmacSHA256");
    expected.init(key);
    assertArrayEquals(expected.doFinal(data), engine.getMac());
    assertArrayEquals(data, target.toByteArray());
  }
}
