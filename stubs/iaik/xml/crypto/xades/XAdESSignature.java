package iaik.xml.crypto.xades;

import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Stand-in for the IAIK XML Security Toolkit's XAdES signature, over an XML signature of Java's
 * own provider. Signing builds the XAdES structures that its ds:Objects hold (such as the
 * QualifyingProperties) in the document being signed, so that their IDs hold when Java's
 * signature digests them, and then signs.
 */
public class XAdESSignature implements XMLSignature {

  private final XMLSignatureFactory factory;

  private XMLSignature signature;

  /**
   * @param factory the DOM factory of Java's provider that made the signature
   * @param signature the signature, whose ds:Objects may hold XAdES structures
   */
  public XAdESSignature(XMLSignatureFactory factory, XMLSignature signature) {
    this.factory = factory;
    this.signature = signature;
  }

  public void sign(XMLSignContext signContext) throws MarshalException, XMLSignatureException {
    DOMSignContext context = (DOMSignContext) signContext;
    Node parent = context.getParent();
    Document doc = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
    List objects = new ArrayList();
    for (Iterator i = signature.getObjects().iterator(); i.hasNext();) {
      XMLObject object = (XMLObject) i.next();
      List content = new ArrayList();
      for (Iterator j = object.getContent().iterator(); j.hasNext();) {
        XMLStructure structure = (XMLStructure) j.next();
        content.add(structure instanceof XadesDOMStructure
          ? new DOMStructure(((XadesDOMStructure) structure).marshal(doc, context)) : structure);
      }
      objects.add(factory.newXMLObject(content, object.getId(), object.getMimeType(), object.getEncoding()));
    }
    signature = factory.newXMLSignature(signature.getSignedInfo(), signature.getKeyInfo(), objects,
      signature.getId(), signature.getSignatureValue().getId());
    signature.sign(context);
  }

  public boolean validate(XMLValidateContext validateContext) throws XMLSignatureException {
    return signature.validate(validateContext);
  }

  public KeyInfo getKeyInfo() {
    return signature.getKeyInfo();
  }

  public SignedInfo getSignedInfo() {
    return signature.getSignedInfo();
  }

  public List getObjects() {
    return signature.getObjects();
  }

  public String getId() {
    return signature.getId();
  }

  public SignatureValue getSignatureValue() {
    return signature.getSignatureValue();
  }

  public KeySelectorResult getKeySelectorResult() {
    return signature.getKeySelectorResult();
  }

  public boolean isFeatureSupported(String feature) {
    return signature.isFeatureSupported(feature);
  }
}
