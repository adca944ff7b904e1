/*
 * Signs one invoice in a BeforeClass, using a store whose newest certificate for the customer has
 * lost its key. The tests then check the XAdES-BES signature that comes back: its Ids and
 * references, algorithm URIs, signing time, certificate digest, and the document hash held in an
 * Object. Other tests verify the signature and tamper with it. Further tests check what start
 * prints with and without a page function name, and that errors hold the last error code and
 * message until a call succeeds.
 */
package md.deeplace.xsig.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import md.deeplace.util.crypto.digest.StringHashSumGenerator;
import md.deeplace.xsig.TestStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XAdESBESAppletTest {

  private static final String DOC = "<Invoice><Number>42</Number></Invoice>";
  private static final String CUSTOMER = "<Customer><IDNP>2009876543210</IDNP></Customer>";
  private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
  private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

  private static X509Certificate cert;
  /**
   * Built once, so every test reads the same signature text.
   */
  private static String signature;

  @BeforeClass
  public static void signOnce() throws Exception {
    TestStore store = new TestStore();
    // Kept so CertDigest can be compared with it. It is valid from one day ago for 30 days.
    cert = store.add("CN=Maria Test, SERIALNUMBER=2009876543210, C=MD", -1, 30, false);
    // a later certificate whose private key cannot be had: the earlier one signs
    store.dropKey(store.add("CN=Maria Test, SERIALNUMBER=2009876543210, C=MD", 0, 30, false));
    store.install();
    // Created after install so the applet's lookup sees the new store.
    signature = new XAdESBESApplet().sign(DOC, CUSTOMER);
  }

  /**
   * Captures what start prints by swapping System.out for a buffer, and restores the stream in
   * finally. js.jsFunction is set only when a name is given but is always cleared, so the next
   * call sees no leftover value.
   */
  private static String start(String jsFunction) {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      if (jsFunction != null) {
        System.setProperty("js.jsFunction", jsFunction);
      }
      new XAdESBESApplet().start();
    } finally {
      System.clearProperty("js.jsFunction");
      System.setOut(out);
    }
    return printed.toString();
  }

  @Test
  public void startCallsThePageFunctionOnlyWhenThePageNamesOne() {
    // With js.jsFunction set, the output names the function called. Without it, start prints
    // LOADING and no page-function line.
    assertTrue(start("onSignerReady").contains("Page function onSignerReady called"));
    String withoutElement = start(null);
    assertTrue(withoutElement.contains("LOADING"));
    assertFalse(withoutElement.contains("Page function"));
  }

  @Test
  public void signGivesXadesBesSignatureOverTheDocumentHash() throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(signature)));
    Element root = doc.getDocumentElement();
    assertEquals(DSIG + "Signature", root.getNamespaceURI() + root.getLocalName());
    assertEquals("Signature", root.getAttribute("Id"));
    // The first Reference points at SignedProperties with the XAdES type URI; the second points at
    // the SignedData object.
    Element spRef = (Element) doc.getElementsByTagNameNS(DSIG, "Reference").item(0);
    assertEquals("#SignedProperties", spRef.getAttribute("URI"));
    assertEquals("http://uri.etsi.org/01903#SignedProperties", spRef.getAttribute("Type"));
    assertEquals("#SignedData", ((Element) doc.getElementsByTagNameNS(DSIG, "Reference").item(1)).getAttribute("URI"));
    Element qp = (Element) doc.getElementsByTagNameNS(XADES, "QualifyingProperties").item(0);
    assertEquals("#Signature", qp.getAttribute("Target"));
    assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
        ((Element) doc.getElementsByTagNameNS(DSIG, "SignatureMethod").item(0)).getAttribute("Algorithm"));
    // The first three DigestMethod elements in document order must all name SHA-256.
    for (int i = 0; i < 3; i++) {
      assertEquals("http://www.w3.org/2001/04/xmlenc#sha256",
          ((Element) doc.getElementsByTagNameNS(DSIG, "DigestMethod").item(i)).getAttribute("Algorithm"));
    }
    assertEquals("SignedProperties", ((Element) qp.getFirstChild()).getAttribute("Id"));
    // The SigningTime text is parsed as an xsd:dateTime and must lie within 600000 ms (ten
    // minutes) of now, in either direction.
    long signingTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(
        doc.getElementsByTagNameNS(XADES, "SigningTime").item(0).getTextContent())
        .toGregorianCalendar().getTimeInMillis();
    assertTrue(Math.abs(System.currentTimeMillis() - signingTime) < 600000);
    Element certDigest = (Element) doc.getElementsByTagNameNS(XADES, "CertDigest").item(0);
    // The expected value is the Base64 of the SHA-256 of the certificate's DER encoding.
    assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())),
        certDigest.getElementsByTagNameNS(DSIG, "DigestValue").item(0).getTextContent());
    // item(1) is the second ds:Object. It holds the document's hash text as StringHashSumGenerator
    // computes it, not the document itself.
    Element signedData = (Element) doc.getElementsByTagNameNS(DSIG, "Object").item(1);
    assertEquals("SignedData", signedData.getAttribute("Id"));
    assertEquals(new StringHashSumGenerator().compute(DOC), signedData.getTextContent());
    // Signing must leave no providers named XSECT or IAIK registered in the JVM.
    assertNull(Security.getProvider("XSECT"));
    assertNull(Security.getProvider("IAIK"));
  }

  @Test
  public void checkIntegrityComparesTheDocumentWithTheSignedHash() throws Exception {
    XAdESBESApplet applet = new XAdESBESApplet();
    // checkIntegrity hashes the given text and compares the result with the signed hash, so
    // changing one digit fails the check.
    assertTrue(applet.checkIntegrity(DOC, signature));
    assertFalse(applet.checkIntegrity("<Invoice><Number>43</Number></Invoice>", signature));
  }

  @Test
  public void verifyFailsAfterTheSignedTextOrSigningTimeChanges() throws Exception {
    XAdESBESApplet applet = new XAdESBESApplet();
    assertTrue(applet.verify(signature));
    String hash = new StringHashSumGenerator().compute(DOC);
    String otherHash = new StringHashSumGenerator().compute("<Invoice/>");
    // Putting another document's hash in place of the stored one breaks the signed digest.
    assertFalse(applet.verify(signature.replace(hash, otherHash)));
    // Group 1 keeps the opening SigningTime tag, and the text up to the next '<' is replaced. The
    // time lies inside the signed properties, so the signature stops verifying.
    assertFalse(applet.verify(signature.replaceFirst("(<xades:SigningTime>)[^<]*", "$12001-01-01T00:00:00Z")));
  }

  /**
   * Expects sign to throw and the applet to hold error code 1 with the given message. fail throws
   * AssertionError, which is not an Exception, so a sign call that returns normally is not
   * swallowed by the catch.
   */
  private static void assertSignError(XAdESBESApplet applet, String doc, String customer, String message) {
    try {
      applet.sign(doc, customer);
      fail("sign did not throw");
    } catch (Exception e) {
      assertEquals(1, applet.getLastErrorCode());
      assertEquals(message, applet.getLastErrorMessage());
    }
  }

  @Test
  public void mistakesSetTheLastErrorUntilTheNextCallSucceeds() throws Exception {
    XAdESBESApplet applet = new XAdESBESApplet();
    // A blank document, an empty customer and an IDNP that no certificate matches each set their
    // own message.
    assertSignError(applet, " ", CUSTOMER, "Document XML was not defined.");
    assertSignError(applet, DOC, "", "Customer XML was not defined.");
    assertSignError(applet, DOC, "<Customer><IDNP>1999999999999</IDNP></Customer>",
        "The system has not found the corresponding key.");
    // A successful verify resets the code to 0 and the message to empty.
    assertTrue(applet.verify(signature));
    assertEquals(0, applet.getLastErrorCode());
    assertEquals("", applet.getLastErrorMessage());
  }
}
