/*
 * Tests XSecProvider. addAsProvider must register XSECT and IAIK in the JCA list and print where
 * each landed. A delegation provider entry must hold until it is set to null. The provider's URI
 * dereferencer must turn a same-document "#id" reference into the node set of that element's
 * subtree.
 */
package iaik.xml.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XSecProviderTest {

  /**
   * Gives a 1-based position, as printed on registration. A provider that is not installed gives
   * indexOf(null) = -1, so 0.
   */
  private static int position(String name) {
    return Arrays.asList(Security.getProviders()).indexOf(Security.getProvider(name)) + 1;
  }

  @Test
  public void addAsProviderRegistersXsectAndIaik() {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // System.out is swapped for a buffer so the registration messages can be read.
    System.setOut(new PrintStream(printed, true));
    try {
      XSecProvider.addAsProvider(true);
      assertTrue(Security.getProvider("XSECT") instanceof XSecProvider);
      assertEquals("iaik.xml.crypto.alg.cipher.ARCFourProxyCipher",
          Security.getProvider("XSECT").getProperty("Cipher.ARCFourProxy"));
      assertTrue(printed.toString().contains("Provider XSECT registered at position " + position("XSECT")));
      assertTrue(printed.toString().contains("Provider IAIK registered at position " + position("IAIK")));
    } finally {
      // Restores the console and removes both providers, so later tests see the provider list as
      // it was.
      System.setOut(out);
      Security.removeProvider("XSECT");
      Security.removeProvider("IAIK");
    }
  }

  @Test
  public void delegationProviderIsKeptUntilSetToNull() {
    // Delegation entries are keyed by service name, here a signature algorithm.
    XSecProvider.setDelegationProvider("Signature.SHA1withRSA", "SunRsaSign");
    assertEquals("SunRsaSign", XSecProvider.getDelegationProvider("Signature.SHA1withRSA"));
    XSecProvider.setDelegationProvider("Signature.SHA1withRSA", null);
    assertNull(XSecProvider.getDelegationProvider("Signature.SHA1withRSA"));
  }

  @Test
  public void uriDereferencerGivesTheSubtreeOfAnId() throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    final Document doc = factory.newDocumentBuilder().parse(
        new InputSource(new StringReader("<a><b Id=\"x\">text</b><c/></a>")));
    Element b = (Element) doc.getDocumentElement().getFirstChild();
    // The parser has no DTD to mark Id as an ID, so it is declared here; without it "#x" could not
    // be resolved to b.
    b.setIdAttribute("Id", true);
    DOMURIReference reference = new DOMURIReference() {
      public Node getHere() {
        return doc.getDocumentElement();
      }

      public String getURI() {
        return "#x";
      }

      public String getType() {
        return null;
      }
    };
    // A same-document fragment URI yields NodeSetData rather than octets.
    NodeSetData data = (NodeSetData) new XSecProvider().getURIDereferencer()
        .dereference(reference, new DOMCryptoContext() {});
    List nodes = new ArrayList();
    for (Iterator i = data.iterator(); i.hasNext();) {
      nodes.add(i.next());
    }
    // The set starts with the element itself and includes its text child, but not its following
    // sibling c.
    assertSame(b, nodes.get(0));
    assertTrue(nodes.contains(b.getFirstChild()));
    assertFalse(nodes.contains(b.getNextSibling()));
  }
}
