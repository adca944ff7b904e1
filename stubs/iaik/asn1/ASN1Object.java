package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Stand-in for IAIK-JCE's base of all ASN.1 values. It holds the value as a BouncyCastle ASN.1
 * object, which does the encoding and decoding.
 */
public class ASN1Object {

  private final ASN1Primitive value;

  /**
   * Creates an ASN1Object holding the given BouncyCastle value.
   */
  public ASN1Object(ASN1Encodable value) {
    this.value = value.toASN1Primitive();
  }

  /**
   * Returns the value as a BouncyCastle ASN.1 primitive.
   */
  public ASN1Primitive toASN1Primitive() {
    return value;
  }

  public boolean equals(Object obj) {
    return (obj instanceof ASN1Object) && value.equals(((ASN1Object) obj).value);
  }

  public int hashCode() {
    return value.hashCode();
  }
}
