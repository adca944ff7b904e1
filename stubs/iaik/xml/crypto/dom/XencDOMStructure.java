package iaik.xml.crypto.dom;

import org.w3c.dom.Node;

/**
 * Stand-in for the IAIK XML Security Toolkit's base of the XML Encryption DOM structures: their
 * elements are in the XML Encryption namespace, with the prefix the context maps it to
 * (<code>xenc</code> by default).
 */
public abstract class XencDOMStructure extends DOMStructure {

  protected XencDOMStructure() {
  }

  protected XencDOMStructure(Node node) {
    super(node);
  }

  public String getNamespace() {
    return XENC;
  }
}
