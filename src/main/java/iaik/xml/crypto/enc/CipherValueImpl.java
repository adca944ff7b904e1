package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.XencDOMStructure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.CipherValue;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is a DOM-based implementation of the <code>CipherValue</code>
 * interface for XML Encryption.
 */
public class CipherValueImpl extends XencDOMStructure implements CipherValue {

  /**
   * The value of this CipherValue as an array of bytes.
   */
  byte[] value_ = null;

  /**
   * Unmarshals the given DOM-element into this CipherValue
   * 
   * @param context the context
   * @param element the DOM-element
   * @throws MarshalException if a failure occurs during unmarshaling of the
   *           element
   */
  protected void unmarshalElement(DOMCryptoContext context, Element element)
    throws MarshalException {

    // perform default unmarshaling
    super.unmarshalElement(context, element);

    // get value of the CipherValue
    value_ = getBytesFromElement(element);
  }

  /**
   * Sets the value of this CipherValue used for marshaling the data.
   * 
   * @param value the value
   */
  public void setValue(byte[] value) {
    // The array is stored as given, not copied, so later changes by the caller show up in the
    // marshaled value.
    value_ = value;
  }

  /**
   * Marshals this CipherValue into the specified DOM-element.
   * 
   * @param context the <code>DOMCryptoContext</code>
   * @param node the parent node
   * @param nextSibling the next Sibling
   * @return the DOM-Element representing this XML structure
   * @throws MarshalException if a failure occurs during marshaling
   */
  protected Element marshalElement(DOMCryptoContext context, Node node,
    Node nextSibling) throws MarshalException {

    // perform default marshaling
    Element element = super.marshalElement(context, node, nextSibling);

    // marshal the value of the CipherValue
    if (value_ != null) {
      // Without a value the element is marshaled empty; appendValue can fill it afterwards.
      addBytesToElement(element, value_, context);
    }

    return element;
  }

  /**
   * Returns an <code>InputStream</code> containing the value of this
   * CipherValue.
   * 
   * @return the value as stream
   */
  public InputStream getValueStream() {
    // The stream reads the internal array directly and is null when no value is set.
    return (value_ != null) ? new ByteArrayInputStream(value_) : null;
  }

  /**
   * Returns a copy of the value of this CipherValue as byte array.
   * 
   * @return the value as byte array
   */
  public byte[] getValue() {
    // A copy is returned so that callers cannot change the stored value.
    return (value_ != null) ? value_.clone() : null;
  }

  /**
   * Returns the string containing the local name of the qualified name of the
   * XML structure representing this CipherValue.
   * 
   * @return the local name
   */
  public String getLocalName() {
    return "CipherValue";
  }

  /**
   * Appends the given value to the already marshaled element of this
   * CipherValue.
   * 
   * @param context the <code>DOMCryptoContext</code>
   * @param value the value to append
   * @throws MarshalException if the element hasn't been marshaled yet or a
   *           value has already been appended
   */
  public void appendValue(DOMCryptoContext context, byte[] value)
    throws MarshalException {

    // A state_ below 1 means the element has not been marshaled, so there is no DOM node to write
    // into yet.
    if (state_ < 1) {
      throw new MarshalException("Element hasn't been marshaled yet.");
    }

    // Only one append is allowed. A value set before marshaling was already written by
    // marshalElement, so it also blocks this call.
    if (value_ != null) {
      throw new MarshalException("Digest value has already been appended.");
    }

    value_ = value;
    // The bytes go straight into the existing DOM element rather than waiting for a new marshal.
    addBytesToElement((Element) getNode(), value_, context);
  }

  /**
   * Instantiates a <code>CipherValue</code> from the given DOM-node using the
   * specified <code>DOMCryptoContext</code> containing additional
   * initialization and unmarshaling parameters.
   * 
   * @param context the <code>DOMCryptoContext</code>
   * @param node the DOM-node
   * @throws MarshalException if a failure occurs during unmarshaling
   */
  public CipherValueImpl(DOMCryptoContext context, Node node)
    throws MarshalException {
    super(node);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    unmarshal(context);

    // check if this structure is well-formed
    if (value_ == null) {
      throw new MarshalException("The content of element '" + node
        + "' is not complete.");
    }
  }

  /**
   * Instantiates a new <code>CipherValueImpl</code> from the given stream
   * containing the value.
   * 
   * @param value the value of the cipher value
   */
  public CipherValueImpl(InputStream value) {
    if (value == null) {
      throw new NullPointerException(
        "Argument 'cipherValueStream' must not be null.");
    }

    // The whole stream is read into memory in 1024-byte chunks. The stream is not closed here.
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int read;
    try {
      while ((read = value.read(buffer)) != -1) {
        data.write(buffer, 0, read);
      }
    } catch (IOException ex) {
      // Read failures surface as an unchecked exception carrying only the message text.
      throw new IllegalArgumentException(ex.getMessage());
    }
    value_ = data.toByteArray();
  }

  /**
   * Instantiates a new <code>CipherValueImpl</code>. The value is expected to
   * be set later.
   */
  public CipherValueImpl() {
  }
}
