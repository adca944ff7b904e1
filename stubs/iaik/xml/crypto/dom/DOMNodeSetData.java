package iaik.xml.crypto.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.NodeSetData;

/**
 * Stand-in for the IAIK XML Security Toolkit's DOM node-set <code>Data</code>: the nodes an
 * iterator gives, kept in order, as the input of a transform.
 */
public class DOMNodeSetData implements NodeSetData {

  private final List nodes_ = new ArrayList();

  /**
   * Creates the node set of the nodes the iterator gives.
   * 
   * @param nodes an iterator over DOM nodes
   */
  public DOMNodeSetData(Iterator nodes) {
    while (nodes.hasNext()) {
      nodes_.add(nodes.next());
    }
  }

  public Iterator iterator() {
    return Collections.unmodifiableList(nodes_).iterator();
  }
}
