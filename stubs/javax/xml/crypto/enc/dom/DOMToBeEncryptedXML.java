package javax.xml.crypto.enc.dom;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.enc.ToBeEncrypted;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the draft XML Encryption API's (JSR 106) <code>DOMToBeEncryptedXML</code>: DOM
 * nodes to be encrypted, the EncryptedData Type (<code>...xmlenc#Element</code> or
 * <code>...xmlenc#Content</code>) and the canonicalization applied before encryption, if any.
 */
public class DOMToBeEncryptedXML implements ToBeEncrypted {

  private final List nodes_;

  private final String type_;

  private final Transform c14n_;

  /**
   * Creates the plain text of an EncryptedData from DOM nodes.
   * 
   * @param nodes the nodes, copied so that later changes of the tree do not change the list
   * @param type the Type URI
   * @param canonicalizationMethod the canonicalization transform, or <code>null</code> to
   *          serialize the nodes as they are
   */
  public DOMToBeEncryptedXML(List nodes, String type,
    Transform canonicalizationMethod) {
    nodes_ = new ArrayList(nodes);
    type_ = type;
    c14n_ = canonicalizationMethod;
  }

  public NodeList getNodeList() {
    return new NodeList() {
      public Node item(int index) {
        return index >= 0 && index < nodes_.size() ? (Node) nodes_.get(index) : null;
      }

      public int getLength() {
        return nodes_.size();
      }
    };
  }

  public String getType() {
    return type_;
  }

  public Transform getCanonicalizationMethod() {
    return c14n_;
  }
}
