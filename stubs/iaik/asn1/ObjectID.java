package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Stand-in for IAIK-JCE's OBJECT IDENTIFIER with a readable name, and the identifiers the CMS
 * classes use.
 */
public class ObjectID extends ASN1Object {

  /** The PKCS#9 signingTime attribute type. */
  public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5", "signingTime");
  /** The CMS data content type. */
  public static final ObjectID cms_data = new ObjectID("1.2.840.113549.1.7.1", "Data");

  private final String name;

  /**
   * Creates an ObjectID from its dotted form and a name.
   */
  public ObjectID(String id, String name) {
    super(new ASN1ObjectIdentifier(id));
    this.name = name;
  }

  /**
   * Returns the name of this identifier.
   */
  public String getName() {
    return name;
  }

  public String toString() {
    return name;
  }
}
