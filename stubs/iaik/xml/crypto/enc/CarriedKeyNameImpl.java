package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.XencDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the IAIK XML Security Toolkit's xenc:CarriedKeyName of an EncryptedKey: the name
 * of the key it carries, as text.
 */
public class CarriedKeyNameImpl extends XencDOMStructure {

  private String name_;

  /**
   * Creates the CarriedKeyName.
   * 
   * @param name the key name
   */
  public CarriedKeyNameImpl(String name) {
    name_ = name;
  }

  /**
   * Unmarshals a CarriedKeyName element.
   * 
   * @param context the context
   * @param node the element
   * @throws MarshalException if the node is no CarriedKeyName
   */
  public CarriedKeyNameImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "CarriedKeyName";
  }

  public String getName() {
    return name_;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element element)
    throws MarshalException {
    super.unmarshalElement(context, element);
    name_ = element.getTextContent();
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling)
    throws MarshalException {
    Element element = super.marshalElement(context, parent, nextSibling);
    element.appendChild(element.getOwnerDocument().createTextNode(name_));
    return element;
  }
}
