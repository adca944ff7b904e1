package iaik.xml.crypto.dom;

import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.enc.CarriedKeyNameImpl;
import iaik.xml.crypto.enc.CipherDataImpl;
import iaik.xml.crypto.enc.CipherReferenceImpl;
import iaik.xml.crypto.enc.CipherValueImpl;
import iaik.xml.crypto.enc.DataReferenceImpl;
import iaik.xml.crypto.enc.EncryptionMethodImpl;
import iaik.xml.crypto.enc.ReferenceListImpl;
import iaik.xml.crypto.enc.TransformsImpl;
import iaik.xml.crypto.utils.DOMUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stand-in for the IAIK XML Security Toolkit's base of its DOM structures. A structure is either
 * built from its parts and marshaled into a DOM tree (<code>marshal</code>: the element, then its
 * attributes, then its child structures in order), or read from its element
 * (<code>unmarshal</code>: the attributes, then one child structure for each child element of the
 * XML Encryption or ds:KeyInfo kind, handed to <code>putChildStructure</code>). The
 * <code>Id</code> attribute is read and written here and registered as an ID with the context.
 */
public abstract class DOMStructure {

  /** The XML Encryption namespace. */
  public static final String XENC = "http://www.w3.org/2001/04/xmlenc#";

  /** The XML Signature namespace. */
  public static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

  /** 0 while the structure has no element; 1 once it is marshaled or unmarshaled. */
  protected int state_;

  /** The value of the Id attribute or <code>null</code>. */
  protected String id_;

  private Node node_;

  protected DOMStructure() {
  }

  /**
   * Creates a structure to be unmarshaled from the given element.
   * 
   * @param node the element
   */
  protected DOMStructure(Node node) {
    node_ = node;
  }

  /**
   * Returns the local name of this structure's element.
   * 
   * @return the local name
   */
  public abstract String getLocalName();

  /**
   * Returns the namespace of this structure's element.
   * 
   * @return the namespace URI
   */
  public abstract String getNamespace();

  public Node getNode() {
    return node_;
  }

  public void setNode(Node node) throws MarshalException {
    node_ = node;
  }

  /**
   * Reads this structure from its element.
   * 
   * @param context the context
   * @throws MarshalException if the node is not the expected element or its content is wrong
   */
  public void unmarshal(DOMCryptoContext context) throws MarshalException {
    if (!(node_ instanceof Element) || !getLocalName().equals(node_.getLocalName())
      || !getNamespace().equals(node_.getNamespaceURI())) {
      throw new MarshalException("Expected element '" + getLocalName() + "' of namespace '"
        + getNamespace() + "', found '" + node_ + "'.");
    }
    unmarshalElement(context, (Element) node_);
    state_ = 1;
  }

  /**
   * Reads the attributes and child structures of the element.
   * 
   * @param context the context
   * @param element the element
   * @throws MarshalException if a child fails to unmarshal
   */
  protected void unmarshalElement(DOMCryptoContext context, Element element)
    throws MarshalException {
    unmarshalAttributes(element.getAttributes(), context);
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        DOMStructure child = createChildStructure(context, (Element) n);
        if (child != null) {
          putChildStructure(child);
        }
      }
    }
  }

  /**
   * Creates the structure of a child element by its name, or <code>null</code> for elements this
   * toolkit part does not model.
   */
  private static DOMStructure createChildStructure(DOMCryptoContext context,
    Element e) throws MarshalException {
    String name = e.getLocalName();
    if (DSIG.equals(e.getNamespaceURI())) {
      return "KeyInfo".equals(name) ? new KeyInfoImpl(context, e) : null;
    }
    if (!XENC.equals(e.getNamespaceURI())) {
      return null;
    }
    if ("EncryptionMethod".equals(name)) {
      return new EncryptionMethodImpl(context, e);
    } else if ("CipherData".equals(name)) {
      return new CipherDataImpl(context, e);
    } else if ("CipherValue".equals(name)) {
      return new CipherValueImpl(context, e);
    } else if ("CipherReference".equals(name)) {
      return new CipherReferenceImpl(context, e);
    } else if ("Transforms".equals(name)) {
      return new TransformsImpl(context, e);
    } else if ("ReferenceList".equals(name)) {
      return new ReferenceListImpl(context, e);
    } else if ("DataReference".equals(name)) {
      return new DataReferenceImpl(context, e);
    } else if ("CarriedKeyName".equals(name)) {
      return new CarriedKeyNameImpl(context, e);
    }
    return null;
  }

  /**
   * Reads the Id attribute and registers it as an ID.
   * 
   * @param attributes the attributes of the element
   * @param context the context
   * @throws MarshalException not thrown here; subclasses may
   */
  protected void unmarshalAttributes(NamedNodeMap attributes,
    DOMCryptoContext context) throws MarshalException {
    Attr id = (Attr) attributes.getNamedItemNS(null, "Id");
    if (id != null) {
      id_ = id.getValue();
      id.getOwnerElement().setIdAttributeNode(id, true);
      context.setIdAttributeNS(id.getOwnerElement(), null, "Id");
    }
  }

  /**
   * Takes a child structure read by <code>unmarshal</code>. Subclasses keep the ones they know.
   * 
   * @param childStructure the child
   * @throws MarshalException not thrown here; subclasses may
   */
  protected void putChildStructure(DOMStructure childStructure)
    throws MarshalException {
  }

  /**
   * Returns a new list of the child structures to marshal, in document order. Subclasses add
   * theirs to the list of their superclass.
   * 
   * @return the child structures
   */
  protected List getChildStructures() {
    return new ArrayList();
  }

  /**
   * Marshals this structure as a child of <code>parent</code> before <code>nextSibling</code>.
   * 
   * @param context the context, giving the namespace prefixes
   * @param parent the parent node
   * @param nextSibling the next sibling or <code>null</code> to append
   * @throws MarshalException if marshaling fails
   */
  public void marshal(DOMCryptoContext context, Node parent, Node nextSibling)
    throws MarshalException {
    node_ = marshalElement(context, parent, nextSibling);
    state_ = 1;
  }

  /**
   * Creates the element, its attributes and its children.
   * 
   * @param context the context
   * @param parent the parent node
   * @param nextSibling the next sibling or <code>null</code>
   * @return the element
   * @throws MarshalException if marshaling fails
   */
  protected Element marshalElement(DOMCryptoContext context, Node parent,
    Node nextSibling) throws MarshalException {
    Element element = createElement(context, parent, nextSibling, getNamespace(), getLocalName());
    marshalAttributes(context, element);
    for (Iterator i = getChildStructures().iterator(); i.hasNext();) {
      ((DOMStructure) i.next()).marshal(context, element, null);
    }
    return element;
  }

  /**
   * Creates an element in the given namespace, with the context's prefix for it (default
   * <code>xenc</code> or <code>ds</code>), declares the prefix unless the parent has it in scope,
   * and inserts the element.
   * 
   * @param context the context
   * @param parent the parent node
   * @param nextSibling the next sibling or <code>null</code>
   * @param namespace the namespace URI
   * @param localName the local name
   * @return the inserted element
   */
  protected static Element createElement(DOMCryptoContext context, Node parent,
    Node nextSibling, String namespace, String localName) {
    String prefix = context.getNamespacePrefix(namespace, XENC.equals(namespace) ? "xenc" : "ds");
    boolean noPrefix = prefix == null || prefix.length() == 0;
    Element element = DOMUtils.getOwnerDocument(parent).createElementNS(namespace,
      noPrefix ? localName : prefix + ":" + localName);
    if (!namespace.equals(parent.lookupNamespaceURI(noPrefix ? null : prefix))) {
      element.setAttributeNS("http://www.w3.org/2000/xmlns/", noPrefix ? "xmlns" : "xmlns:"
        + prefix, namespace);
    }
    parent.insertBefore(element, nextSibling);
    return element;
  }

  /**
   * Writes the Id attribute and registers it as an ID.
   * 
   * @param context the context
   * @param element the element
   * @throws MarshalException not thrown here; subclasses may
   */
  protected void marshalAttributes(DOMCryptoContext context, Element element)
    throws MarshalException {
    if (id_ != null) {
      element.setAttributeNS(null, "Id", id_);
      element.setIdAttributeNS(null, "Id", true);
      context.setIdAttributeNS(element, null, "Id");
    }
  }

  /**
   * Returns the Base64 decoded text of the element.
   * 
   * @param element the element
   * @return the octets
   * @throws MarshalException if the text is not Base64
   */
  protected byte[] getBytesFromElement(Element element) throws MarshalException {
    try {
      return Base64.getMimeDecoder().decode(element.getTextContent());
    } catch (IllegalArgumentException e) {
      throw new MarshalException("Element '" + element.getLocalName()
        + "' does not hold Base64 text. " + e.getMessage());
    }
  }

  /**
   * Appends the octets to the element as Base64 text in lines of 76 characters.
   * 
   * @param element the element
   * @param bytes the octets
   * @param context the context
   */
  protected void addBytesToElement(Element element, byte[] bytes,
    DOMCryptoContext context) {
    element.appendChild(element.getOwnerDocument().createTextNode(
      Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(bytes)));
  }
}
