package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.XencDOMStructure;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the IAIK XML Security Toolkit's xenc:Transforms: a list of ds:Transform elements.
 * Each is marshaled with its Algorithm (and the parameters of a <code>TransformService</code>)
 * and unmarshaled as the <code>DOM</code> TransformService of its algorithm.
 */
public class TransformsImpl extends XencDOMStructure {

  private final List transforms_ = new ArrayList();

  /**
   * Creates the Transforms.
   * 
   * @param transforms a list of <code>Transform</code>
   */
  public TransformsImpl(List transforms) {
    transforms_.addAll(transforms);
  }

  /**
   * Unmarshals a Transforms element.
   * 
   * @param context the context
   * @param node the element
   * @throws MarshalException if a transform is unknown or its parameters are wrong
   */
  public TransformsImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "Transforms";
  }

  /**
   * Returns the transforms in order.
   * 
   * @return a list of <code>Transform</code>
   */
  public List getTransforms() {
    return Collections.unmodifiableList(transforms_);
  }

  protected void unmarshalElement(DOMCryptoContext context, Element element)
    throws MarshalException {
    super.unmarshalElement(context, element);
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (DSIG.equals(n.getNamespaceURI()) && "Transform".equals(n.getLocalName())) {
        String algorithm = ((Element) n).getAttributeNS(null, "Algorithm");
        try {
          TransformService transform = TransformService.getInstance(algorithm, "DOM");
          transform.init(new javax.xml.crypto.dom.DOMStructure(n), context);
          transforms_.add(transform);
        } catch (NoSuchAlgorithmException e) {
          throw new MarshalException("Transform '" + algorithm + "' is not supported.", e);
        } catch (InvalidAlgorithmParameterException e) {
          throw new MarshalException("Wrong parameters of transform '" + algorithm + "'.", e);
        }
      }
    }
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling)
    throws MarshalException {
    Element element = super.marshalElement(context, parent, nextSibling);
    for (Iterator i = transforms_.iterator(); i.hasNext();) {
      Transform transform = (Transform) i.next();
      Element t = createElement(context, element, null, DSIG, "Transform");
      t.setAttributeNS(null, "Algorithm", transform.getAlgorithm());
      if (transform instanceof TransformService) {
        ((TransformService) transform).marshalParams(new javax.xml.crypto.dom.DOMStructure(t),
          context);
      }
    }
    return element;
  }
}
