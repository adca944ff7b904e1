/*
 * Picks the key that verifies an XML signature. It walks each X509Data entry of the KeyInfo and,
 * within it, each X509Certificate, and returns the first public key whose algorithm
 * fitsSignatureMethod accepts for the signature method's algorithm. An RSA key fits RSA-SHA1 or
 * RSA-SHA256, and a DSA key fits DSA-SHA1. The purpose and context arguments are not consulted. If
 * no certificate fits, a KeySelectorException is thrown.
 */
package md.deeplace.xsig.xmldsig;

import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Selects the public key of the X509Certificate held in the signature's KeyInfo/X509Data when
 * its algorithm fits the signature method.
 */
public class X509KeySelector extends KeySelector {

	public KeySelectorResult select(
			KeyInfo keyInfo,
			KeySelector.Purpose purpose,
			AlgorithmMethod method,
			XMLCryptoContext context
	) throws KeySelectorException {
		// Without a KeyInfo there is nothing to search, so this fails before the signature method
		// is read.
		if (keyInfo == null) {
			throw new KeySelectorException("The signature has no KeyInfo.");
		}
		// The cast assumes the caller passes a SignatureMethod; any other AlgorithmMethod ends in
		// a ClassCastException.
		String signAlgorithm = ((SignatureMethod) method).getAlgorithm();
		for (Iterator ki = keyInfo.getContent().iterator(); ki.hasNext();) {
			XMLStructure info = (XMLStructure) ki.next();
			// KeyInfo entries such as KeyName or KeyValue are skipped, so a key is only ever taken
			// from a certificate.
			if (!(info instanceof X509Data)) {
				continue;
			}
			for (Iterator xi = ((X509Data) info).getContent().iterator(); xi.hasNext();) {
				Object o = xi.next();
				if (!(o instanceof X509Certificate)) {
					continue;
				}
				final PublicKey key = ((X509Certificate) o).getPublicKey();
				// The first fitting certificate wins, in KeyInfo order. Under rsa-sha256, a DSA
				// certificate listed before an RSA one is passed over and the RSA key is returned.
				if (fitsSignatureMethod(signAlgorithm, key.getAlgorithm())) {
					return new KeySelectorResult() {
						public Key getKey() {
							return key;
						}
					};
				}
			}
		}
		// Also reached when the KeyInfo holds no certificates at all.
		throw new KeySelectorException("No certificate key fits the signature method " + signAlgorithm + ".");
	}

	/**
	 * The key algorithm is matched ignoring case, but the signature URI must match exactly.
	 */
	private static boolean fitsSignatureMethod(String signAlgorithm, String keyAlgorithm) {
		return ("RSA".equalsIgnoreCase(keyAlgorithm) && (SignatureMethod.RSA_SHA1.equals(signAlgorithm)
					|| "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256".equals(signAlgorithm)))
				|| ("DSA".equalsIgnoreCase(keyAlgorithm) && SignatureMethod.DSA_SHA1.equals(signAlgorithm));
	}
}
