package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * Stand-in for IAIK-JCE's base of attribute values: a value that knows its attribute type and
 * encodes to and decodes from ASN.1.
 */
public abstract class AttributeValue {

  /**
   * Returns the attribute type of this value.
   */
  public abstract ObjectID getAttributeType();

  /**
   * Decodes this value from the given ASN.1 object.
   */
  public abstract void decode(ASN1Object obj) throws CodingException;

  /**
   * Returns this value as an ASN.1 object.
   */
  public abstract ASN1Object toASN1Object() throws CodingException;
}
