/*
 * Checks how SigningTime encodes a date: as UTCTime or GeneralizedTime, and back again. It also
 * checks that a null date, or an ASN.1 value that is not a time, raises CodingException.
 */
package iaik.cms.attributes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.util.Date;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.junit.Test;

public class SigningTimeTest {

  @Test
  public void testUtcTimeRoundTrip() throws Exception {
    Date now = new Date(1700000000123L);
    byte[] der = DerCoder.encode(new SigningTime(now).toASN1Object());
    // 0x17 is the ASN.1 UTCTime tag.
    assertEquals(0x17, der[0]);
    Date decoded = new SigningTime(new ASN1Object(ASN1Primitive.fromByteArray(der))).get();
    // The 123 ms are lost, leaving 1700000000000, since the encoded time holds whole seconds.
    assertEquals(1700000000000L, decoded.getTime());
    // 2050 is past UTCTime's range
    Date later = new Date(2524608000000L);
    // 0x18 is the GeneralizedTime tag.
    assertEquals(0x18, DerCoder.encode(new SigningTime(later).toASN1Object())[0]);
  }

  @Test
  public void testCodingErrors() throws Exception {
    try {
      // A null date is accepted by the constructor and only fails when encoded.
      new SigningTime((Date) null).toASN1Object();
      fail();
    } catch (CodingException expected) {
    }
    try {
      // An OCTET STRING is not a time, so decoding fails in the constructor.
      new SigningTime(new ASN1Object(new DEROctetString(new byte[1])));
      fail();
    } catch (CodingException expected) {
    }
  }
}
