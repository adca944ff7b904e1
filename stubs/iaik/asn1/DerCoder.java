package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encoding;

/**
 * Stand-in for IAIK-JCE's DER encoder; BouncyCastle does the encoding.
 */
public final class DerCoder {

  private DerCoder() {
  }

  /**
   * Returns the DER encoding of the given value.
   */
  public static byte[] encode(ASN1Object obj) throws IOException {
    return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
  }

  /**
   * Writes the DER encoding of the given value to the given stream.
   */
  public static void encodeTo(ASN1Object obj, OutputStream os) throws IOException {
    os.write(encode(obj));
  }
}
