package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stand-in for the IAIK XML Security Toolkit's base of algorithm elements: an element with an
 * <code>Algorithm</code> attribute and no parameters.
 */
public abstract class AlgorithmMethodImpl extends XmldsigDOMStructure implements
  AlgorithmMethod {

  /** The algorithm URI. */
  protected String algorithm_;

  /**
   * Creates the structure of an algorithm.
   * 
   * @param algorithm the algorithm URI
   */
  protected AlgorithmMethodImpl(String algorithm) {
    if (algorithm == null) {
      throw new NullPointerException("Argument 'algorithm' must not be null.");
    }
    algorithm_ = algorithm;
  }

  /**
   * Creates the structure to be unmarshaled from the element.
   * 
   * @param node the element
   */
  protected AlgorithmMethodImpl(Node node) {
    super(node);
  }

  public String getAlgorithm() {
    return algorithm_;
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return null;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes,
    DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    Attr algorithm = (Attr) attributes.getNamedItemNS(null, "Algorithm");
    if (algorithm == null) {
      throw new MarshalException("Element '" + getLocalName() + "' has no Algorithm attribute.");
    }
    algorithm_ = algorithm.getValue();
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element)
    throws MarshalException {
    super.marshalAttributes(context, element);
    element.setAttributeNS(null, "Algorithm", algorithm_);
  }
}
