package iaik.xml.crypto.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.NodeList;

/**
 * Stand-in for the IAIK XML Security Toolkit's node list helper: an iterator over a
 * <code>NodeList</code>.
 */
public class Nodes {

  /**
   * Returns an iterator over the nodes of the list.
   * 
   * @param nodeList the list
   * @return the iterator
   */
  public static Iterator iterator(final NodeList nodeList) {
    return new Iterator() {
      private int i_;

      public boolean hasNext() {
        return i_ < nodeList.getLength();
      }

      public Object next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return nodeList.item(i_++);
      }    };
  }
}
