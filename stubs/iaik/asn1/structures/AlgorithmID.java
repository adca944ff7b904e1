package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;

/**
 * Stand-in for IAIK-JCE's AlgorithmIdentifier ::= SEQUENCE { algorithm, parameters OPTIONAL },
 * with the digest and cipher algorithms the CMS classes use. Each also names its Java (JCA)
 * algorithm and, for a cipher, the default key size.
 */
public class AlgorithmID implements Cloneable {

  /** SHA-1. */
  public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "SHA-1", "SHA-1", 0);
  /** SHA-256. */
  public static final AlgorithmID sha256 =
      new AlgorithmID("2.16.840.1.101.3.4.2.1", "SHA-256", "SHA-256", 0);
  /** AES with a 128 bit key in CBC mode. */
  public static final AlgorithmID aes128_CBC =
      new AlgorithmID("2.16.840.1.101.3.4.1.2", "AES128-CBC", "AES/CBC/PKCS5Padding", 128);
  /** Triple DES (EDE) in CBC mode. */
  public static final AlgorithmID des_EDE3_CBC =
      new AlgorithmID("1.2.840.113549.3.7", "DESede-CBC", "DESede/CBC/PKCS5Padding", 168);

  private ObjectID algorithm;
  private String jcaName;
  private int keyLength;
  private ASN1Object parameter;

  /**
   * Creates an algorithm ID.
   * @param oid the algorithm's object identifier
   * @param name its name
   * @param jcaName the name Java's JCA knows it by (a digest name or a cipher transformation)
   * @param keyLength the default key size in bits of a cipher, else 0
   */
  public AlgorithmID(String oid, String name, String jcaName, int keyLength) {
    this.algorithm = new ObjectID(oid, name);
    this.jcaName = jcaName;
    this.keyLength = keyLength;
  }

  public ObjectID getAlgorithm() {
    return algorithm;
  }

  public String getName() {
    return algorithm.getName();
  }

  /**
   * Returns the name of this algorithm in Java's JCA.
   */
  public String getJcaName() {
    return jcaName;
  }

  /**
   * Returns the default key size in bits of a cipher.
   */
  public int getKeyLength() {
    return keyLength;
  }

  /**
   * Sets the parameters, such as a CBC IV as OCTET STRING; null for none.
   */
  public void setParameter(ASN1Object parameter) {
    this.parameter = parameter;
  }

  /**
   * Returns the SEQUENCE of the algorithm's identifier and its parameters, if any.
   */
  public ASN1Object toASN1Object() {
    return new ASN1Object(new DERSequence((parameter == null)
        ? new ASN1Encodable[] {algorithm.toASN1Primitive()}
        : new ASN1Encodable[] {algorithm.toASN1Primitive(), parameter.toASN1Primitive()}));
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex.toString());
    }
  }

  public String toString() {
    return getName();
  }
}
