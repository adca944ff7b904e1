package iaik.xml.crypto.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

/**
 * Stand-in for the IAIK XML Security Toolkit's DOM helpers: the owner document of a node, the
 * namespace declarations in scope, copying them onto the children of an element (so that an
 * excerpt canonicalizes on its own) and taking them away again, and parsing with JAXP.
 */
public class DOMUtils {

  private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

  /**
   * Returns the node itself if it is a document, otherwise its owner document.
   * 
   * @param node the node
   * @return the document
   */
  public static Document getOwnerDocument(Node node) {
    return node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
  }

  /**
   * Returns the namespace declarations in scope at the node, prefix (<code>""</code> for the
   * default namespace) to URI: those declared by the node and its ancestors, the nearest winning,
   * and the namespaces of the elements themselves where not declared.
   * 
   * @param node the node
   * @return the map of prefix to namespace URI
   */
  public static Map getNamespaceContext(Node node) {
    Map ns = new LinkedHashMap();
    for (Node n = node; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
      NamedNodeMap attributes = n.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
        Node a = attributes.item(i);
        if (XMLNS.equals(a.getNamespaceURI())) {
          String prefix = "xmlns".equals(a.getNodeName()) ? "" : a.getLocalName();
          if (!ns.containsKey(prefix)) {
            ns.put(prefix, a.getNodeValue());
          }
        }
      }
      String prefix = n.getPrefix() != null ? n.getPrefix() : "";
      if (n.getNamespaceURI() != null && !ns.containsKey(prefix)) {
        ns.put(prefix, n.getNamespaceURI());
      }
    }
    return ns;
  }

  /**
   * Declares the namespaces in scope at the element on each of its child elements that does not
   * declare that prefix itself.
   * 
   * @param element the element
   * @return the added declarations, for <code>withdrawDistributedNSDeclarations</code>
   */
  public static List distributeNSDeclarations(Element element) {
    Map ns = getNamespaceContext(element);
    List added = new ArrayList();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      for (Iterator i = ns.entrySet().iterator(); i.hasNext();) {
        Map.Entry e = (Map.Entry) i.next();
        String prefix = (String) e.getKey();
        String qName = prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix;
        if (!((Element) n).hasAttributeNS(XMLNS, prefix.length() == 0 ? "xmlns" : prefix)) {
          ((Element) n).setAttributeNS(XMLNS, qName, (String) e.getValue());
          added.add(((Element) n).getAttributeNodeNS(XMLNS, prefix.length() == 0 ? "xmlns" : prefix));
        }
      }
    }
    return added;
  }

  /**
   * Removes the declarations <code>distributeNSDeclarations</code> added.
   * 
   * @param element the element given to <code>distributeNSDeclarations</code>
   * @param declarations the list it returned
   */
  public static void withdrawDistributedNSDeclarations(Element element,
    List declarations) {
    for (Iterator i = declarations.iterator(); i.hasNext();) {
      org.w3c.dom.Attr a = (org.w3c.dom.Attr) i.next();
      a.getOwnerElement().removeAttributeNode(a);
    }
  }

  /**
   * Parses a document with JAXP.
   * 
   * @param in the XML
   * @param namespaceAware whether the parser is namespace aware
   * @param expandEntityReferences whether entity references are expanded
   * @param validating whether the parser validates
   * @param entityResolver the entity resolver or <code>null</code>
   * @return the document
   * @throws SAXException if the XML is not well-formed (or not valid)
   * @throws IOException if reading fails
   * @throws ParserConfigurationException if no such parser is available
   */
  public static Document parse(InputStream in, Boolean namespaceAware,
    Boolean expandEntityReferences, Boolean validating,
    EntityResolver entityResolver) throws SAXException, IOException,
    ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(namespaceAware.booleanValue());
    factory.setExpandEntityReferences(expandEntityReferences.booleanValue());
    factory.setValidating(validating.booleanValue());
    DocumentBuilder builder = factory.newDocumentBuilder();
    if (entityResolver != null) {
      builder.setEntityResolver(entityResolver);
    }
    return builder.parse(in);
  }
}
