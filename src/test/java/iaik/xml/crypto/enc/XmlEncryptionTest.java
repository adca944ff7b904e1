/*
 * Runs XML Encryption round trips. EncryptedDataImpl encrypts a whole element, a run of element
 * content, or raw octets, and EncryptedKeyImpl wraps the data key under RSA and AES key wrap. A
 * CipherReference may stand in for the inline CipherValue. After each encryption the document is
 * serialized and parsed again before unmarshaling and decryptAndReplace, as a receiver would do.
 * Success means the decrypted document's inclusive canonical form with comments equals that of the
 * original. mistakesAreRefused checks the error paths.
 */
package iaik.xml.crypto.enc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.ToBeEncryptedOctetStream;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlEncryptionTest {

  /**
   * Joined with local names such as "Element" or "aes128-cbc" to form the Type and Algorithm URIs.
   */
  static final String XENC = "http://www.w3.org/2001/04/xmlenc#";

  /**
   * A default and a prefixed namespace, text, a comment and an empty element surround the card.
   * Canonical comparison therefore shows whether namespace context and neighbouring nodes survive.
   * pay's children are "x", card, "y", the comment and z.
   */
  static final String ORDER = "<order xmlns=\"urn:shop\" xmlns:p=\"urn:pay\"><item>book</item>"
    + "<pay>x<p:card n=\"1\">Jane</p:card>y<!--c--><z/></pay></order>";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static Document parse(byte[] xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for the getElementsByTagNameNS lookups.
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
  }

  static byte[] bytes(Node n) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // An identity transform serializes the node to bytes.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(n), new StreamResult(out));
    return out.toByteArray();
  }

  /** The document as it is sent on: serialized and parsed again. */
  static Document sent(Document d) throws Exception {
    return parse(bytes(d));
  }

  /**
   * Canonicalizes the serialized bytes rather than the DOM, so documents that differ only in DOM
   * history compare equal.
   */
  static String c14n(Document d) throws Exception {
    TransformService c14n = TransformService.getInstance(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, "DOM");
    c14n.init(null);
    OctetStreamData out = (OctetStreamData) c14n.transform(new OctetStreamData(new ByteArrayInputStream(bytes(d))), null);
    return new String(readAll(out.getOctetStream()), "UTF-8");
  }

  /**
   * Reads in 512-byte chunks until read returns -1.
   */
  static byte[] readAll(java.io.InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[512];
    for (int n; (n = in.read(b)) != -1;) {
      out.write(b, 0, n);
    }
    return out.toByteArray();
  }

  static SecretKey key(String alg, int size) throws Exception {
    KeyGenerator g = KeyGenerator.getInstance(alg);
    g.init(size);
    return g.generateKey();
  }

  static Element first(Document d, String ns, String name) {
    return (Element) d.getElementsByTagNameNS(ns, name).item(0);
  }

  /**
   * type names both the kind of XML to encrypt and the Type attribute. A non-null ref puts a
   * CipherReference in place of the inline CipherValue.
   */
  static EncryptedDataImpl data(List nodes, String type, Transform c14n, String alg, CipherReferenceImpl ref) {
    return new EncryptedDataImpl(new DOMToBeEncryptedXML(nodes, XENC + type, c14n), new EncryptionMethodImpl(
      XENC + alg), null, null, XENC + type, ref);
  }

  /** Decrypts the document's EncryptedData, unmarshaled from the sent document, in place. */
  static Document decrypt(Document d, Key key) throws Exception {
    // Works on a reparsed copy, so the caller must use the returned document, not d.
    d = sent(d);
    DOMDecryptContext context = new DOMDecryptContext(key);
    new EncryptedDataImpl(context, first(d, XENC, "EncryptedData")).decryptAndReplace(context);
    return d;
  }

  @Test
  public void elementIsEncryptedAndPutBack() throws Exception {
    Document doc = parse(ORDER.getBytes("UTF-8"));
    String plain = c14n(doc);
    SecretKey key = key("AES", 128);
    Element card = first(doc, "urn:pay", "card");
    // The card element is replaced in place by the EncryptedData.
    data(Collections.singletonList(card), "Element", null, "aes128-cbc", null).encrypt(
      new DOMEncryptContext(key, null, null));

    // item(1), because item(0) is the text "x"; the EncryptedData takes card's place.
    Element ed = (Element) first(doc, "urn:shop", "pay").getChildNodes().item(1);
    assertEquals(XENC + "EncryptedData", ed.getNamespaceURI() + ed.getLocalName());
    assertEquals(XENC + "Element", ed.getAttribute("Type"));
    assertEquals(XENC + "aes128-cbc", first(doc, XENC, "EncryptionMethod").getAttribute("Algorithm"));
    assertEquals("CipherData", first(doc, XENC, "CipherValue").getParentNode().getLocalName());
    assertEquals(0, doc.getElementsByTagNameNS("urn:pay", "card").getLength());
    // Equal canonical forms show that card, including its p prefix binding, came back exactly.
    assertEquals(plain, c14n(decrypt(doc, key)));

    Document whole = parse(ORDER.getBytes("UTF-8"));
    // Encrypting the document element replaces the root itself.
    data(Collections.singletonList(whole.getDocumentElement()), "Element", null, "aes128-cbc", null).encrypt(
      new DOMEncryptContext(key, null, null));
    assertEquals("EncryptedData", whole.getDocumentElement().getLocalName());
    assertEquals(plain, c14n(decrypt(whole, key)));
  }

  @Test
  public void contentIsCanonicalizedEncryptedAndPutBack() throws Exception {
    Document doc = parse(ORDER.getBytes("UTF-8"));
    String plain = c14n(doc);
    SecretKey key = key("AES", 256);
    // x is the text "x"; its next three siblings are card, "y" and the comment, which are
    // encrypted together.
    Node x = first(doc, "urn:shop", "pay").getFirstChild();
    List nodes = Arrays.asList(x.getNextSibling(), x.getNextSibling().getNextSibling(),
      x.getNextSibling().getNextSibling().getNextSibling());
    // The canonicalization transform serializes the node run before encryption.
    Transform c14n = XMLSignatureFactory.getInstance("DOM").newTransform(
      CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (TransformParameterSpec) null);
    data(nodes, "Content", c14n, "aes256-cbc", null).encrypt(new DOMEncryptContext(key, null, null));

    assertEquals("EncryptedData", x.getNextSibling().getLocalName());
    // The three nodes became one EncryptedData, so z now follows it directly.
    assertEquals("z", x.getNextSibling().getNextSibling().getLocalName());
    assertEquals(plain, c14n(decrypt(doc, key)));
  }

  @Test
  public void octetsAreEncryptedUnderTheGivenParentIvFirst() throws Exception {
    Document doc = parse("<doc><a/></doc>".getBytes("UTF-8"));
    byte[] octets = new byte[3000];
    // The fixed seed makes the 3000 bytes the same on every run.
    new java.util.Random(1).nextBytes(octets);
    SecretKey key = key("DESede", 168);
    // With no to-be-encrypted XML to replace, the EncryptedData is placed under the parent given
    // in the context, and no Type is set.
    new EncryptedDataImpl(new ToBeEncryptedOctetStream(new ByteArrayInputStream(octets)),
      new EncryptionMethodImpl(XENC + "tripledes-cbc"), null, null, null, null).encrypt(
      new DOMEncryptContext(key, doc.getDocumentElement(), null));

    assertEquals("EncryptedData", doc.getDocumentElement().getLastChild().getLocalName());
    // The MIME decoder tolerates line breaks in the Base64 text.
    byte[] c = Base64.getMimeDecoder().decode(first(doc, XENC, "CipherValue").getTextContent());
    Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
    // The first 8 bytes, one DESede block, are the IV. The 3000 bytes pad to 3008, so the cipher
    // value is 3016 bytes long.
    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(c, 0, 8));
    assertArrayEquals(octets, cipher.doFinal(c, 8, c.length - 8));
  }

  @Test
  public void encryptedKeysCarryTheirKeyAndDetails() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    KeyPair rsa = g.generateKeyPair();
    SecretKey kek = key("AES", 128);
    SecretKey dataKey = key("AES", 128);
    Document doc = parse(ORDER.getBytes("UTF-8"));
    String plain = c14n(doc);
    data(Collections.singletonList(first(doc, "urn:pay", "card")), "Element", null, "aes128-cbc", null)
      .encrypt(new DOMEncryptContext(dataKey, null, null));
    // The two RSA methods use the public key to encrypt and the private key to decrypt; AES key
    // wrap uses the same kek both ways.
    String[] algs = { "rsa-1_5", "rsa-oaep-mgf1p", "kw-aes128" };
    Key[] encrypt = { rsa.getPublic(), rsa.getPublic(), kek };
    Key[] decrypt = { rsa.getPrivate(), rsa.getPrivate(), kek };
    KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM");
    Document keys = parse("<keys/>".getBytes("UTF-8"));
    for (int i = 0; i < algs.length; i++) {
      // Each EncryptedKey is appended under <keys> with Id ek0 to ek2. Each names the recipient
      // and the carried key name, and refers to #ed.
      new EncryptedKeyImpl(new ToBeEncryptedKey(dataKey), new EncryptionMethodImpl(XENC + algs[i]),
        new KeyInfoImpl(kif.newKeyInfo(Collections.singletonList(kif.newKeyName("bob's key")))), null,
        Collections.singletonList(new DataReferenceImpl("#ed", null, null)), "ek" + i, "order key",
        "bob", null).encrypt(new DOMEncryptContext(encrypt[i], keys.getDocumentElement(), null));
    }

    keys = sent(keys);
    Key recovered = null;
    for (int i = 0; i < algs.length; i++) {
      Element e = (Element) keys.getElementsByTagNameNS(XENC, "EncryptedKey").item(i);
      assertEquals("ek" + i, e.getAttribute("Id"));
      // An EncryptedKey carries no Type attribute.
      assertFalse(e.hasAttribute("Type"));
      DOMDecryptContext context = new DOMDecryptContext(decrypt[i]);
      EncryptedKeyImpl ek = new EncryptedKeyImpl(context, e);
      assertEquals("bob", ek.getRecipient());
      assertEquals("order key", ek.getCarriedKeyName());
      assertEquals("#ed", ((DataReferenceImpl) ek.getReferenceList().get(0)).getURI());
      // The data's encryption method is given so the recovered key is built for that algorithm.
      recovered = ek.decryptKey(context, new EncryptionMethodImpl(XENC + "aes128-cbc"));
      assertArrayEquals(algs[i], dataKey.getEncoded(), recovered.getEncoded());
    }
    // The key recovered last, from the AES key wrap, must decrypt the card.
    assertEquals(plain, c14n(decrypt(doc, recovered)));
  }

  @Test
  public void cipherReferenceIsDereferencedAndTransformed() throws Exception {
    Document doc = parse(ORDER.getBytes("UTF-8"));
    String plain = c14n(doc);
    SecretKey key = key("AES", 192);
    // The empty temporary file receives the cipher text that the CipherReference URI points at.
    File octets = tmp.newFile();
    Transform base64 = XMLSignatureFactory.getInstance("DOM").newTransform(Transform.BASE64,
      (TransformParameterSpec) null);
    EncryptedDataImpl ed = data(Collections.singletonList(first(doc, "urn:pay", "card")), "Element",
      null, "aes192-cbc", new CipherReferenceImpl(octets.toURI().toString(), Collections.singletonList(base64)));
    ed.encrypt(new DOMEncryptContext(key, null, null));
    // The cipher text is written to the file Base64-encoded, so the reference's Base64 transform
    // decodes it back to raw cipher text on decryption.
    Files.write(octets.toPath(), Base64.getEncoder().encode(readAll(ed.cipherData_.getCipherText())));

    // With a CipherReference no CipherValue is written.
    assertEquals(0, doc.getElementsByTagNameNS(XENC, "CipherValue").getLength());
    assertEquals(plain, c14n(decrypt(doc, key)));
  }

  @Test
  public void mistakesAreRefused() throws Exception {
    final Document doc = parse("<a><b/><c/><d><e/></d></a>".getBytes("UTF-8"));
    final SecretKey key = key("AES", 128);
    final Element b = first(doc, null, "b");
    // Implements both context interfaces but neither DOM one; each call returns null. Encrypt and
    // decrypt must refuse it.
    final Object other = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {
      XMLEncryptContext.class, XMLDecryptContext.class }, (proxy, method, args) -> null);
    final DOMEncryptContext context = new DOMEncryptContext(key, null, null);

    assertThrows(XMLEncryptionException.class, () -> data(Collections.singletonList(b), "Element",
      null, "aes128-cbc", null).encrypt((XMLEncryptContext) other));
    // An Element type covering two nodes is refused.
    assertThrows(XMLEncryptionException.class, () -> data(Arrays.asList(b, b.getNextSibling()),
      "Element", null, "aes128-cbc", null).encrypt(context));
    // Content nodes must be adjacent siblings; e is a child of d, not a sibling of b.
    assertThrows(XMLEncryptionException.class, () -> data(Arrays.asList(b, first(doc, null, "e")),
      "Content", null, "aes128-cbc", null).encrypt(context));
    // Octets need a parent from the context, and this context gives none, so marshaling fails.
    assertThrows(MarshalException.class, () -> new EncryptedDataImpl(new ToBeEncryptedOctetStream(
      new ByteArrayInputStream(new byte[1])), new EncryptionMethodImpl(XENC + "aes128-cbc"), null,
      null, null, null).encrypt(context));

    EncryptedDataImpl ed = data(Collections.singletonList(b), "Element", null, "aes128-cbc", null);
    ed.encrypt(context);
    assertThrows(XMLEncryptionException.class, () -> ed.decryptAndReplace((XMLDecryptContext) other));
    // Decrypting on the same instance, without reparsing, puts b back as the first child.
    ed.decryptAndReplace(new DOMDecryptContext(key));
    assertEquals("b", doc.getDocumentElement().getFirstChild().getLocalName());
    // A second decryptAndReplace on an already replaced EncryptedData is refused.
    assertThrows(XMLEncryptionException.class, () -> ed.decryptAndReplace(new DOMDecryptContext(key)));

    Document noCipherData = parse(("<EncryptedData xmlns=\"" + XENC + "\"><EncryptionMethod Algorithm=\""
      + XENC + "aes128-cbc\"/></EncryptedData>").getBytes("UTF-8"));
    // An EncryptedData without CipherData fails when unmarshaled.
    assertThrows(MarshalException.class, () -> new EncryptedDataImpl(new DOMDecryptContext(key),
      noCipherData.getDocumentElement()));
  }
}
