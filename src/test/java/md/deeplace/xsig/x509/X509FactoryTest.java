/*
 * Tests X509Factory's certificate lookup, its check for a qualified certificate, loading a .cer
 * file, and the JSON it builds from a subject. Each install of a TestStore replaces the store file
 * that the mscapi.store property points to. That is why the second lookup in the first test sees
 * only the second store.
 */
package md.deeplace.xsig.x509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import md.deeplace.util.file.FileWriter;
import md.deeplace.xsig.TestStore;
import md.deeplace.xsig.utils.KeyHolder;
import net.iharder.Base64;

import org.junit.Test;

public class X509FactoryTest {

  /**
   * Matches by name only. "Beta" appears in every subject of the first store, in the CN, the O or
   * the OU.
   */
  private static final String NAME = "<Customer><Name>Beta</Name></Customer>";

  @Test
  public void certificateChoicePrefersPersonalThenLaterIssueAndSkipsInvalid() throws Exception {
    TestStore store = new TestStore();
    store.add("CN=Ana, O=\"Beta SRL, 1009999999992\"", -6, 365, false);
    store.add("CN=Beta Ana", -5, 365, false);
    X509Certificate later = store.add("CN=Beta Ana", -4, 365, false);
    // Expired one day ago; it matches the name but must be skipped.
    store.add("CN=Beta Ana", -3, -1, false);
    // Not valid until tomorrow, so it is skipped as well.
    store.add("CN=Beta Ana", 1, 365, false);
    store.add("CN=Ion, O=\"Beta SRL, 1009999999992\"", -1, 365, false);
    store.add("CN=Ion, O=\"Gama SRL, 1009999999993\", OU=Beta", -1, 365, false);
    store.install();
    // Of the two valid personal matches, the one starting four days ago beats the one starting
    // five days ago. It also wins over company certificates that start only one day ago.
    assertEquals(later, X509Factory.getCertificate(new KeyHolder(NAME), null, null));

    store = new TestStore();
    store.add("CN=Ana, O=\"Beta SRL, 1009999999992\"", -6, 365, false);
    // With no personal match, this Beta SRL certificate from two days ago is chosen. It wins over
    // the Ana one from six days ago, and over the Gama one with Beta only in OU, even though that
    // one starts later.
    X509Certificate company = store.add("CN=Ion, O=\"Beta SRL, 1009999999992\"", -2, 365, false);
    store.add("CN=Ion, O=\"Gama SRL, 1009999999993\", OU=Beta", -1, 365, false);
    store.install();
    assertEquals(company, X509Factory.getCertificate(new KeyHolder(NAME), null, null));
    try {
      // A provider name that is not registered fails with a message starting "The unregistered
      // provider has been specified."
      X509Factory.getCertificate(null, null, "SunPKCS11");
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage().startsWith("The unregistered provider has been specified."));
    }
    try {
      // Asking for the Windows ROOT store must throw KeyStoreException. A fall-back to the MY
      // store installed above would return a certificate and fail the test.
      X509Factory.getCertificate(null, X509Factory.WIN_ROOT_STORE, null);
      fail("the MY store was searched");
    } catch (KeyStoreException e) {
      // the stand-in has no Windows-ROOT store
    }
  }

  @Test
  public void qualifiedCertificateAndCerFiles() throws Exception {
    TestStore store = new TestStore();
    X509Certificate qualified = store.add("CN=Ana", -1, 365, true);
    // The qualified flag of add puts a QCStatements and a CertificatePolicies extension in the
    // certificate; only that certificate is reported qualified.
    assertTrue(X509Factory.isQualifiedCertificate(qualified));
    assertFalse(X509Factory.isQualifiedCertificate(store.add("CN=Ana", -1, 365, false)));

    File der = File.createTempFile("cert", ".cer");
    File pem = File.createTempFile("cert", ".cer");
    der.deleteOnExit();
    pem.deleteOnExit();
    // The same certificate is written once as raw DER and once as PEM, with Base64 text between
    // BEGIN and END lines. Both files must load to an equal certificate.
    new FileWriter(der).write(qualified.getEncoded());
    new FileWriter(pem).write("-----BEGIN CERTIFICATE-----\n"
        + Base64.encodeBytes(qualified.getEncoded()) + "\n-----END CERTIFICATE-----\n");
    assertEquals(qualified, X509Factory.getCertificate(der.getPath()));
    assertEquals(qualified, X509Factory.getCertificate(pem.getPath()));
    try {
      // A path that does not exist gives a fixed message.
      X509Factory.getCertificate(der.getPath() + ".missing");
      fail();
    } catch (Exception e) {
      assertEquals("The system has not found the corresponding certificate file.", e.getMessage());
    }
  }

  @Test
  public void jsonSplitsNameAndNumber() {
    Properties subject = new Properties();
    // "Unit SRL, 1234567" becomes a name plus idnp, and "Beta SRL 1009999999992" becomes a name
    // plus idno. A value made only of digits stays a plain string.
    subject.setProperty("commonName", "Unit SRL, 1234567");
    subject.setProperty("organizationName", "Beta SRL 1009999999992");
    subject.setProperty("organizationalUnitName", "12345");
    String full = X509Factory.toJSON(subject);
    assertTrue(full.contains("\"commonName\": {\n\t\t\t\t\t\"name\": \"Unit SRL\",\n\t\t\t\t\t\"idnp\": \"1234567\"\n"));
    assertTrue(full.contains("\"organizationName\": {\n\t\t\t\t\t\"name\": \"Beta SRL\",\n\t\t\t\t\t\"idno\": \"1009999999992\"\n"));
    assertTrue(full.contains("\"organizationalUnitName\": \"12345\""));
    // toJSONSimple flattens the result into upper-case keys, with IDNP and IDNO placed next to the
    // names.
    String flat = X509Factory.toJSONSimple(subject);
    assertTrue(flat.contains("\t\"COMMONNAME\": \"Unit SRL\",\n\t\"IDNP\": \"1234567\""));
    assertTrue(flat.contains("\t\"ORGANIZATIONNAME\": \"Beta SRL\",\n\t\"IDNO\": \"1009999999992\""));

    subject.clear();
    // When the common name holds no number, the serialNumber property supplies the idnp.
    subject.setProperty("commonName", "Ana Test");
    subject.setProperty("serialNumber", "2009999999991");
    assertTrue(X509Factory.toJSON(subject).contains("\"commonName\": \"Ana Test\",\n\t\t\t\t\"idnp\": \"2009999999991\""));
    assertTrue(X509Factory.toJSONSimple(subject).contains("\t\"COMMONNAME\": \"Ana Test\",\n\t\"IDNP\": \"2009999999991\""));
  }
}
