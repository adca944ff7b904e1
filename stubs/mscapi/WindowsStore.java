/*
 * Serves the Windows-MY KeyStore on any platform by copying each PKCS#12 alias into a KeyEntry
 * list that every lookup then scans by alias.
 */
package mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Stand-in for the Windows certificate store behind SunMSCAPI's <code>Windows-MY</code> KeyStore.
 * <code>load(null)</code> reads the certificates and private keys of the PKCS#12 file named by the
 * system property <code>mscapi.store</code> (password: <code>mscapi.storepass</code>); without it
 * the store is empty. The store is read-only, keys are returned for any password, and the entries
 * keep their aliases in the <code>entries</code> field of this class, where the project's
 * KeyStoreFactory renames them.
 */
public abstract class WindowsStore extends KeyStoreSpi {

  /**
   * One certificate chain of the store, with its private key if it has one.
   */
  class KeyEntry {
    private String alias;
    private PrivateKey privateKey;
    private X509Certificate[] certChain;

    KeyEntry(String alias, PrivateKey privateKey, X509Certificate[] certChain) {
      this.alias = alias;
      this.privateKey = privateKey;
      this.certChain = certChain;
    }

    String getAlias() {
      return alias;
    }

    void setAlias(String alias) {
      this.alias = alias;
    }

    X509Certificate[] getCertificateChain() {
      return certChain;
    }
  }

  private Collection<KeyEntry> entries = new ArrayList<KeyEntry>();

  private KeyEntry find(String alias) {
    for (KeyEntry entry : entries) {
      if (entry.getAlias().equals(alias)) {
        return entry;
      }
    }
    return null;
  }

  /**
   * Unlike SunMSCAPI, whose load reads the current user's Windows certificate store, this stub
   * ignores the stream and password it is given and reads the PKCS#12 file named by mscapi.store
   * instead, using mscapi.storepass both to open that file and to recover every private key in it.
   */
  public void engineLoad(InputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException {
    entries.clear();
    String file = System.getProperty("mscapi.store", "");
    if (file.equals("")) {
      return;
    }
    char[] storePass = System.getProperty("mscapi.storepass", "").toCharArray();
    try {
      KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
      InputStream in = new FileInputStream(file);
      try {
        pkcs12.load(in, storePass);
      } finally {
        in.close();
      }
      for (String alias : Collections.list(pkcs12.aliases())) {
        Certificate[] chain = pkcs12.getCertificateChain(alias);
        if (chain == null) {
          chain = new Certificate[] { pkcs12.getCertificate(alias) };
        }
        X509Certificate[] certChain = new X509Certificate[chain.length];
        System.arraycopy(chain, 0, certChain, 0, chain.length);
        PrivateKey key = pkcs12.isKeyEntry(alias) ? (PrivateKey) pkcs12.getKey(alias, storePass) : null;
        entries.add(new KeyEntry(alias, key, certChain));
      }
    } catch (KeyStoreException e) {
      throw new IOException(e);
    } catch (java.security.UnrecoverableKeyException e) {
      throw new IOException(e);
    }
  }

  public Enumeration<String> engineAliases() {
    List<String> aliases = new ArrayList<String>();
    for (KeyEntry entry : entries) {
      aliases.add(entry.getAlias());
    }
    return Collections.enumeration(aliases);
  }

  public Key engineGetKey(String alias, char[] password) {
    KeyEntry entry = find(alias);
    return entry != null ? entry.privateKey : null;
  }

  public Certificate[] engineGetCertificateChain(String alias) {
    KeyEntry entry = find(alias);
    return entry != null ? entry.getCertificateChain().clone() : null;
  }

  public Certificate engineGetCertificate(String alias) {
    KeyEntry entry = find(alias);
    return entry != null ? entry.getCertificateChain()[0] : null;
  }

  public boolean engineIsKeyEntry(String alias) {
    KeyEntry entry = find(alias);
    return entry != null && entry.privateKey != null;
  }

  public boolean engineIsCertificateEntry(String alias) {
    KeyEntry entry = find(alias);
    return entry != null && entry.privateKey == null;
  }

  public boolean engineContainsAlias(String alias) {
    return find(alias) != null;
  }

  public int engineSize() {
    return entries.size();
  }

  public String engineGetCertificateAlias(Certificate cert) {
    for (KeyEntry entry : entries) {
      if (entry.getCertificateChain()[0].equals(cert)) {
        return entry.getAlias();
      }
    }
    return null;
  }

  public Date engineGetCreationDate(String alias) {
    return null;
  }

  public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
    throws KeyStoreException {
    throw new KeyStoreException("The Windows-MY stand-in is read-only.");
  }

  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
    throws KeyStoreException {
    throw new KeyStoreException("The Windows-MY stand-in is read-only.");
  }

  public void engineSetCertificateEntry(String alias, Certificate cert)
    throws KeyStoreException {
    throw new KeyStoreException("The Windows-MY stand-in is read-only.");
  }

  public void engineDeleteEntry(String alias) throws KeyStoreException {
    throw new KeyStoreException("The Windows-MY stand-in is read-only.");
  }

  public void engineStore(OutputStream stream, char[] password) throws IOException {
    throw new IOException("The Windows-MY stand-in is read-only.");
  }

  /**
   * The <code>Windows-MY</code> store.
   */
  public static final class MY extends WindowsStore {
  }
}
