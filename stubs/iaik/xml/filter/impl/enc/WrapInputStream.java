package iaik.xml.filter.impl.enc;

import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Stand-in for the IAIK XML Security Toolkit's stream that wraps decrypted XML content (UTF-8) in
 * a <code>&lt;wrap&gt;</code> element declaring the namespaces in scope at a parent node, so that
 * content of several nodes parses as one document and its prefixes resolve as they did at that
 * parent.
 */
public class WrapInputStream extends SequenceInputStream {

  /**
   * Wraps the content.
   * 
   * @param content the decrypted content
   * @param parent the node whose namespace context the content had
   */
  public WrapInputStream(InputStream content, Node parent) {
    super(new ByteArrayInputStream(startTag(parent)), new SequenceInputStream(content,
      new ByteArrayInputStream("</wrap>".getBytes(StandardCharsets.UTF_8))));
  }

  private static byte[] startTag(Node parent) {
    StringBuffer tag = new StringBuffer("<wrap");
    for (Iterator i = DOMUtils.getNamespaceContext(parent).entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      String prefix = (String) e.getKey();
      if (!"xml".equals(prefix)) {
        String uri = ((String) e.getValue()).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
        tag.append(prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix).append("=\"").append(uri).append('"');
      }
    }
    return tag.append('>').toString().getBytes(StandardCharsets.UTF_8);
  }
}
