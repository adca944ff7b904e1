package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1UTCTime;

/**
 * Stand-in for IAIK-JCE's Time ::= CHOICE { UTCTime, GeneralizedTime }; BouncyCastle encodes
 * and decodes the time.
 */
public class ChoiceOfTime {

  private Date date;
  private ASN type;

  /**
   * Creates a time encoded as the given type, <code>ASN.UTCTime</code> or
   * <code>ASN.GeneralizedTime</code>.
   */
  public ChoiceOfTime(Date date, ASN type) {
    this.date = date;
    this.type = type;
  }

  /**
   * Creates a time. If <code>utcTimeInRange</code> is set it is encoded as UTCTime for the years
   * 1950 to 2049 (UTC) and as GeneralizedTime otherwise; if not set, always as GeneralizedTime.
   */
  public ChoiceOfTime(Date date, boolean utcTimeInRange) {
    this(date, (utcTimeInRange && (date != null) && inUtcTimeRange(date)) ? ASN.UTCTime
                                                                          : ASN.GeneralizedTime);
  }

  private static boolean inUtcTimeRange(Date date) {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.setTime(date);
    int year = cal.get(Calendar.YEAR);
    return (year >= 1950) && (year <= 2049);
  }

  /**
   * Decodes a UTCTime or GeneralizedTime.
   */
  public ChoiceOfTime(ASN1Object obj) throws CodingException {
    ASN1Primitive p = obj.toASN1Primitive();
    try {
      if (p instanceof ASN1UTCTime) {
        date = ((ASN1UTCTime) p).getAdjustedDate();
        type = ASN.UTCTime;
      } else if (p instanceof ASN1GeneralizedTime) {
        date = ((ASN1GeneralizedTime) p).getDate();
        type = ASN.GeneralizedTime;
      } else {
        throw new CodingException("Neither UTCTime nor GeneralizedTime: " + p);
      }
    } catch (ParseException ex) {
      throw new CodingException(ex.toString());
    }
  }

  /**
   * Returns the time.
   */
  public Date getDate() {
    return date;
  }

  /**
   * Returns the time as a UTCTime or GeneralizedTime.
   * @exception CodingException if there is no time
   */
  public ASN1Object toASN1Object() throws CodingException {
    if (date == null) {
      throw new CodingException("No time to encode");
    }
    return new ASN1Object((type == ASN.UTCTime) ? (ASN1Primitive) new ASN1UTCTime(date)
                                               : new ASN1GeneralizedTime(date));
  }

  public String toString() {
    return String.valueOf(date);
  }
}
