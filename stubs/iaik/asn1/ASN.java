package iaik.asn1;

/**
 * Stand-in for IAIK-JCE's ASN.1 type constants: only the two time types that a ChoiceOfTime can
 * be encoded as.
 */
public final class ASN {

  /** The UTCTime type. */
  public static final ASN UTCTime = new ASN();
  /** The GeneralizedTime type. */
  public static final ASN GeneralizedTime = new ASN();

  private ASN() {
  }
}
