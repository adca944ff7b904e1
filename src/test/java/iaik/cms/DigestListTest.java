/*
 * Tests DigestList. Digests gathered while bytes stream through wrapWithHashStreams, or computed
 * at once by computeDigests, must equal MessageDigest over the same bytes. addDigest must not
 * duplicate an algorithm's entry. An algorithm no provider offers must raise
 * NoSuchAlgorithmException from every entry point.
 */
package iaik.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.junit.Test;

public class DigestListTest {

  private static final byte[] DATA = "signed content".getBytes();
  /**
   * An algorithm ID that no digest provider can supply, used to force NoSuchAlgorithmException.
   */
  private static final AlgorithmID UNKNOWN =
      new AlgorithmID("1.2.3.4", "NoSuchDigest", "NoSuchDigest", 0);

  private static byte[] digest(String name) throws Exception {
    return MessageDigest.getInstance(name).digest(DATA);
  }

  @Test
  public void testDigestsMatchMessageDigest() throws Exception {
    DigestList list = new DigestList(new SignedDataOutputStream(),
                                     new AlgorithmID[] {AlgorithmID.sha1, AlgorithmID.sha256});
    ByteArrayOutputStream sink = new ByteArrayOutputStream();
    // The returned stream passes bytes through to sink unchanged while each listed digest is fed.
    OutputStream out = list.wrapWithHashStreams(sink, false);
    // The 14 bytes arrive as 5 and then 9, so the digests must carry over across writes.
    out.write(DATA, 0, 5);
    out.write(DATA, 5, DATA.length - 5);
    assertArrayEquals(DATA, sink.toByteArray());
    assertArrayEquals(digest("SHA-1"), list.getDigestValue(AlgorithmID.sha1));
    assertArrayEquals(digest("SHA-256"), list.getDigestValue(AlgorithmID.sha256));

    list = new DigestList(new SignedDataOutputStream(), new AlgorithmID[] {AlgorithmID.sha256});
    list.computeDigests(DATA, false);
    assertArrayEquals(digest("SHA-256"), list.getDigestValue(AlgorithmID.sha256));
  }

  @Test
  public void testAddDigestReplacesTheAlgorithmsEntry() throws Exception {
    DigestList list = new DigestList(new SignedDataOutputStream());
    list.addAlgorithm(AlgorithmID.sha256);
    list.addDigest(AlgorithmID.sha256, digest("SHA-256"));
    assertArrayEquals(digest("SHA-256"), list.getDigestValue(AlgorithmID.sha256));
    // Adding a digest for an algorithm already listed keeps a single entry rather than appending a
    // second.
    assertEquals(1, list.getAlgorithms().length);
  }

  @Test
  public void testUnknownAlgorithm() throws Exception {
    DigestList list = new DigestList(new SignedDataOutputStream(), new AlgorithmID[] {UNKNOWN});
    try {
      list.computeDigests(DATA, false);
      fail();
    } catch (NoSuchAlgorithmException expected) {
    }
    try {
      list.wrapWithHashStreams(new ByteArrayOutputStream(), false);
      fail();
    } catch (NoSuchAlgorithmException expected) {
    }
    // Asking for an algorithm the list was never given also throws instead of returning null.
    try {
      list.getDigestValue(AlgorithmID.sha1);
      fail();
    } catch (NoSuchAlgorithmException expected) {
    }
  }
}
