package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Stand-in for the IAIK XML Security Toolkit's xenc:ReferenceList of an EncryptedKey: its
 * DataReferences.
 */
public class ReferenceListImpl extends XencDOMStructure {

  private final List references_ = new ArrayList();

  /**
   * Creates the ReferenceList.
   * 
   * @param references a list of <code>DataReferenceImpl</code>
   */
  public ReferenceListImpl(List references) {
    references_.addAll(references);
  }

  /**
   * Unmarshals a ReferenceList element.
   * 
   * @param context the context
   * @param node the element
   * @throws MarshalException if a DataReference is wrong
   */
  public ReferenceListImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "ReferenceList";
  }

  /**
   * Returns the DataReferences.
   * 
   * @return a list of <code>DataReference</code>
   */
  public List getReferences() {
    return Collections.unmodifiableList(references_);
  }

  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    if (childStructure instanceof DataReferenceImpl) {
      references_.add(childStructure);
    }
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    children.addAll(references_);
    return children;
  }
}
