/*
 * Builds a PKCS#12 store once with a personal certificate and a company certificate, then checks
 * the JSON the applet returns for each. In the personal certificate, SERIALNUMBER carries the
 * IDNP; in the company one, the quoted O value carries the name and the IDNO. Lookups are made by
 * those numbers or by a Customer XML. One applet instance is shared by all tests, so the last
 * error code and message set by one call are what the following assertions read.
 */
package md.deeplace.xsig.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import md.deeplace.util.file.FileWriter;
import md.deeplace.xsig.TestStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class CertInfoAppletTest {

  private static CertInfoApplet applet;

  @BeforeClass
  public static void store() throws Exception {
    TestStore store = new TestStore();
    // Valid from one day ago for a year, so the certificate is current whenever the tests run.
    store.add("CN=Ana Test, SERIALNUMBER=2009999999991", -1, 365, false);
    store.add("CN=Ana Test, O=\"Beta SRL, 1009999999992\"", -1, 365, false);
    // install writes the store to a temporary file and sets the mscapi.store and mscapi.storepass
    // properties; the tests below expect the applet to find its certificates through mscapi.store.
    store.install();
    applet = new CertInfoApplet();
  }

  @Test
  public void getJSONByNumbers() {
    String person = applet.getJSON("2009999999991", "");
    assertTrue(person.contains("\t\"COMMONNAME\": \"Ana Test\",\n\t\"IDNP\": \"2009999999991\""));
    assertFalse(person.contains("ORGANIZATIONNAME"));
    // A blank IDNP (a single space) together with an IDNO selects the company certificate.
    assertTrue(applet.getJSON(" ", "1009999999992").contains("\t\"ORGANIZATIONNAME\": \"Beta SRL\",\n\t\"IDNO\": \"1009999999992\""));
    // With both numbers empty, the result equals the IDNP lookup's result, so the personal
    // certificate is the one chosen.
    assertEquals(person, applet.getJSON("", ""));
    assertEquals(0, applet.getLastErrorCode());
  }

  @Test
  public void getJSONByCustomerXML() {
    assertTrue(applet.getJSON("<Customer><IDNO>1009999999992</IDNO></Customer>").contains("\"IDNO\": \"1009999999992\""));
    assertTrue(applet.getJSONFull("<Customer><IDNO>1009999999992</IDNO></Customer>").contains(
        "\"X509Certificate\": {\n\t\t\t\"Subject\": {\n"));
    assertTrue(applet.getJSONFull("<Customer><IDNO>1009999999992</IDNO></Customer>").contains(
        "\t\t\t\t\"organizationName\": {\n\t\t\t\t\t\"name\": \"Beta SRL\",\n\t\t\t\t\t\"idno\": \"1009999999992\"\n\t\t\t\t}"));
  }

  @Test
  public void noMatchingCertificateSetsTheLastError() {
    // IDNP 7 matches no certificate, so the result is empty and the error code becomes 1. The next
    // successful lookup, even with a null IDNO, resets the code to 0 and the message to empty.
    assertEquals("", applet.getJSONFull("<Customer><IDNP>7</IDNP></Customer>"));
    assertEquals(1, applet.getLastErrorCode());
    assertEquals("The system has not found the corresponding certificate.", applet.getLastErrorMessage());
    applet.getJSON("2009999999991", null);
    assertEquals(0, applet.getLastErrorCode());
    assertEquals("", applet.getLastErrorMessage());
  }

  @Test
  public void anUnreadableStoreSetsTheLastError() throws Exception {
    // Saved so the finally block can restore it, because the other tests share this system
    // property.
    String store = System.getProperty("mscapi.store");
    File damaged = File.createTempFile("windows-my", ".p12");
    damaged.deleteOnExit();
    // "hello" is not a PKCS#12 file, so loading the store fails. The applet must then return an
    // empty string, with error code 1 and a non-empty message.
    new FileWriter(damaged).write("hello");
    System.setProperty("mscapi.store", damaged.getPath());
    try {
      assertEquals("", applet.getJSON("2009999999991", ""));
      assertEquals(1, applet.getLastErrorCode());
      assertFalse(applet.getLastErrorMessage().isEmpty());
    } finally {
      System.setProperty("mscapi.store", store);
    }
  }
}
