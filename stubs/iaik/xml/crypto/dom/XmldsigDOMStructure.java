package iaik.xml.crypto.dom;

import org.w3c.dom.Node;

/**
 * Stand-in for the IAIK XML Security Toolkit's base of the XML Signature DOM structures: their
 * elements are in the XML Signature namespace.
 */
public abstract class XmldsigDOMStructure extends DOMStructure {

  protected XmldsigDOMStructure() {
  }

  protected XmldsigDOMStructure(Node node) {
    super(node);
  }

  public String getNamespace() {
    return DSIG;
  }
}
