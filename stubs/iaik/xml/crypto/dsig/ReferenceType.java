package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.enc.TransformsImpl;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.utils.URIException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Node;

/**
 * Stand-in for the IAIK XML Security Toolkit's base of reference elements: a URI, an optional
 * type and Id, and the transforms applied to the dereferenced data.
 */
public abstract class ReferenceType extends XmldsigDOMStructure implements
  URIReference {

  /** The URI or <code>null</code>. */
  protected URI uri_;

  /** The type or <code>null</code>. */
  protected String type_;

  /** The transforms or <code>null</code>. */
  protected TransformsImpl transforms_;

  /**
   * Creates the structure to be unmarshaled from the element.
   * 
   * @param node the element
   */
  protected ReferenceType(Node node) {
    super(node);
  }

  /**
   * Creates a reference.
   * 
   * @param uri the URI or <code>null</code>
   * @param type the type or <code>null</code>
   * @throws IllegalArgumentException if the URI is not a URI reference
   */
  protected ReferenceType(String uri, String type) {
    try {
      uri_ = uri != null ? new URI(uri) : null;
    } catch (URIException e) {
      throw new IllegalArgumentException("The URI '" + uri + "' is not RFC 2396 compliant. "
        + e.getMessage());
    }
    type_ = type;
  }

  public String getURI() {
    return uri_ != null ? uri_.toString() : null;
  }

  public String getType() {
    return type_;
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    if (transforms_ != null) {
      children.add(transforms_);
    }
    return children;
  }

  /**
   * Dereferences the URI with the context's URIDereferencer (else the toolkit's default one) and
   * applies the transforms in order.
   * 
   * @param context the context
   * @return the transformed data
   * @throws URIReferenceException if dereferencing fails
   * @throws TransformException if a transform fails
   */
  public Data dereference(XMLCryptoContext context)
    throws URIReferenceException, TransformException {
    URIDereferencer dereferencer = context.getURIDereferencer();
    if (dereferencer == null) {
      dereferencer = new URIDereferencerImpl();
    }
    Data data = dereferencer.dereference(this, context);
    List transforms = transforms_ != null ? transforms_.getTransforms() : new ArrayList();
    for (Iterator i = transforms.iterator(); i.hasNext();) {
      data = ((Transform) i.next()).transform(data, context);
    }
    return data;
  }
}
