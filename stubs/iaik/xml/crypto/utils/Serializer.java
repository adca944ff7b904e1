package iaik.xml.crypto.utils;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Stand-in for the IAIK XML Security Toolkit's serializer: writes DOM nodes one after another as
 * UTF-8 XML without an XML declaration, declaring the namespaces they use (DOM Level 3 LS).
 */
public class Serializer {

  private final NodeList nodes_;

  private final OutputStream out_;

  /**
   * Creates a serializer of the nodes to the stream.
   * 
   * @param nodes the nodes
   * @param out the stream, left open
   */
  public Serializer(NodeList nodes, OutputStream out) {
    nodes_ = nodes;
    out_ = out;
  }

  /**
   * Writes the nodes.
   * 
   * @throws IOException if writing fails
   */
  public void serialize() throws IOException {
    for (int i = 0; i < nodes_.getLength(); i++) {
      Node node = nodes_.item(i);
      DOMImplementationLS ls = (DOMImplementationLS) DOMUtils.getOwnerDocument(node).getImplementation();
      LSSerializer serializer = ls.createLSSerializer();
      serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
      LSOutput output = ls.createLSOutput();
      output.setEncoding("UTF-8");
      output.setByteStream(out_);
      if (!serializer.write(node, output)) {
        throw new IOException("Failed to serialize node '" + node + "'.");
      }
    }
    out_.flush();
  }
}
