package md.deeplace.xsig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes self-signed certificates with their keys into a PKCS#12 file and names it as the
 * Windows-MY stand-in's store.
 */
public class TestStore {

  private static final long DAY = 24L * 60 * 60 * 1000;
  private static long serial = System.currentTimeMillis();
  private final KeyStore store;

  public TestStore() throws Exception {
    store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
  }

  /** Valid from fromDays to toDays after today; qualified adds QCStatements and CertificatePolicies. */
  public X509Certificate add(String subject, int fromDays, int toDays, boolean qualified) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    KeyPair pair = generator.generateKeyPair();
    long now = System.currentTimeMillis();
    X500Name name = new X500Name(subject);
    X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(++serial),
        new Date(now + fromDays * DAY), new Date(now + toDays * DAY), name, pair.getPublic());
    if (qualified) {
      builder.addExtension(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.1.3"), false, new DERSequence());
      builder.addExtension(Extension.certificatePolicies, false,
          new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.498.1"))));
    }
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
        builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    store.setKeyEntry("cert" + serial, pair.getPrivate(), "test".toCharArray(), new Certificate[] { cert });
    return cert;
  }

  /** Keeps only the certificate of cert's entry, as a store that has lost its private key. */
  public void dropKey(X509Certificate cert) throws Exception {
    String alias = store.getCertificateAlias(cert);
    store.deleteEntry(alias);
    store.setCertificateEntry(alias, cert);
  }

  /** Writes the store to a temporary file and points the stand-in at it. */
  public void install() throws Exception {
    File file = File.createTempFile("windows-my", ".p12");
    file.deleteOnExit();
    OutputStream out = new FileOutputStream(file);
    store.store(out, "test".toCharArray());
    out.close();
    System.setProperty("mscapi.store", file.getPath());
    System.setProperty("mscapi.storepass", "test");
  }
}
