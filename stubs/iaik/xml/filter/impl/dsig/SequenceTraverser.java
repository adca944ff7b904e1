package iaik.xml.filter.impl.dsig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stand-in for the IAIK XML Security Toolkit's traverser of a node sequence: iterates the given
 * nodes in order, each with its attributes and, if asked, its descendants (comments only if
 * asked), as an XPath node set of the sequence.
 */
public class SequenceTraverser implements Iterator {

  private final List nodes_ = new ArrayList();

  private int next_;

  /**
   * Creates the traverser.
   * 
   * @param nodes the nodes of the sequence
   * @param descendants whether each node's descendants are included
   * @param comments whether comment nodes are included
   */
  public SequenceTraverser(Iterator nodes, boolean descendants, boolean comments) {
    while (nodes.hasNext()) {
      add((Node) nodes.next(), descendants, comments);
    }
  }

  private void add(Node node, boolean descendants, boolean comments) {
    if (node.getNodeType() == Node.COMMENT_NODE && !comments) {
      return;
    }
    nodes_.add(node);
    NamedNodeMap attributes = node.getAttributes();
    for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
      nodes_.add(attributes.item(i));
    }
    for (Node n = descendants ? node.getFirstChild() : null; n != null; n = n.getNextSibling()) {
      add(n, true, comments);
    }
  }

  public boolean hasNext() {
    return next_ < nodes_.size();
  }

  public Object next() {
    if (!hasNext()) {
      throw new java.util.NoSuchElementException();
    }
    return nodes_.get(next_++);
  }}
