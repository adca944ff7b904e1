package iaik.xml.crypto.enc;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.DataReference;

import org.w3c.dom.Node;

/**
 * This is a DOM-based implementation of the <code>DataReference</code>
 * interface for XML Encryption.
 */
public class DataReferenceImpl extends ReferenceTypeImpl implements
  DataReference {

  /**
   * Returns the string containing the namespace URI of the qualified name of
   * the XML structure representing this data reference.
   * 
   * @return the local namespace
   */
  public String getNamespace() {
    // This is the same XML Encryption namespace that CipherReferenceImpl uses.
    return "http://www.w3.org/2001/04/xmlenc#";
  }

  /**
   * Returns the string containing the local name of the qualified name of the
   * XML structure representing this data reference, i.e.
   * <code>DataReference</code>.
   * 
   * @return the local name
   */
  public String getLocalName() {
    return "DataReference";
  }

  /**
   * Instantiates a <code>DataReference</code> from the given DOM-node using
   * the specified <code>DOMCryptoContext</code> containing additional
   * initialization and unmarshaling parameters.
   * 
   * @param context the <code>DOMCryptoContext</code>
   * @param node the DOM-node
   * @throws MarshalException if a failure occurs during unmarshaling
   */
  public DataReferenceImpl(DOMCryptoContext context, Node node)
    throws MarshalException {

    super(node);

    if (context == null) {
      // The context is checked before unmarshal, which needs it.
      throw new NullPointerException("Argument 'context' must not be null.");
    }

    unmarshal(context);

    // check if this structure is well-formed
    if (uri_ == null) {
      throw new MarshalException("The content of element '" + node
        + "' is not complete.");
    }
  }

  /**
   * Instantiates a new <code>DataReference</code> using the given
   * <code>URI</code> ( RFC 2396), and optionally a <code>Type</code>
   * attribute containing information about the type of dereferenced data and a
   * list of transformations to be applied to the data the URI dereferences.
   * 
   * @param uri the URI
   * @param type the type of dereferenced data or <code>null</code>
   * @param transforms the list of transformations
   */
  public DataReferenceImpl(String uri, String type, List transforms) {
    // The argument order is uri, type, transforms, which differs from CipherReferenceImpl, where
    // transforms comes before type.
    super(uri, type, transforms);
  }
}
