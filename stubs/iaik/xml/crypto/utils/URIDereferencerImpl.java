package iaik.xml.crypto.utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stand-in for the IAIK XML Security Toolkit's default URI dereferencer, the one
 * <code>XSecProvider.getURIDereferencer()</code> returns. A same-document URI (<code>""</code>,
 * the whole document without comments, or <code>"#id"</code>, the element with that ID as the
 * context or the document knows it) gives the node set of that subtree, attributes included; any
 * other URI, resolved against the context's base URI, gives its octet stream.
 */
public class URIDereferencerImpl implements URIDereferencer {

  public Data dereference(URIReference uriReference, XMLCryptoContext context)
    throws URIReferenceException {
    String uri = uriReference.getURI() != null ? uriReference.getURI() : "";
    if (uri.length() == 0 || uri.charAt(0) == '#') {
      Node here = ((DOMURIReference) uriReference).getHere();
      Document doc = here.getNodeType() == Node.DOCUMENT_NODE ? (Document) here : here.getOwnerDocument();
      Node root = doc;
      if (uri.length() > 0) {
        String id = uri.substring(1);
        root = context instanceof DOMCryptoContext ? ((DOMCryptoContext) context).getElementById(id) : null;
        if (root == null) {
          root = doc.getElementById(id);
        }
        if (root == null) {
          throw new URIReferenceException("No element has the ID '" + id + "'.");
        }
      }
      final List nodes = new ArrayList();
      addSubtree(root, nodes, uri.length() > 0);
      return new NodeSetData() {
        public Iterator iterator() {
          return Collections.unmodifiableList(nodes).iterator();
        }
      };
    }
    try {
      String base = context != null ? context.getBaseURI() : null;
      URL url = base != null ? new java.net.URI(base).resolve(uri).toURL() : new URL(uri);
      return new OctetStreamData(url.openStream(), uri, null);
    } catch (Exception e) {
      throw new URIReferenceException("Cannot dereference '" + uri + "'. " + e.getMessage(), e);
    }
  }

  private static void addSubtree(Node node, List nodes, boolean withComments) {
    if (node.getNodeType() == Node.COMMENT_NODE && !withComments) {
      return;
    }
    nodes.add(node);
    NamedNodeMap attributes = node.getAttributes();
    for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
      nodes.add(attributes.item(i));
    }
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      addSubtree(child, nodes, withComments);
    }
  }
}
