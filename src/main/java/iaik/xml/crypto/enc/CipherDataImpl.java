package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.enc.CipherData;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;

import org.w3c.dom.Node;

/**
 * This is a DOM-based implementation of the <code>CipherData</code> for
 * XML Encryption.
 * 
 * The CipherData element contains the CipherValue or a reference to the
 * CipherValue of the encryption. If there is no CipherValue, the cipher text
 * is kept in the attribute cipherText.
 */
public class CipherDataImpl extends XencDOMStructure {

  /**
   * The CipherValue of this CipherData.
   */
  protected CipherValueImpl cipherValue_;

  /**
   * The CipherReference of this CipherData.
   */
  protected CipherReferenceImpl cipherReference_;

  /**
   * The cipher text of this CipherData represented by a byte array.
   */
  protected byte[] cipherText_;

  /**
   * Sets the cipher text of this cipher data containing the result of the
   * encryption operation.
   * 
   * @param cipherText the cipher text as byte array
   */
  public void setCipherText(byte[] cipherText) {
    // The bytes go into the CipherValue when there is one; only without it are they kept in
    // cipherText_, and then they are not marshaled as a child.
    if (cipherValue_ != null) {
      cipherValue_.setValue(cipherText);
    } else {
      cipherText_ = cipherText;
    }
  }

  /**
   * Returns the cipher text of this CipherData as <code>InputStream</code>.
   * 
   * @return the cipherText as stream
   */
  public InputStream getCipherText() {
    if (cipherText_ != null) {
      return new ByteArrayInputStream(cipherText_);
    }
    // This is thrown whenever cipherText_ was never set, which includes the case where
    // setCipherText passed the bytes to a CipherValue.
    throw new IllegalStateException();
  }

  /**
   * Returns the cipher data that is provided by the CipherValue element or
   * dereferenced by the CipherReference element of the XML structure.
   * 
   * @param context the decryption context
   * @return the cipher data as <code>InputStream</code>
   * @throws XMLEncryptionException if a failure occurs while getting the cipher
   *         data
   */
  public InputStream getCipherData(XMLDecryptContext context)
    throws XMLEncryptionException {
    // An inline CipherValue takes precedence over a reference. Its stream is null if the value was
    // never set.
    if (cipherValue_ != null) {
      return cipherValue_.getValueStream();
    }

    Data data;
    try {
      // CipherReferenceImpl inherits dereference from ReferenceType. The constructors ensure that
      // cipherReference_ is set whenever cipherValue_ is null.
      data = cipherReference_.dereference(context);
    } catch (URIReferenceException ure) {
      // Both checked dereferencing failures are wrapped, so callers only handle
      // XMLEncryptionException.
      throw new XMLEncryptionException(ure);
    } catch (TransformException te) {
      throw new XMLEncryptionException(te);
    }

    // Only octet data is accepted as cipher text. Any other Data result, such as a node set left
    // by transforms, is rejected.
    if (data instanceof OctetStreamData) {
      return ((OctetStreamData) data).getOctetStream();
    }
    throw new XMLEncryptionException("Failed to dereference CipherReference.");
  }

  /**
   * Puts the given child structure into this CipherData.
   * 
   * @param xmlStructure the DOM-structure
   * @throws MarshalException if a failure occurs
   */
  protected void putChildStructure(DOMStructure xmlStructure)
    throws MarshalException {

    // The base class records the child first; this class only keeps typed handles to it.
    super.putChildStructure(xmlStructure);

    // Child types other than these two are left to the base class alone.
    if (xmlStructure instanceof CipherReferenceImpl) {
      cipherReference_ = (CipherReferenceImpl) xmlStructure;
    } else if (xmlStructure instanceof CipherValueImpl) {
      cipherValue_ = (CipherValueImpl) xmlStructure;
    }
  }

  /**
   * Returns the corresponding structures for the child components.
   * 
   * @return the child structures
   */
  protected List getChildStructures() {
    List result = super.getChildStructures();
    // Exactly one child is added, the CipherValue in preference to the reference, matching the
    // choice in getCipherData.
    if (cipherValue_ != null) {
      result.add(cipherValue_);
    } else {
      result.add(cipherReference_);
    }
    return result;
  }

  /**
   * Returns the cipher data of the encryption operation. The cipher data either
   * contains the data of the CipherValue element or a reference to this
   * CipherValue data.
   * 
   * @return the cipher data
   */
  public CipherData getCipherData() {
    if (cipherValue_ != null) {
      return cipherValue_;
    } else {
      return cipherReference_;
    }
  }

  /**
   * Returns the string containing the local name of the qualified name of the
   * XML structure representing this cipher data, that is the
   * <code>CipherData</code> element.
   * 
   * @return the local name
   */
  public String getLocalName() {
    return "CipherData";
  }

  /**
   * Instantiates a <code>CipherData</code> from the given DOM-node using the
   * specified <code>DOMCryptoContext</code> containing additional
   * initialization and unmarshaling parameters.
   * 
   * @param context the context
   * @param node the DOM-node
   * @throws MarshalException if a failure occurs during unmarshaling
   */
  public CipherDataImpl(DOMCryptoContext context, Node node)
    throws MarshalException {
    super(node);

    // The context is checked before unmarshal, which is the step that needs it.
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // The completeness check below depends on unmarshal having filled cipherValue_ or
    // cipherReference_.
    unmarshal(context);

    // check if this structure is well-formed
    if ((cipherValue_ == null) && (cipherReference_ == null)) {
      throw new MarshalException("The content of element '" + node
        + "' is not complete.");
    }
  }

  /**
   * Instantiates a new <code>CipherData</code> using the given
   * <code>CipherValue</code> containing the result of the encryption
   * operation.
   * 
   * @param cipherValue the cipher value
   */
  public CipherDataImpl(CipherValueImpl cipherValue) {
    // A null value is rejected so that getCipherData never has to fall back to a null reference.
    if (cipherValue == null) {
      throw new NullPointerException(
        "Argument 'cipherValue' must not be null.");
    }
    cipherValue_ = cipherValue;
  }

  /**
   * Instantiates a <code>CipherData</code> using the given
   * <code>CipherReference</code> which references to the encryption result.
   * 
   * @param cipherReference the reference
   */
  public CipherDataImpl(CipherReferenceImpl cipherReference) {
    if (cipherReference == null) {
      throw new NullPointerException(
        "Argument 'cipherReference' must not be null.");
    }
    cipherReference_ = cipherReference;
  }
}
