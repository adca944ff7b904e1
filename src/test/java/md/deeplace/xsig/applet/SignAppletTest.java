/*
 * Signs, verifies and unsigns XML through SignApplet against a store of three personal-or-company
 * entries. Signing wraps the document in SignedDoc, gives the content the Id SignedContent, and
 * adds one XML-DSig Signature per customer. remove takes the signatures off one at a time and
 * drops the wrapper after the last one. The two helpers parse a result and read the
 * X509SubjectName of the i-th Signature, which shows which certificate signed.
 */
package md.deeplace.xsig.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.xml.crypto.dsig.XMLSignature;

import md.deeplace.xsig.TestStore;
import md.deeplace.xsig.utils.XMLDoc;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SignAppletTest {

  private static final String PERSON = "<Customer><IDNP>2009999999991</IDNP></Customer>";
  /**
   * Adds the IDNO to the same IDNP; the test expects the certificate whose O holds Beta SRL to
   * sign for this customer.
   */
  private static final String COMPANY = "<Customer><IDNP>2009999999991</IDNP><IDNO>1009999999992</IDNO></Customer>";
  private static final String DOC = "<Order><Item>1</Item></Order>";
  private static SignApplet applet;

  @BeforeClass
  public static void store() throws Exception {
    TestStore store = new TestStore();
    store.add("CN=Ana Test, SERIALNUMBER=2009999999991", -1, 365, false);
    store.add("CN=Ana Test, O=\"Beta SRL, 1009999999992\", SERIALNUMBER=2009999999991", -1, 365, false);
    // a later certificate whose private key cannot be had: the earlier one signs
    store.dropKey(store.add("CN=Ana Test, SERIALNUMBER=2009999999991", 0, 365, false));
    // All three entries are written before the applet is created, including the key-less one.
    store.install();
    applet = new SignApplet();
  }

  private static NodeList signatures(String xml) throws Exception {
    // Matches by the XML-DSig namespace rather than a prefix, so Signature elements are counted
    // however they are prefixed.
    return XMLDoc.buildDoc(xml).getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
  }

  private static String subject(String xml, int i) throws Exception {
    // Assumes the i-th Signature holds an X509SubjectName; item(0) of an empty list is null, and
    // the call would then throw NullPointerException.
    return ((Element) signatures(xml).item(i)).getElementsByTagNameNS(XMLSignature.XMLNS, "X509SubjectName").item(0).getTextContent();
  }

  @Test
  public void signWrapsTheDocumentAndAddsOneSignaturePerCustomer() throws Exception {
    String signed = applet.sign(DOC, PERSON);
    Document doc = XMLDoc.buildDoc(signed);
    assertEquals("SignedDoc", doc.getDocumentElement().getTagName());
    assertEquals("SignedContent", ((Element) doc.getDocumentElement().getFirstChild()).getAttribute("Id"));
    assertEquals(1, signatures(signed).getLength());
    // These string checks cover the RSA-SHA256 signature method, SHA-256 digests and an embedded
    // certificate.
    assertTrue(signed.contains("xmldsig-more#rsa-sha256") && signed.contains("xmlenc#sha256")
        && signed.contains("<X509Certificate>"));
    assertFalse(subject(signed, 0).contains("Beta"));

    // Signing an already wrapped document adds a second Signature instead of wrapping the document
    // again.
    String twice = applet.sign(signed, COMPANY);
    assertEquals(2, signatures(twice).getLength());
    assertTrue(subject(twice, 1).contains("Beta SRL"));

    // Errors come back as the returned string, not as exceptions. A repeat signer, an unknown IDNP
    // and unparsable document XML each give a fixed message.
    assertEquals("The document has been already signed by the customer specified.", applet.sign(twice, COMPANY));
    assertEquals("The system has not found the corresponding key.", applet.sign(DOC, "<Customer><IDNP>7</IDNP></Customer>"));
    assertEquals("Invalid Document XML.", applet.sign("<Order>", PERSON));
  }

  @Test
  public void verifyChecksEverySignature() {
    String signed = applet.sign(applet.sign(DOC, PERSON), COMPANY);
    assertTrue(applet.verify(signed));
    // Changing the item text after signing breaks a digest, and a document with no signature at
    // all does not verify.
    assertFalse(applet.verify(signed.replace("<Item>1</Item>", "<Item>2</Item>")));
    assertFalse(applet.verify(DOC));
  }

  @Test
  public void removeDropsTheCustomersSignatureAndUnwrapsAfterTheLast() throws Exception {
    String signed = applet.sign(applet.sign(DOC, PERSON), COMPANY);
    String once = applet.remove(signed, COMPANY);
    assertEquals(1, signatures(once).getLength());
    assertFalse(subject(once, 0).contains("Beta"));
    assertTrue(applet.verify(once));
    String plain = applet.remove(once, PERSON);
    // Once the last signature is removed, the text after the XML declaration is exactly the
    // original document.
    assertEquals(DOC, plain.substring(plain.indexOf("?>") + 2));
    // Whitespace inserted after the SignedDoc start tag must not survive into the unwrapped
    // output.
    String indented = applet.remove(applet.sign(DOC, PERSON).replace("<SignedDoc>", "<SignedDoc>\n  "), PERSON);
    assertEquals(DOC, indented.substring(indented.indexOf("?>") + 2));
  }
}
