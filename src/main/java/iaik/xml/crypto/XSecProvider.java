/*
 * Defines a JCA security provider named XSECT whose service table maps names to implementation
 * class names for XML signature and encryption factories, transforms, digests, signatures, MACs,
 * ciphers and key factories. Most keys are XML algorithm URIs or proxy names. Class initialization
 * prints a notice to standard error and sets up two static settings that affect later constructor
 * calls: a delegation map and a switch for optional XAdES loading. Each constructor loads the DOM
 * structure classes, probes for XAdES, builds the entries and installs them with putAll inside a
 * privileged block. addAsProvider appends an instance to the Security provider list and then
 * registers the IAIK base provider.
 */
package iaik.xml.crypto;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.URIDereferencer;

public class XSecProvider extends Provider {
  /**
   * The first constructor call fills this field and the next one, and later instances reuse the
   * cached Class objects instead of loading them again.
   */
  static Class xencDOMStructureClass;
  
  static Class xmldsigDOMStructureClass;
  
  /**
   * Every provider instance creates its own dereferencer, and getURIDereferencer hands back that
   * same object on each call.
   */
  private URIDereferencer defaultURIDereferencer_ = new URIDereferencerImpl();
  
  /**
   * When false, constructors skip the XAdES probe and register the plain signature factory. A
   * change only affects providers constructed after it.
   */
  private static boolean optionalClassLoading_;
  
  /**
   * Static and shared by all instances. Keys are chosen by callers and values are provider names.
   * In this class it is read and written only through setDelegationProvider and
   * getDelegationProvider.
   */
  private static final Map delegationMap_;
  
  /**
   * Passed to the Provider superclass as the provider's version number.
   */
  private static final double VERSION = 1.11;
  
  static {
    System.err.println("***                                                                       ***\n***          Welcome to the IAIK XML Security Toolkit (XSECT)             ***\n***                                                                       ***\n*** This version of  XSECT  is licensed for educational and research use  ***\n*** and evaluation only.  Commercial use of this software is prohibited.  ***\n*** For more details please see http://toolkit.example/products/.         ***\n*** This message  does not appear in the registered  commercial version.  ***\n***                                                                       ***\n");
    delegationMap_ = new HashMap();
    optionalClassLoading_ = true;
  }
  
  public URIDereferencer getURIDereferencer() {
    return this.defaultURIDereferencer_;
  }
  
  /**
   * Behaves exactly like the inherited method. It looks up this provider's own registered service
   * entries.
   */
  public String getProperty(String key, String defaultValue) {
    return super.getProperty(key, defaultValue);
  }
  
  public String getProperty(String key) {
    return super.getProperty(key);
  }
  
  /**
   * A null providerName removes the key, so getDelegationProvider returns null for it afterwards,
   * the same as for a key that was never set.
   */
  public static void setDelegationProvider(String key, String providerName) {
    if (providerName == null) {
      delegationMap_.remove(key);
    } else {
      delegationMap_.put(key, providerName);
    } 
  }
  
  public static String getDelegationProvider(String key) {
    return (String)delegationMap_.get(key);
  }
  
  /**
   * The argument is inverted: passing true turns optional loading off, and passing false turns it
   * back on.
   */
  public static void disableOptionalClassLoading(boolean disable) {
    optionalClassLoading_ = !disable;
  }
  
  public static boolean optionalClassLoading() {
    return optionalClassLoading_;
  }
  
  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the same message, so
   * the constructor can load required classes without declaring a checked exception.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException classNotFoundException) {
      throw new NoClassDefFoundError(classNotFoundException.getMessage());
    } 
  }
  
  /**
   * Security.addProvider appends to the end of the provider list and returns the 1-based position,
   * or -1 if a provider with that name is already installed. The steps run in a fixed order: XSECT
   * is added first, then the looked-up provider is moved, and the IAIK base provider is registered
   * last.
   */
  public static void addAsProvider(boolean verbose, boolean jdk14) {
    XSecProvider xSecProvider = new XSecProvider();
    int i = Security.addProvider(xSecProvider);
    if (verbose)
      System.out.println("Provider " + xSecProvider.getName() + " registered at position " + i); 
    // If the lookup finds a provider, it is removed and added again, which places it at the end of
    // the list, after XSECT.
    Provider provider = Security.getProvider("");
    if (provider != null) {
      Security.removeProvider(provider.getName());
      int j = Security.addProvider(provider);
      if (verbose)
        System.out.println("Provider " + provider.getName() + " moved to position " + j); 
    } 
    if (jdk14) {
      IAIK.addAsJDK14Provider(verbose);
    } else {
      IAIK.addAsProvider(verbose);
    } 
  }
  
  public static void addAsProvider(boolean verbose) {
    // This is a plain string comparison, not a numeric one. "1.8.0" and "11.0.2" both compare at
    // or above "1.4" (in the second, '1' (49) beats '.' (46)), so they take the JDK 1.4 path.
    // "1.3.1" compares lower and takes the other path.
    addAsProvider(verbose, (System.getProperty("java.version").compareTo("1.4") >= 0));
  }
  
  public XSecProvider() {
    // The arguments are the provider name, the version and the info text given to Provider.
    super("XSECT", VERSION, "IAIK XML Security Toolkit 1.11, supported mechanism: DOM");
    // make sure the DOM structure classes are loaded
    if (xmldsigDOMStructureClass == null)
      xmldsigDOMStructureClass = classForName("iaik.xml.crypto.dom.XmldsigDOMStructure");
    xmldsigDOMStructureClass.getClass();
    if (xencDOMStructureClass == null)
      xencDOMStructureClass = classForName("iaik.xml.crypto.dom.XencDOMStructure");
    xencDOMStructureClass.getClass();
    boolean xadesAvailable = false;
    // Only Exception is caught, so a missing class just leaves XAdES off. Linkage errors such as
    // NoClassDefFoundError are not caught and still propagate.
    if (optionalClassLoading_)
      try {
        Class.forName("iaik.xml.crypto.xades.dom.XadesDOMStructure");
        xadesAvailable = true;
      } catch (Exception exception) {} 
    // Declared final so the anonymous PrivilegedAction below can capture it.
    final Map<Object, Object> map = new HashMap<Object, Object>();
    // With XAdES present, XMLSignatureFactory.DOM points to the XAdES factory and a
    // QualifyingPropertiesFactory is added as well. Otherwise only the plain signature factory is
    // registered.
    if (xadesAvailable) {
      map.put("XMLSignatureFactory.DOM", "iaik.xml.crypto.xades.impl.dom.XAdESSignatureFactory");
      map.put("QualifyingPropertiesFactory.DOM", "iaik.xml.crypto.xades.impl.dom.QualifyingPropertiesFactory");
    } else {
      map.put("XMLSignatureFactory.DOM", "iaik.xml.crypto.dsig.XMLSignatureFactory");
    } 
    // Entries follow the JCA naming scheme: "Type.Name" maps to an implementation class, and
    // "Alg.Alias.Type.alias" maps an alias to a name that is already registered.
    map.put("KeyInfoFactory.DOM", "iaik.xml.crypto.dsig.keyinfo.KeyInfoFactory");
    map.put("XMLEncryptionFactory.DOM", "iaik.xml.crypto.enc.XMLEncryptionFactory");
    map.put("TransformService.http://www.w3.org/2000/09/xmldsig#base64", "iaik.xml.crypto.alg.transform.Base64TransformService");
    map.put("TransformService.http://www.w3.org/2000/09/xmldsig#enveloped-signature", "iaik.xml.crypto.alg.transform.EnvelopedSignatureTransformService");
    map.put("TransformService.http://www.w3.org/TR/1999/REC-xpath-19991116", "iaik.xml.crypto.alg.transform.XPathTransformService");
    map.put("TransformService.http://www.w3.org/2002/06/xmldsig-filter2", "iaik.xml.crypto.alg.transform.XPath2FilterTransformService");
    map.put("TransformService.http://www.w3.org/TR/1999/REC-xslt-19991116", "iaik.xml.crypto.alg.transform.XSLTTransformService");
    map.put("TransformService.http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "iaik.xml.crypto.alg.transform.C14NTransformService");
    map.put("", "iaik.xml.crypto.alg.transform.C14NTransformService");
    map.put("TransformService.http://www.w3.org/2001/10/xml-exc-c14n#", "iaik.xml.crypto.alg.transform.C14NTransformService");
    map.put("", "iaik.xml.crypto.alg.transform.C14NTransformService");
    map.put("", "iaik.xml.crypto.alg.digest.SHA1ProxyMessageDigest");
    map.put("MessageDigest.http://www.w3.org/2001/04/xmlenc#sha256", "iaik.xml.crypto.alg.digest.SHA256ProxyMessageDigest");
    map.put("MessageDigest.http://www.w3.org/2001/04/xmldsig-more#sha384", "iaik.xml.crypto.alg.digest.SHA384ProxyMessageDigest");
    map.put("MessageDigest.http://www.w3.org/2001/04/xmlenc#sha512", "iaik.xml.crypto.alg.digest.SHA512ProxyMessageDigest");
    map.put("", "iaik.xml.crypto.alg.digest.RipeMD160ProxyMessageDigest");
    map.put("MessageDigest.http://www.w3.org/2001/04/xmldsig-more#md5", "iaik.xml.crypto.alg.digest.MD5ProxyMessageDigest");
    map.put("", "iaik.xml.crypto.alg.signature.RSASHA1ProxySignature");
    map.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "iaik.xml.crypto.alg.signature.RSASHA256ProxySignature");
    map.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", "iaik.xml.crypto.alg.signature.RSASHA384ProxySignature");
    map.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "iaik.xml.crypto.alg.signature.RSASHA512ProxySignature");
    map.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-md5", "iaik.xml.crypto.alg.signature.RSAMD5ProxySignature");
    map.put("", "iaik.xml.crypto.alg.signature.DSASHA1ProxySignature");
    // One AlgorithmParameters implementation is registered here, and each HMAC URI below gets an
    // alias that points to it by the name HMACOutputLength.
    map.put("AlgorithmParameters.HMACOutputLength", "iaik.xml.crypto.alg.mac.HMACAlgorithmParameter");
    map.put("", "iaik.xml.crypto.alg.mac.HMACSHA1ProxyMac");
    map.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2000/09/xmldsig#hmac-sha1", "HMACOutputLength");
    map.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-sha256", "iaik.xml.crypto.alg.mac.HMACSHA256ProxyMac");
    map.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-sha256", "HMACOutputLength");
    map.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-sha384", "iaik.xml.crypto.alg.mac.HMACSHA384ProxyMac");
    map.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-sha384", "HMACOutputLength");
    map.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-sha512", "iaik.xml.crypto.alg.mac.HMACSHA512ProxyMac");
    map.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-sha512", "HMACOutputLength");
    map.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160", "iaik.xml.crypto.alg.mac.HMACRipeMD160ProxyMac");
    map.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160", "HMACOutputLength");
    map.put("", "iaik.xml.crypto.alg.mac.HMACMD5ProxyMac");
    map.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-md5", "HMACOutputLength");
    map.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1", "iaik.xml.crypto.alg.signature.ECDSAProxySignature");
    map.put("Alg.Alias.Signature.http://www.buergerkarte.at/namespaces/ecdsa/200206030#ecdsa-sha1", "");
    // Ciphers are registered under proxy names, and their aliases are added after them. Each alias
    // key is "Alg.Alias.Cipher." followed by the URL-encoded alias.
    map.put("Cipher.DESedeProxy", "iaik.xml.crypto.alg.cipher.DESedeProxyCipher");
    map.put(new StringBuffer("Alg.Alias.Cipher.").append(URLEncoder.encode("")).toString(), "DESedeProxy");
    map.put("Cipher.AESProxy", "iaik.xml.crypto.alg.cipher.AESProxyCipher");
    map.put(new StringBuffer("Alg.Alias.Cipher.").append(URLEncoder.encode("")).toString(), "AESProxy");
    map.put(new StringBuffer("Alg.Alias.Cipher.").append(URLEncoder.encode("")).toString(), "AESProxy");
    map.put(new StringBuffer("Alg.Alias.Cipher.").append(URLEncoder.encode("")).toString(), "AESProxy");
    map.put("Cipher.ARCFourProxy", "iaik.xml.crypto.alg.cipher.ARCFourProxyCipher");
    map.put(new StringBuffer("Alg.Alias.Cipher.").append(URLEncoder.encode("")).toString(), "ARCFourProxy");
    map.put("Cipher.RSAProxy", "iaik.xml.crypto.alg.cipher.RSAv15ProxyCipher");
    map.put(new StringBuffer("Alg.Alias.Cipher.").append(URLEncoder.encode("")).toString(), "RSAProxy");
    map.put("Cipher.RSAOAEPProxy", "iaik.xml.crypto.alg.cipher.RSAOAEPProxyCipher");
    map.put(new StringBuffer("Alg.Alias.Cipher.").append(URLEncoder.encode("")).toString(), "");
    map.put("", "iaik.xml.crypto.alg.cipher.RSAOAEPAlgorithmParameter");
    map.put("Cipher.DESedeKW", "iaik.xml.crypto.alg.cipher.DESedeKWProxyCipher");
    map.put(new StringBuffer("Alg.Alias.Cipher.").append(URLEncoder.encode("")).toString(), "");
    map.put("", "iaik.xml.crypto.alg.cipher.AESKWProxyCipher");
    map.put(new StringBuffer("Alg.Alias.Cipher.").append(URLEncoder.encode("")).toString(), "");
    map.put(new StringBuffer("Alg.Alias.Cipher.").append(URLEncoder.encode("")).toString(), "");
    map.put(new StringBuffer("Alg.Alias.Cipher.").append(URLEncoder.encode("")).toString(), "");
    // Aliasing signature URIs to RSAProxy lets callers get this KeyFactory directly by a signature
    // algorithm URI, such as rsa-sha256.
    map.put("KeyFactory.RSAProxy", "iaik.xml.crypto.alg.keyfactory.RSAProxyKeyFactory");
    map.put("", "RSAProxy");
    map.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-md5", "RSAProxy");
    map.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160", "RSAProxy");
    map.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "RSAProxy");
    map.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", "RSAProxy");
    map.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "RSAProxy");
    map.put("", "RSAProxy");
    map.put("", "RSAProxy");
    map.put("KeyFactory.DSAProxy", "iaik.xml.crypto.alg.keyfactory.DSAProxyKeyFactory");
    map.put("", "DSAProxy");
    map.put("KeyFactory.ECDSAProxy", "iaik.xml.crypto.alg.keyfactory.ECDSAProxyKeyFactory");
    map.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1", "");
    map.put("Alg.Alias.KeyFactory.http://www.buergerkarte.at/namespaces/ecdsa/200206030#ecdsa-sha1", "");
    // Under a SecurityManager, putting provider properties needs a permission check. Running
    // privileged makes that check depend on this code's own permissions rather than on the code
    // that called the constructor.
    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      public Object run() {
        // registers the collected service entries with this provider
        XSecProvider.this.putAll(map);
        return null;
      }
    });
  }
}
