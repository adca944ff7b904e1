/*
 * Builds an enveloping XAdES-BES signature over a caller-supplied string, signing with a
 * certificate picked from the key store that KeyStoreFactory.getMYKeyStore returns, and reads the
 * signed string back out of such a signature. signBase64String first calls getPrivateKeyEntry to
 * choose the signing key. It then assembles the SignedInfo, signed properties, key info and data
 * object while the IAIK XSec provider is temporarily registered. getSignedString takes the reverse
 * path: it parses the produced XML and uses getElementById to return the content of the element
 * whose Id is SignedData.
 */
package md.deeplace.xsig.xades;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.XAdESSignature;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import md.deeplace.xsig.log.LogFactory;
import md.deeplace.xsig.mscapi.KeyStoreFactory;
import md.deeplace.xsig.utils.KeyHolder;
import md.deeplace.xsig.utils.XMLDoc;
import md.deeplace.xsig.x509.X509Factory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XAdESBES {
   public XAdESBES() {}
   
   /**
    * Returns the subject of the entry's certificate in RFC 1779 form, so attributes appear with
    * keyword names such as CN or O; here it is used for logging the chosen signer.
    */
   public String getSubject(KeyStore.PrivateKeyEntry privKey) throws Exception {
      X509Certificate x509Cert = (X509Certificate) privKey.getCertificate();
      return x509Cert.getSubjectX500Principal().getName(X500Principal.RFC1779);
   }

   // Picks the matching valid certificate, preferring physical person
   // certificates and, among equals, the most recently issued one.
   private KeyStore.PrivateKeyEntry getPrivateKeyEntry(KeyHolder keyHolder) throws Exception {
      KeyStore.PrivateKeyEntry privateKeyEntry = null;
      
      KeyStore keyStore = KeyStoreFactory.getMYKeyStore();

      for(Enumeration<String> aliasesList = KeyStoreFactory.getAliasesList(keyStore); aliasesList.hasMoreElements();) {
         String alias = aliasesList.nextElement();
         X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
         String certSubject = X509Factory.getSubject(cert);
         // The issuer, like isQualifiedCert below, is only logged and plays no part in choosing
         // the certificate.
         String issuer = cert.getIssuerX500Principal().toString();

         // Only aliases whose subject passes keyHolder.isExistInfoElement and whose certificate
         // passes X509Factory.isValidCert take part; all others are skipped without any log line.
         if(keyHolder.isExistInfoElement(certSubject) && X509Factory.isValidCert(cert)) {
            Boolean isUpdatePrivateKey = false;
            Boolean isQualifiedCert = X509Factory.isQualifiedCertificate(cert);
            Boolean isPhysPersonCert = X509Factory.isPhysPersonCertificate(cert);
            Date certIssueDate = cert.getNotBefore();
            System.out.println(
                  "\tProcessing the certificate.\n\t\tAlias name: \"" + alias + "\";\n"
                        + "\t\tCertificate's subject: \"" + certSubject + "\";\n"
                        + "\t\tIssuer: \"" + issuer + "\";\n"
                        + "\t\tIssue Date: \"" + certIssueDate + "\";\n"
                        + "\t\tIs Physical Person Certificate: \"" + isPhysPersonCert + "\";\n"
                        + "\t\tIs Qualified Certificate: \"" + isQualifiedCert + "\"");

            // A physical-person certificate replaces a buffered non-physical one regardless of
            // dates. Within the same category, the later notBefore wins, and an equal date keeps
            // the earlier-seen entry. For example, a buffered non-physical certificate issued last
            // month loses to a physical one issued two years ago. A physical buffer is never
            // replaced by a non-physical candidate.
            if(privateKeyEntry != null) {
               X509Certificate buffCert = (X509Certificate) privateKeyEntry.getCertificate();
               Boolean isBuffCertPhysPersonCert = X509Factory.isPhysPersonCertificate(buffCert);
               Date buffCertIssueDate = buffCert.getNotBefore();

               if(!isBuffCertPhysPersonCert && isPhysPersonCert) {
                  isUpdatePrivateKey = true;
               } else if(((isBuffCertPhysPersonCert && isPhysPersonCert)
                     || (!isBuffCertPhysPersonCert && !isPhysPersonCert)) && certIssueDate.after(buffCertIssueDate)) {
                  isUpdatePrivateKey = true;
               }
            } else {
               isUpdatePrivateKey = true;
            }

            if(isUpdatePrivateKey) {
               try {
                  // The entry is loaded only for a candidate that has already won the comparison,
                  // so losing aliases never have their keys accessed.
                  privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias,
                        new KeyStore.PasswordProtection("".toCharArray()));
                  System.out.println("\tThe certificate buffer has been updated.");
               } catch(Exception e) {
                  // the certificate chosen so far, if any, stays in the buffer
                  System.out.println(
                        "\n\tThe system has encountered an error while gaining access to the private key entry.\n"
                              + LogFactory.formatException(e));
                  System.out.println("\tTrying the next certificate...\n");
               }
            } else {
               System.out.println("\tTrying the next certificate...\n");
            }
         }
      }
      // Reached with no entry both when no alias matched and when every matching entry failed to
      // load.
      if(privateKeyEntry == null) throw new Exception("The system has not found the corresponding key.");
      return privateKeyEntry;
   }

   public String signBase64String(String str, String customer) throws Exception {
      System.out.println("SIGN METHOD CALL.\n");
      // str is trimmed before the check, so whitespace-only input is rejected; customer is not
      // trimmed, so a blank but non-empty customer passes.
      if(str == null || str.trim().equals("")) {
         throw new Exception("The system has received empty str parameter.");
      }
      if(customer == null || customer.equals("")) {
         throw new Exception("The system has received empty customer parameter.");
      }
      KeyHolder keyHolder = new KeyHolder(customer);
      
      KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry(keyHolder);

      System.out.println("\tPrivate key entry obtained.\n\t\tSubject:\n" + getSubject(privateKeyEntry) + "\n");

      Provider provider = new XSecProvider();
      // Position 1 makes XSec the most preferred provider JVM-wide while signing; the finally
      // block removes it again whether signing succeeds or throws.
      Security.insertProviderAt(provider,1);

      try {
         XMLSignatureFactory sfac = XMLSignatureFactory.getInstance("DOM", provider);
         QualifyingPropertiesFactory qfac = QualifyingPropertiesFactory.getInstance("DOM", provider);
         KeyInfoFactory kfac = KeyInfoFactory.getInstance("DOM", provider);

         // Points at the Id "SignedProperties" given to sp below and carries the XAdES
         // SignedProperties type URI; both references digest with SHA-256 and use no transforms.
         Reference spRef = sfac.newReference("#SignedProperties",
               sfac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null), null,
               "http://uri.etsi.org/01903#SignedProperties", "SignedProperties-Reference");

         // Points at the data object created below with Id "SignedData"; the fragment here and
         // that Id must match for the reference to resolve during signing.
         Reference sdRef = sfac.newReference("#SignedData",
               sfac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null), null, null,
               "SignedDataObject-Reference-1");

         List refs = new ArrayList();
         refs.add(spRef);
         refs.add(sdRef);

         // Uses inclusive canonical XML without comments and RSA with SHA-256, so the selected
         // private key must be an RSA key.
         SignedInfo si = sfac.newSignedInfo(
               sfac.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
                     (C14NMethodParameterSpec) null),
               sfac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), refs, "SignedInfo");

         X509Certificate signerCert = (X509Certificate) privateKeyEntry.getCertificate();
         List certIDs = new ArrayList();
         // The CertID holds a SHA-256 digest of the signer certificate, binding the signed
         // properties to that exact certificate.
         CertID certID = qfac.newCertID(null, signerCert,
               sfac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null));
         certIDs.add(certID);

         SigningCertificate sc = qfac.newSigningCertificate(certIDs);
         SigningTime st = qfac.newSigningTime();
         SignedSignatureProperties ssp = qfac.newSignedSignatureProperties(st, sc, null, null, null, null);
         SignedProperties sp = qfac.newSignedProperties(ssp, null, "SignedProperties");
         // "#Signature" must match the Id passed to newXMLSignature below, or the qualifying
         // properties no longer target this signature.
         QualifyingProperties qp = qfac.newQualifyingProperties(sp, "#Signature", null);

         XMLObject qpObj = sfac.newXMLObject(Collections.nCopies(1, qp), null, null, null);

         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         dbf.setNamespaceAware(true);
         Document doc = dbf.newDocumentBuilder().newDocument();
         // str goes in verbatim as a text node; the base64 encoding attribute on the object only
         // labels it, so the caller supplies content that is already encoded.
         Node text = doc.createTextNode(str);
         XMLStructure content = new DOMStructure(text);
         XMLObject sdObj = sfac.newXMLObject(Collections.nCopies(1, content), "SignedData", null,
               "http://www.w3.org/2000/09/xmldsig#base64");

         List x509DataContent = new ArrayList();
         x509DataContent.add(signerCert);
         X509Data x509Data = kfac.newX509Data(x509DataContent);
         List keyInfoContent = new ArrayList();
         keyInfoContent.add(x509Data);
         KeyInfo ki = kfac.newKeyInfo(keyInfoContent, "KeyInfo");

         List xmlObjects = new ArrayList();
         xmlObjects.add(qpObj);
         xmlObjects.add(sdObj);

         XAdESSignature signature = (XAdESSignature) sfac.newXMLSignature(si, ki, xmlObjects, "Signature",
               "SignatureValue");

         // The parent is the new empty document, so the Signature element becomes its root and
         // getXML serialises the signature with both objects enveloped inside it, using the ds and
         // xades prefixes.
         DOMSignContext context = new DOMSignContext(privateKeyEntry.getPrivateKey(), doc);
         context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
         context.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
         context.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
         signature.sign(context);
         System.out.println("\n\nReady building BES signature.");
         return XMLDoc.getXML(doc);
      } finally {
         Security.removeProvider(provider.getName());
         // After removing the inserted provider by name, this also removes any provider still
         // registered under the name IAIK.
         provider = Security.getProvider("IAIK");
         if(provider != null) {
            Security.removeProvider(provider.getName());
         }
      }
   }
   
   /**
    * Walks every element in document order and returns the trimmed text of the first element whose
    * Id attribute equals id, or null when none does. Matching on the attribute value works even
    * when Id is not declared as an ID type.
    */
   private String getElementById(Document doc, String id) {
      NodeList list = doc.getElementsByTagName("*");

      for(int i = 0; i < list.getLength(); ++i) {
         Element element = (Element)list.item(i);
         if(element.getAttribute("Id").equals(id)) {
            return element.getTextContent().trim();
         }
      }
      
      return null;
   }
   
   public String getSignedString(String signature) throws Exception {
      Document signDoc = XMLDoc.buildDoc(signature);
      // Because getElementById trims, leading or trailing whitespace of the originally signed
      // string is lost; a document without a SignedData element yields an empty string rather than
      // null.
      String text = getElementById(signDoc,"SignedData");
      if(text == null) {
         text = "";
      }
      return text;
   }
}
