package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.ReferenceType;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.enc.CipherReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This is a DOM-based implementation of the <code>CipherReference</code>
 * interface for XML Encryption.
 */
public class CipherReferenceImpl extends ReferenceType implements
  DOMURIReference, CipherReference {

  /**
   * Unmarshals the given attributes into this CipherReference
   * 
   * @param attributes the attributes of the DOM-element
   * @param context the context
   * @throws MarshalException if a failure occurs during unmarshaling of the
   *           element's attributes
   */
  protected void unmarshalAttributes(NamedNodeMap attributes,
    DOMCryptoContext context) throws MarshalException {

    // perform default unmarshaling
    super.unmarshalAttributes(attributes, context);

    // unmarshal URI attribute
    Attr uriAttr = (Attr) attributes.getNamedItemNS(null, "URI");
    // The URI attribute is optional at this level; the DOM constructor rejects a missing URI after
    // unmarshaling.
    if (uriAttr != null) {
      String valueStr = uriAttr.getValue();
      try {
        // A value that does not parse fails unmarshaling, and the parser's message is kept in the
        // exception.
        uri_ = new URI(valueStr);
      } catch (URIException ex) {
        throw new MarshalException("The URI '" + valueStr
          + "' is not RFC 2396 compliant. " + ex.getMessage());
      }
    }
  }

  /**
   * Puts the given child structure into this CipherReference.
   * 
   * @param xmlStructure the DOM-structure
   * @throws MarshalException if a failure occurs
   */
  protected void putChildStructure(DOMStructure xmlStructure)
    throws MarshalException {

    super.putChildStructure(xmlStructure);

    // unmarshal Transforms element
    if (xmlStructure instanceof TransformsImpl) {
      // Only a Transforms child is kept here; getTransforms reads it.
      transforms_ = (TransformsImpl) xmlStructure;
    }
  }

  /**
   * Marshals the attributes of this CipherReference into the specified
   * DOM-element.
   * 
   * @param context the <code>DOMCryptoContext</code>
   * @param element the DOM-element
   * @throws MarshalException if a failure occurs during marshaling
   */
  protected void marshalAttributes(DOMCryptoContext context, Element element)
    throws MarshalException {

    // perform default marshaling
    super.marshalAttributes(context, element);

    Document ownerDoc = DOMUtils.getOwnerDocument(element);

    // marshal URI attribute
    if (uri_ != null) {
      Attr attr = ownerDoc.createAttributeNS("", "URI");
      attr.setValue(uri_.toString());
      // The URI attribute is written only when a URI is set; otherwise the element has no URI
      // attribute.
      element.setAttributeNodeNS(attr);
    }
  }

  /**
   * Returns the value of the <code>URI</code> attribute.
   * 
   * @return the URI
   */
  public String getURI() {
    // This requires uri_ to be set. The DOM constructor guarantees it; the four-argument
    // constructor does not check.
    return uri_.toString();
  }

  /**
   * Returns the value of the <code>Type</code> attribute.
   * 
   * @return the type
   */
  public String getType() {
    return type_;
  }

  /**
   * Returns a list of the <code>Transform</code>s this CipherReference
   * applies to the cipher data it points to.
   * 
   * @return a list of <code>Transform</code> objects
   */
  public List getTransforms() {
    // When there is no Transforms child this returns an empty list rather than null, so callers
    // can iterate without a check.
    return (transforms_ != null) ? transforms_.getTransforms() : Collections.EMPTY_LIST;
  }

  /**
   * Returns the string containing the namespace URI of the qualified name of
   * the XML structure representing this cipher reference.
   * 
   * @return the local namespace
   */
  public String getNamespace() {
    return "http://www.w3.org/2001/04/xmlenc#";
  }

  /**
   * Returns the string containing the local name of the qualified name of the
   * XML structure representing this cipher reference, i.e.
   * <code>CipherReference</code>.
   * 
   * @return the local name
   */
  public String getLocalName() {
    return "CipherReference";
  }

  /**
   * Returns the DOM-node that marks the context of an <code>enveloped</code>
   * XML encryption.
   * 
   * @return the DOM-node
   */
  public Node getHere() {
    // This reference's own DOM node is the context for enveloped processing.
    return getNode();
  }

  /**
   * Instantiates a <code>CipherReference</code> from the given DOM-node using
   * the specified <code>DOMCryptoContext</code> containing additional
   * initialization and unmarshaling parameters.
   * 
   * @param context the <code>DOMCryptoContext</code>
   * @param node the DOM-node
   * @throws MarshalException if a failure occurs during unmarshaling
   */
  public CipherReferenceImpl(DOMCryptoContext context, Node node)
    throws MarshalException {

    super(node);

    // The check comes before unmarshal, which needs the context.
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }

    unmarshal(context);

    // check if this structure is well-formed
    if (uri_ == null) {
      throw new MarshalException("The content of element '" + node
        + "' is not complete.");
    }
  }

  /**
   * Instantiates a new <code>CipherReference</code> using the given
   * <code>URI</code> ( RFC 2396), a list of transformations to be applied to
   * the data the URI dereferences, and optionally a <code>Type</code>
   * attribute containing information about the type of dereferenced data and/or
   * an <code>Id</code> attribute for marking this object as a target for
   * other references.
   * 
   * @param uri the URI
   * @param transforms the list of transformations
   * @param type the type of dereferenced cipher data or <code>null</code>
   * @param id the Id
   */
  public CipherReferenceImpl(String uri, List transforms, String type, String id) {
    super(uri, type);

    // A null or empty list creates no Transforms element. getTransforms returns an empty list in
    // both cases.
    if ((transforms != null) && !transforms.isEmpty()) {
      transforms_ = new TransformsImpl(transforms);
    }
    // Id may be null; no Id attribute is then expected.
    id_ = id;
  }

  /**
   * Instantiates a new <code>CipherReference</code> using the given
   * <code>URI</code> ( RFC 2396) and a list of transformations to be applied
   * to the data the URI dereferences.
   * 
   * @param uri the URI
   * @param transforms the list of transformations
   */
  public CipherReferenceImpl(String uri, List transforms) {
    this(uri, transforms, null, null);
    // This check runs only after the delegated constructor has already accepted the null URI,
    // since this(...) must come first.
    if (uri == null) {
      throw new NullPointerException("The argument 'uri' must not be null.");
    }
  }
}
