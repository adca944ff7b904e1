/*
 * Checks that ChunkedOctetOutputStream turns each write into its own chunk of a BER
 * indefinite-length OCTET STRING, and that the result, even when empty, parses as one OCTET
 * STRING.
 */
package iaik.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.junit.Test;

public class ChunkedOctetOutputStreamTest {

  @Test
  public void testChunksAndEmptyStream() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ChunkedOctetOutputStream chunked = new ChunkedOctetOutputStream(out);
    chunked.write("ab".getBytes());
    chunked.write('c');
    chunked.write("xdex".getBytes(), 1, 2);
    chunked.close();
    byte[] ber = out.toByteArray();
    // The constructed tag 0x24 with length 0x80 opens the string. Then come three primitive chunks
    // (tag 4): "ab", "c", and "de", which is the two bytes from offset 1 of "xdex". The trailing
    // 0, 0 ends the string.
    assertArrayEquals(
        new byte[] {0x24, (byte) 0x80, 4, 2, 'a', 'b', 4, 1, 'c', 4, 2, 'd', 'e', 0, 0}, ber);
    assertEquals("abcde", new String(ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(ber))
                                         .getOctets()));

    out.reset();
    // Closing with nothing written must still produce a parseable OCTET STRING of length 0.
    new ChunkedOctetOutputStream(out).close();
    assertEquals(0, ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(out.toByteArray()))
                        .getOctets().length);
  }
}
