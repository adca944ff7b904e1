/*
 * Represents an XML Encryption EncryptedKey by adding to the shared encrypted-type handling a
 * Recipient attribute, optional ReferenceList and CarriedKeyName children, and key-specific
 * encryption. encrypt takes the key held by a ToBeEncryptedKey and either streams its encoded
 * bytes through the encryption method or wraps it, depending on the algorithm URI. It stores the
 * result as cipher text and marshals the element only when the context supplies a parent.
 * decryptKey follows the same branch in reverse and returns the recovered key under the algorithm
 * name given by the caller. The unmarshal hooks and the marshal hooks keep the extra fields in
 * step with the element.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class EncryptedKeyImpl extends EncryptedTypeImpl implements EncryptedKey {

    /** Algorithm of the encrypted key */
    protected String            keyAlgorithm_;

    /** Recipient of the to-be encrypted key. */
    protected String            recipient_;

    // child structures
    protected CarriedKeyNameImpl carriedKeyName_;
    protected ReferenceListImpl referenceList_;
    

    protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
            throws MarshalException {
        super.unmarshalAttributes(attributes, context);

        // Recipient is looked up with no namespace, after the superclass has read its own
        // attributes.
        Attr recipientAttr = (Attr)attributes.getNamedItemNS(null, "Recipient");
        if(recipientAttr != null) {
            recipient_ = recipientAttr.getValue();
        }
        
    }

    protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
        super.putChildStructure(childStructure);
        
        // Children are recognized by their type; any other child kind is handled only by the
        // superclass.
        if(childStructure instanceof ReferenceListImpl) {
            referenceList_ = (ReferenceListImpl)childStructure;
        }
        else if(childStructure instanceof CarriedKeyNameImpl) {
            carriedKeyName_ = (CarriedKeyNameImpl)childStructure;
        }
    }

    protected void marshalAttributes(DOMCryptoContext context, Element element)
            throws MarshalException {
        super.marshalAttributes(context, element);

        Document doc = DOMUtils.getOwnerDocument(element);

        if(recipient_ != null) {
            Attr recipientAttribute = doc.createAttributeNS("", "Recipient");
            recipientAttribute.setValue(recipient_);
            element.setAttributeNodeNS(recipientAttribute);
        }        
    }


    public List getReferenceList() {
        // Gives an empty list when no ReferenceList was parsed or built, never null.
        return referenceList_ != null ? referenceList_.getReferences() : Collections.EMPTY_LIST;
    }

    public String getRecipient() {
        return recipient_;
    }

    
    public String getLocalName() {
        return "EncryptedKey";
    }

    
    protected List getChildStructures() {
        // The superclass children come first, then ReferenceList, then CarriedKeyName, and the
        // list keeps that order.
        List childStructs = super.getChildStructures();
        if(referenceList_ != null) childStructs.add(referenceList_);
        if(carriedKeyName_ != null) childStructs.add(carriedKeyName_);
        return childStructs;
    }

    public String getCarriedKeyName() {
        return carriedKeyName_ != null ? carriedKeyName_.getName() : null;
    }

    public void encrypt(XMLEncryptContext encryptContext) throws MarshalException, XMLEncryptionException {
        if(!(encryptContext instanceof DOMEncryptContext)) {
            throw new XMLEncryptionException("The DOM marshaling mechanism is supported only.");
        }
        
        DOMEncryptContext domEncryptContext = (DOMEncryptContext)encryptContext;
        
        if(tbe_ == null) {
            throw new XMLEncryptionException("Cannot encrypt an unmarshaled EncryptedKey.");
        }
        
        if(!(tbe_ instanceof ToBeEncryptedKey)) {
            throw new XMLEncryptionException(
                    "Failed to encrypt. ToBeEncrypted type '" +
                    tbe_ +
                    "' is not supported by EncryptedKey.");
        }

        Key key = selectKey(encryptContext, true);
        
        Key keyToBeEncrypted = ((ToBeEncryptedKey)tbe_).getKey();
        
        byte[] cipherData = null;
        
        // The branch follows the algorithm URI. A URI containing neither "kw-" nor "rsa-" sends
        // the key's encoded bytes through the stream cipher like ordinary data; a URI containing
        // either one uses wrapKey.
        if((encryptionMethod_.getAlgorithm().indexOf("kw-") == -1) && 
          (encryptionMethod_.getAlgorithm().indexOf("rsa-") == -1)){

            ByteArrayInputStream bis = new ByteArrayInputStream(keyToBeEncrypted.getEncoded());
            InputStream is = encryptionMethod_.encrypt(key, bis);
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                int len = 0;
                byte[] buffer = new byte[256];
                
                while((len = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                bos.flush();
            }
            catch(IOException e) {
                throw new XMLEncryptionException("Failed to encrypt. " + e.getMessage(), e);
            }
            cipherData = bos.toByteArray();
        }
        else {
            cipherData = encryptionMethod_.wrapKey(key, keyToBeEncrypted);
        }
        
        cipherData_.setCipherText(cipherData);
        
        // Without a parent in the context, the cipher text is stored but no element is created.
        if(domEncryptContext.getParent() != null) {
            marshal(
                domEncryptContext, 
                domEncryptContext.getParent(), 
                domEncryptContext.getNextSibling());
        }
    }

    public Key decryptKey(XMLDecryptContext context, AlgorithmMethod algorithm) throws XMLEncryptionException {

        // keyAlgorithm_ names the algorithm of the key being recovered, not of this element's
        // encryption method; selectKey is called with false, the decryption mode.
        keyAlgorithm_ = algorithm.getAlgorithm();        
        Key key     = selectKey(context, false);
        
        InputStream in = cipherData_.getCipherData(context);        
        
        byte[] plainText = null;

        // The same URI test as in encrypt picks the matching path, so data encrypted as a stream
        // is decrypted as a stream and wrapped keys are unwrapped.
        if((encryptionMethod_.getAlgorithm().indexOf("kw-") == -1) && 
          (encryptionMethod_.getAlgorithm().indexOf("rsa-") == -1)) {
            in = encryptionMethod_.decrypt(key, in);
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                int len = 0;
                byte[] buffer = new byte[1024];
                
                while((len = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                bos.flush();
            }
            catch(IOException e) {
                throw new XMLEncryptionException("Failed to decrypt. " + e.getMessage(), e);
            }
            plainText = bos.toByteArray();
            // The decrypted bytes become the secret key as they are; empty plaintext makes
            // SecretKeySpec throw IllegalArgumentException.
            key = new SecretKeySpec(plainText, keyAlgorithm_);
        }
        else {
            // For key wrapping the cipher bytes are read in full, undecrypted, and handed to
            // unwrapKey with the SECRET_KEY type.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                int len = 0;
                byte[] buffer = new byte[256];
                
                while((len = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                bos.flush();
            }
            catch(IOException e) {
                throw new XMLEncryptionException("Failed to decrypt. " + e.getMessage(), e);
            }
            plainText = bos.toByteArray();

            key = encryptionMethod_.unwrapKey(key, plainText, keyAlgorithm_, Cipher.SECRET_KEY);
        }
        return key;
    }   

    public EncryptedKeyImpl(
            ToBeEncryptedKey toBeEncryptedKey, 
            EncryptionMethodImpl encryptionMethod, 
            KeyInfoImpl keyInfo, 
            EncryptionProperties encryptionProperties, 
            List referenceList,
            String id,
            String carriedKeyName,
            String recipient,
            CipherReferenceImpl cipherData) {
        // An EncryptedKey carries no type, so null is passed to the superclass.
        super(toBeEncryptedKey, encryptionMethod, keyInfo, encryptionProperties, null, cipherData);
        id_ = id;
        
        // An empty or null reference list creates no ReferenceList child, and getReferenceList
        // then returns an empty list.
        if(referenceList != null && !referenceList.isEmpty()) {
            referenceList_ = new ReferenceListImpl(referenceList);
        }
        
        if(carriedKeyName != null) {
            carriedKeyName_ = new CarriedKeyNameImpl(carriedKeyName);
        }
        
        recipient_ = recipient;
    }

    public EncryptedKeyImpl(DOMCryptoContext context, Node root) throws MarshalException {
        super(root);

        if(context == null) throw new NullPointerException("Argument 'context' must not be null");        
        
        // As with EncryptedData, the fields come from the DOM element, and an element that yields
        // no cipher data is refused.
        unmarshal(context);
        
        if(cipherData_ == null) {
            throw new MarshalException("The content of element '" + root + "' is not complete.");
        }
    }

}
