package iaik.xml.crypto.enc;

import iaik.xml.crypto.dsig.ReferenceType;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stand-in for the IAIK XML Security Toolkit's XML Encryption ReferenceType, the base of
 * DataReference: an element in the XML Encryption namespace with a <code>URI</code> attribute and
 * optional transforms.
 */
public abstract class ReferenceTypeImpl extends ReferenceType {

  /**
   * Creates the structure to be unmarshaled from the element.
   * 
   * @param node the element
   */
  protected ReferenceTypeImpl(Node node) {
    super(node);
  }

  /**
   * Creates a reference.
   * 
   * @param uri the URI
   * @param type the type or <code>null</code>
   * @param transforms the transforms or <code>null</code>
   */
  protected ReferenceTypeImpl(String uri, String type, List transforms) {
    super(uri, type);
    if (transforms != null && !transforms.isEmpty()) {
      transforms_ = new TransformsImpl(transforms);
    }
  }

  public String getNamespace() {
    return XENC;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes,
    DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    Attr uri = (Attr) attributes.getNamedItemNS(null, "URI");
    if (uri != null) {
      try {
        uri_ = new URI(uri.getValue());
      } catch (URIException e) {
        throw new MarshalException("The URI '" + uri.getValue() + "' is not RFC 2396 compliant. "
          + e.getMessage());
      }
    }
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element)
    throws MarshalException {
    super.marshalAttributes(context, element);
    if (uri_ != null) {
      element.setAttributeNS(null, "URI", uri_.toString());
    }
  }
}
