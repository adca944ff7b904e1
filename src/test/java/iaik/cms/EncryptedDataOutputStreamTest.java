/*
 * Encrypts the same plaintext twice through EncryptedDataOutputStream, each time in three
 * differently shaped writes. The BER it produces is parsed as exactly one CMS
 * EncryptedContentInfo, and the content is decrypted with plain JCE using the IV carried in the
 * algorithm parameters. The first run supplies an AES key and turns pass-through close off; the
 * second lets the stream generate a triple-DES key and keeps the default close.
 */
package iaik.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.junit.Test;

public class EncryptedDataOutputStreamTest {

  /**
   * Its 45 bytes pad to 48, which is three AES blocks or six DES blocks, so CBC chaining spans
   * several blocks.
   */
  private static final byte[] DATA = "Longer than one cipher block, in three writes".getBytes();

  /**
   * Records close without discarding the bytes, so the test can see whether the stream closed its
   * target and still read the output.
   */
  static class Sink extends ByteArrayOutputStream {
    boolean closed;

    public void close() {
      closed = true;
    }
  }

  @Test
  public void testEncryptWithGivenAndGeneratedKey() throws Exception {
    SecretKey aesKey = KeyGenerator.getInstance("AES").generateKey();
    Sink out = new Sink();
    EncryptedDataOutputStream eds = new EncryptedDataOutputStream(ObjectID.cms_data, out);
    // With null parameters the stream chooses the IV itself; decrypt reads it back from the
    // written parameters.
    eds.setupCipher(AlgorithmID.aes128_CBC, aesKey, (AlgorithmParameterSpec) null);
    eds.setPassThroughClose(false);
    writeAndClose(eds);
    // With pass-through close off, closing the encrypting stream leaves the target open.
    assertFalse(out.closed);
    assertArrayEquals(DATA, decrypt(out.toByteArray(), NISTObjectIdentifiers.id_aes128_CBC.getId(),
                                    "AES/CBC/PKCS5Padding", aesKey));

    out = new Sink();
    eds = new EncryptedDataOutputStream(ObjectID.cms_data, out);
    // This overload creates the key of the given bit length and returns it, so the test can
    // decrypt.
    SecretKey desKey = eds.setupCipher(AlgorithmID.des_EDE3_CBC, 168);
    writeAndClose(eds);
    // By default, closing the encrypting stream also closes the target.
    assertTrue(out.closed);
    assertArrayEquals(DATA, decrypt(out.toByteArray(), PKCSObjectIdentifiers.des_EDE3_CBC.getId(),
                                    "DESede/CBC/PKCS5Padding", desKey));
  }

  /**
   * Uses array, single-byte and array writes in turn, so each write path feeds the cipher.
   */
  private static void writeAndClose(EncryptedDataOutputStream eds) throws Exception {
    eds.write(DATA, 0, 10);
    eds.write(DATA[10]);
    eds.write(DATA, 11, DATA.length - 11);
    eds.close();
  }

  private static byte[] decrypt(byte[] ber, String oid, String transformation, Key key)
      throws Exception {
    ASN1InputStream in = new ASN1InputStream(ber);
    EncryptedContentInfo info = EncryptedContentInfo.getInstance(in.readObject());
    // Nothing may follow the EncryptedContentInfo in the output.
    assertNull(in.readObject());
    assertEquals(CMSObjectIdentifiers.data, info.getContentType());
    assertEquals(oid, info.getContentEncryptionAlgorithm().getAlgorithm().getId());
    // For these CBC algorithms the parameters are an OCTET STRING holding the IV.
    byte[] iv = ASN1OctetString.getInstance(info.getContentEncryptionAlgorithm().getParameters())
        .getOctets();
    Cipher cipher = Cipher.getInstance(transformation);
    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
    return cipher.doFinal(info.getEncryptedContent().getOctets());
  }
}
