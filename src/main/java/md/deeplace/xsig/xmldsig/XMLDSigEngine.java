package md.deeplace.xsig.xmldsig;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import md.deeplace.xsig.log.LogFactory;
import md.deeplace.xsig.mscapi.KeyStoreFactory;
import md.deeplace.xsig.utils.KeyHolder;
import md.deeplace.xsig.utils.SignedXMLDoc;
import md.deeplace.xsig.utils.XMLDoc;
import md.deeplace.xsig.x509.X509Factory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLDSigEngine {

	private Provider cspProvider = Security.getProvider("SunMSCAPI");

	/**
	 * Builds a KeyInfo instance holding the subject name and the certificate
	 * of the private key entry specified.
	 * 
	 * @param xmlSignFactory
	 *            XML Signature factory.
	 * @param privateKeyEntry
	 *            Key store entry that contains a private key entry.
	 */
	private KeyInfo getKeyInfo(
			XMLSignatureFactory xmlSignFactory,
			KeyStore.PrivateKeyEntry privateKeyEntry
	) throws Exception {
		X509Certificate x509Cert = (X509Certificate) privateKeyEntry.getCertificate();
		List x509Content = new ArrayList();
		String certSubject = x509Cert.getSubjectX500Principal().getName("RFC1779");
		x509Content.add(certSubject);
		x509Content.add(x509Cert);
		KeyInfoFactory keyInfoFactory = xmlSignFactory.getKeyInfoFactory();
		X509Data x509Data = keyInfoFactory.newX509Data(x509Content);
		return keyInfoFactory.newKeyInfo(Collections.singletonList(
				x509Data
		));
	}

	public String getSubject(KeyStore.PrivateKeyEntry privKey) throws Exception {
		X509Certificate x509Cert = (X509Certificate) privKey.getCertificate();
		return x509Cert.getSubjectX500Principal().getName("RFC1779");
	}

	/**
	 * Returns private key entry from the key store that is obtained from the certificate
	 * matched to the given KeyHolder instance.
	 * 
	 * @param keyHolder
	 *            KeyHolder instance that specifies which certificate is to use in the signing
	 *            process.
	 * @return Returns private key entry from the key store that is obtained from the
	 *         certificate matched to the given KeyHolder instance.
	 */
	private KeyStore.PrivateKeyEntry getPrivateKeyEntry(
			KeyHolder keyHolder
	) throws Exception {
		KeyStore.PrivateKeyEntry privateKeyEntry = null;
		KeyStore keyStore = KeyStoreFactory.getMYKeyStore(cspProvider);
		Enumeration<String> aliasesList = KeyStoreFactory.getAliasesList(keyStore);

		while (aliasesList.hasMoreElements()) {
			String alias = aliasesList.nextElement();
			X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
			String certSubject = X509Factory.getSubject(cert);
			String issuer      = cert.getIssuerX500Principal().toString();

			if (!keyHolder.isExistInfoElement(certSubject) || !X509Factory.isValidCert(cert)) {
				continue;
			}
			Boolean isUpdatePrivateKey = false;

			// For extracting info from certificate.
			Boolean isQualifiedCert = X509Factory.isQualifiedCertificate(cert);
			Boolean isPhysPersonCert = X509Factory.isPhysPersonCertificate(cert);
			Date certIssueDate = cert.getNotBefore();
			System.out.println(
					"\tProcessing the certificate.\n" +
					"\t\tAlias name: \"" + alias + "\"" + ";\n" +
					"\t\tCertificate's subject: \"" + certSubject + "\"" + ";\n" +
					"\t\tIssuer: \"" + issuer + "\"" + ";\n" + 
					"\t\tIssue Date: \"" + certIssueDate + "\"" + ";\n" + 
					"\t\tIs Physical Person Certificate: \"" + isPhysPersonCert + "\"" + ";\n" +
					"\t\tIs Qualified Certificate: \"" + isQualifiedCert + "\""
			);

			// For selection the best one when there are several certificates.
			if (privateKeyEntry != null) {
				X509Certificate buffCert = (X509Certificate) privateKeyEntry.getCertificate();
				Boolean isBuffCertPhysPersonCert = X509Factory.isPhysPersonCertificate(buffCert);
				Date buffCertIssueDate = buffCert.getNotBefore();
				if (!isBuffCertPhysPersonCert && isPhysPersonCert) {
					isUpdatePrivateKey = true;
				} else if ((isBuffCertPhysPersonCert && isPhysPersonCert)
							|| (!isBuffCertPhysPersonCert && !isPhysPersonCert)
				) {
					if (certIssueDate.after(buffCertIssueDate)) {
						isUpdatePrivateKey = true;
					}
				}
			} else {
				isUpdatePrivateKey = true;
			}
			if (isUpdatePrivateKey) {
				try {
					privateKeyEntry  = (KeyStore.PrivateKeyEntry) keyStore.getEntry(
							alias,
							new KeyStore.PasswordProtection("".toCharArray())
					);
					System.out.println("\tThe certificate buffer has been updated.");
				} catch (Exception e) {
					// The certificate chosen so far, if any, stays in the buffer.
					System.out.println(
							"\n" +
							"\tThe system has encountered an error while gaining access " +
							"to the private key entry.\n" +
							LogFactory.formatException(e)
					);
					System.out.println("\tTrying the next certificate...\n");
				}
			} else {
				System.out.println("\tTrying the next certificate...\n");
			}
		}
		if (privateKeyEntry == null) {
			throw new Exception("The system has not found the corresponding key.");
		}
		return privateKeyEntry;
	}

	/**
	 * Marks the document's Id attributes as IDs, so that a reference such as "#SignedContent"
	 * finds its element.
	 */
	private void markIds(Document doc) {
		NodeList elements = doc.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (element.hasAttribute("Id")) {
				element.setIdAttribute("Id", true);
			}
		}
	}

	/**
	 * Signs the XML document specified with the private key of the customer specified.
	 * 
	 * @param doc
	 *            The XML document specified.
	 * @param customer
	 *            The customer document.
	 * @return Returns the signed document as a generic Document instance.
	 */
	public Document sign(
			Document doc,
			Document customer
	) throws Exception {
		System.out.println("SIGN METHOD CALL.\n");
		markIds(doc);
		KeyHolder keyHolder = new KeyHolder(customer);
		KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry(keyHolder);
		System.out.println(
			"\tPrivate key entry obtained.\n" +
			"\t\tSubject:\n" +
			getSubject(privateKeyEntry) + "\n"
		);
		Node signNode = null;
		try {
			signNode = getSignNode(doc, privateKeyEntry);
		} catch (Exception e) {
			signNode = null;
		}
		if (signNode != null) {
			throw new Exception("The document has been already signed by the customer specified.");
		}

		// Create a DOM XMLSignatureFactory that will be used to generate the
		// enveloped signature.
		XMLSignatureFactory xmlSignFactory = XMLSignatureFactory.getInstance("DOM");

		// Gets the key info.
		KeyInfo keyInfo = getKeyInfo(xmlSignFactory, privateKeyEntry);

		// Create a Reference to the element with the "SignedContent" Id,
		// using the SHA256 digest algorithm and the ENVELOPED Transform.
		DigestMethod digestMethod = xmlSignFactory.newDigestMethod(
				DigestMethod.SHA256,
				null
		);
		Transform transform = xmlSignFactory.newTransform(
				Transform.ENVELOPED,
				(TransformParameterSpec) null
		);
		Reference  ref = xmlSignFactory.newReference(
				"#SignedContent",
				digestMethod,
				Collections.singletonList(transform),
				null,
				null
		);

		// Create the SignedInfo.
		CanonicalizationMethod canonicMethod = xmlSignFactory.newCanonicalizationMethod(
				CanonicalizationMethod.INCLUSIVE,
				(C14NMethodParameterSpec) null
		);
		SignatureMethod signMethod = xmlSignFactory.newSignatureMethod(
				"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
				null
		);
		SignedInfo signedInfo = xmlSignFactory.newSignedInfo(
				canonicMethod,
				signMethod,
				Collections.singletonList(ref)
		);

		// Create a DOMSignContext and specify the RSA PrivateKey and location of the
		// resulting XMLSignature's parent element.
		DOMSignContext domSignContext = new DOMSignContext(
				privateKeyEntry.getPrivateKey(),
				doc.getDocumentElement()
		);

		// Create the XMLSignature, but don't sign it yet.
		XMLSignature xmlSignature = xmlSignFactory.newXMLSignature(signedInfo, keyInfo);

        // Marshal, generate, and sign the enveloped signature.
        xmlSignature.sign(domSignContext);

        // Outputs the document.
        String signedXML = XMLDoc.getXML(doc);
        System.out.println(
        		"\tSigned document:\n" +
        		signedXML
        );
        System.out.println(
        		"\n" +
        		"THE DOCUMENT HAS BEEN SUCCESSFULLY SIGNED.\n"
        );
        return doc;
	}

	/**
	 * Objects wrapper for the XMLDSigEngine.sign(Document doc, Document customer) method.
	 * 
	 * @param xml
	 *            The XML document specified.
	 * @param customerXml
	 *            The customer XML representation.
	 */
	public String sign(String xml, String customerXml) throws Exception {
		System.out.println(
				"\tXML Received:\n" + 
				xml +
				"\n"
		);
		SignedXMLDoc xmlDoc = new SignedXMLDoc(xml);
		Document doc = xmlDoc.toDocument();

		System.out.println(
				"\tCustomer XML:\n" +
				customerXml + "\n"
		);
		Document cust = XMLDoc.buildDoc(customerXml);
		sign(doc, cust);
		return xmlDoc.getXML();
	}

	/**
	 * Extracts the X509 subject name from the KeyInfo instance specified.
	 * 
	 * @param kf
	 *            KeyInfo instance.
	 */
	private String getX509SubjectName(KeyInfo kf) throws Exception {
		for (Iterator ki = kf.getContent().iterator(); ki.hasNext(); ) {
			XMLStructure info = (XMLStructure) ki.next();
	        if (!(info instanceof X509Data)) {
	        	continue;
	        }
	        X509Data x509Data = (X509Data) info;
	        for (Iterator xi = x509Data.getContent().iterator(); xi.hasNext();) {
	            return xi.next().toString();
	        }
		}
		throw new Exception("Cen't get X509 Subject name from the KeyInfo instance");
	}

	/**
	 * Verifies the XML document specified.
	 * 
	 * @param doc
	 *            The XML document specified as a generic Document instance.
	 * @return Returns the result of the verification as a Boolean instance.
	 */
	public Boolean verify(Document doc) throws Exception {
		System.out.println("VERIFICATION METHOD CALL.\n");
		markIds(doc);

		// Create a DOM XMLSignatureFactory that will be used to unmarshal the
		// document containing the XMLSignature.
		XMLSignatureFactory xmlSignFactory = XMLSignatureFactory.getInstance("DOM");

		// Find Signature element.
		NodeList nodeList = doc.getElementsByTagNameNS(
				XMLSignature.XMLNS,
				"Signature"
		);
		if (nodeList.getLength() == 0) {
			throw new Exception("Cannot find Signature element.");
		}
		Boolean docValidity = true;
		// Iterating through signature elements.
		for (int i = 0; i < nodeList.getLength(); i++) {
			// Create a DOMValidateContext and specify a KeySelector
			// and document context.
			DOMValidateContext valContext = new DOMValidateContext(
					new X509KeySelector(),
					nodeList.item(i)
			);
			// Unmarshal the XMLSignature.
			XMLSignature signature = xmlSignFactory.unmarshalXMLSignature(valContext);
			// Getting infomation about the certificate that was used
			// for signing of the current signature element.
			KeyInfo kf = signature.getKeyInfo();
			System.out.println(
					"\tVerifying the signature element.\n" +
					"\t\tSubject:\n" +
					getX509SubjectName(kf) + "\n"
			);
			// Validating the XMLSignature
			boolean coreValidity = signature.validate(valContext);
			// Check core validation status.
			if (!coreValidity) {
				boolean signValue = signature.getSignatureValue().validate(valContext);
				// Check the validation status of each Reference.
				Iterator refI = signature.getSignedInfo().getReferences().iterator();
				for (int j = 0; refI.hasNext(); j++) {
					boolean refValid = ((Reference) refI.next()).validate(valContext);
					System.out.println(
							"\t\tReference #" + new Integer(j).toString() +
							" validation result: " + new Boolean(refValid).toString() + "\n"
					);
				}
				System.out.println(
						"\t\t" +
						"Signature Value validation result: " + new Boolean(signValue).toString() + "\n"
				);
				System.out.println("\tThe specificed element hasn't passed core validation.\n");
			} else {
				System.out.println("\tThe specified signature element has successfully passed validation.\n");
			}
			docValidity = (docValidity && coreValidity);
		}
		if (docValidity) {
			System.out.println("\n" + "THE SPECIFIED DOCUMENT HAS PASSED VALIDATION.");
		}
		return docValidity;
	}

	/**
	 * Objects wrapper for the XMLDSigEngine.verify(Document doc) method.
	 * 
	 * @param xml
	 *            The XML document specified as a string.
	 * @return  Returns the result of the verification as a Boolean instance.
	 */
	public Boolean verify(String xml) throws Exception {
		System.out.println(
				"\tDocument XML:\n" +
				xml + "\n"
		);
		Document doc = XMLDoc.buildDoc(xml);
		return verify(doc);
	}

	/**
	 * Extracts the X509 certificate from the KeyInfo instance specified.
	 * 
	 * @param keyInfo
	 *            KeyInfo instance.
	 */
	private Certificate getCertificate(KeyInfo keyInfo) throws Exception {
		for (Iterator ki = keyInfo.getContent().iterator(); ki.hasNext();) {
			XMLStructure info = (XMLStructure) ki.next();
	        if (!(info instanceof X509Data)) {
	        	continue;
	        }
	        X509Data x509Data = (X509Data) info;
	        for (Iterator xi = x509Data.getContent().iterator(); xi.hasNext();) {
	        	Object o = xi.next();
	        	if (o instanceof X509Certificate) {
	        		return (Certificate) o;
	        	}
	        }
		}
		throw new Exception("Cen't get private key from the KeyInfo instance");
	}

	/**
	 * Finds the Signature node in the DOM Document object made with the certificate
	 * of the private key entry specified.
	 * Throws an exception if the document doesn't contain such a signature element.
	 */
	private Node getSignNode(Document doc, KeyStore.PrivateKeyEntry privKey) throws Exception {
		Certificate cert = privKey.getCertificate();
		NodeList nl = doc.getElementsByTagNameNS(
				XMLSignature.XMLNS,
				"Signature"
		);
		for (int i = 0; i < nl.getLength(); i++) {
			Node signNode = nl.item(i);
			DOMStructure signDOMStruct = new DOMStructure(signNode);
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
			XMLSignature xmlSignature = fac.unmarshalXMLSignature(signDOMStruct);
			KeyInfo kf = xmlSignature.getKeyInfo();
			Certificate signCert = null;
			try {
				signCert = getCertificate(kf);
			} catch (Exception e) {
				// A signature without a certificate is not the customer's; the search goes on.
				continue;
			}
			if (cert.equals(signCert)) {
				System.out.println(
						"\tThe system has found the signature element corresponding to the customer's private key.\n" +
						"\t\tSubject:\n" +
						getX509SubjectName(kf)
				);
				return signNode;
			}
		}
		throw new Exception("The system has not found the signature element corresponding to the customer's private key.");
	}

	/**
	 * Removes the signature element corresponding to the private key of the customer specified.
	 * 
	 * @param doc
	 *            The XML document specified as a generic Document instance.
	 * @param cust
	 *            The actor whose signature element must be removed.
	 * @return  Returns the result as a generic Document instance.
	 */
	public Document remove(Document doc, Document cust) throws Exception {
		System.out.println("REMOVE SIGN METHOD CALL.\n");
		SignedXMLDoc xmlDoc = new SignedXMLDoc(doc);
		KeyHolder keyHolder = new KeyHolder(cust);
		KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry(keyHolder);
		System.out.println(
			"\tPrivate key entry obtained.\n" +
			"\t\tSubject:\n" +
			getSubject(privateKeyEntry) + "\n"
		);

		// Removing the signature element corresponding to the private key of the customer's certificate.
		Node signNode = getSignNode(doc, privateKeyEntry);
		signNode.getParentNode().removeChild(signNode);
		
		// Removing SignedDoc tag if needed.
		NodeList nl = doc.getElementsByTagNameNS(
				XMLSignature.XMLNS,
				"Signature"
		);
		if (nl.getLength() == 0) {
			System.out.println(
				"\tTrying to remove the SignedDoc tag and " +
				"SignedContent Id as the are no signature elements" +
				"in the docuement."
			);
			xmlDoc.removeSignedDocTags();
		}
		System.out.println(
				"\tThe system has successfully removed the signature element from the document.\n"
		);
		doc = xmlDoc.getDoc();

		// Outputs the document.
        String signedXML = XMLDoc.getXML(doc);
        System.out.println(
        		"\tResulting document:\n" +
        		signedXML
        );
        System.out.println(
        		"\n" +
        		"THE SIGNATURE ELEMENT HAS BEEN SUCCESSFULLY REMOVED.\n"
        );
        return doc;
	}

	/**
	 * Wrapper for the XMLDSigEngine.remove(Document doc, Document cust).
	 * 
	 * @param xml
	 *            The XML document specified as a string.
	 * @param customerXml
	 *            The actor whose signature element must be removed.
	 * @return  Returns the result as an XML string.
	 */
	public String remove(String xml, String customerXml) throws Exception {
		System.out.println(
				"\tDocument XML:\n" +
				xml + "\n"
		);
		Document doc = XMLDoc.buildDoc(xml);
		System.out.println(
				"\tCustomer XML:\n" +
				customerXml + "\n"
		);
		Document cust = XMLDoc.buildDoc(customerXml);
		doc = remove(doc, cust);
		return XMLDoc.getXML(doc);
	}
}
