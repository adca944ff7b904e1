package iaik.asn1;

import org.bouncycastle.asn1.DEROctetString;

/**
 * Stand-in for IAIK-JCE's OCTET STRING.
 */
public class OCTET_STRING extends ASN1Object {

  public OCTET_STRING(byte[] value) {
    super(new DEROctetString(value));
  }
}
