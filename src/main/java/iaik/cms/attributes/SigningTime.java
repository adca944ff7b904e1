/*
 * Holds the signing time attribute value as a ChoiceOfTime, built from a Date, a Date with a
 * forced ASN time type, or a decoded ASN1Object. get() returns null and toASN1Object throws a
 * CodingException when no time is set.
 */
package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.ChoiceOfTime;

import java.util.Date;

public class SigningTime extends iaik.asn1.structures.AttributeValue {

  /**
   * Stays false here because the flag reads its own field, which is still false at that point.
   */
  private static boolean debug = DebugCMS.getDebugMode() && SigningTime.debug;

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(time);
    return buf.toString();
  }


  public ASN1Object toASN1Object() throws CodingException {
    if (time == null) {
      throw new CodingException("Missing signing time value!");
    }
    return time.toASN1Object();
  }


  private ChoiceOfTime time;

  public ObjectID getAttributeType() {
    return oid;
  }


  public Date get() {
    if (time == null) {
      return null;
    }
    return time.getDate();
  }


  public void decode(final ASN1Object seq) throws CodingException {
    this.time = new ChoiceOfTime(seq);
  }


  public SigningTime(final Date time, final ASN forceASN) {
    this.time = new ChoiceOfTime(time, forceASN);
  }


  public SigningTime(final Date time) {
    this.time = new ChoiceOfTime(time, true);
  }


  public SigningTime(final ASN1Object seq) throws CodingException {
    decode(seq);
  }


  /**
   * Uses the current time when the instance is created.
   */
  public SigningTime() {
    this(new Date());
  }


  public static final ObjectID oid = ObjectID.signingTime;
}
