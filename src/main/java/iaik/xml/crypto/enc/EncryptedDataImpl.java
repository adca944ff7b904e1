/*
 * Builds and consumes XML Encryption EncryptedData elements on a DOM. encrypt checks the
 * to-be-encrypted input, which is either a DOM node list or an octet stream, and selects a key. It
 * then encrypts the serialized or canonicalized nodes, or the raw octets, into cipherData_ and
 * marshals the element, either in place of the encrypted nodes or under a parent named in the
 * context. decryptAndReplace goes the other way: it decrypts the cipher data, parses the plaintext
 * and swaps the marshaled EncryptedData node for the imported result. The flag replaced_ lets that
 * swap happen at most once. One constructor takes a ToBeEncrypted for encrypting; the other
 * unmarshals an existing element, and encrypt demands tbe_ before doing anything.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Debug;
import iaik.xml.crypto.utils.Nodes;
import iaik.xml.crypto.utils.Serializer;
import iaik.xml.filter.impl.dsig.SequenceTraverser;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.Key;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.ToBeEncryptedOctetStream;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EncryptedDataImpl extends EncryptedTypeImpl implements EncryptedData {

	/**
	 * Set to true only at the very end of a successful decryptAndReplace and checked at its start,
	 * so a second call throws instead of touching a node that is no longer in the tree.
	 */
	private boolean replaced_ = false;

    public String getLocalName() {
        return "EncryptedData";
    }
    
    /**
     * Only the DOM flavour of the encryption context is accepted. All argument checks run before a
     * key is selected or anything is encrypted.
     */
    public void encrypt(XMLEncryptContext encryptContext) 
    throws MarshalException, XMLEncryptionException {
        if(!(encryptContext instanceof DOMEncryptContext)) {
            throw new XMLEncryptionException("The DOM marshaling mechanism is supported only.");
        }
        
        DOMEncryptContext domEncryptContext = (DOMEncryptContext)encryptContext;

        // tbe_ holds the data passed to the encrypting constructor; without it there is no
        // plaintext to encrypt.
        if(tbe_ == null) {
            throw new XMLEncryptionException("Cannot encrypt an unmarshaled EncryptedData.");
        }
        
        // collect info about to-be encrypted nodes
        if(tbe_ instanceof DOMToBeEncryptedXML) {
            String type = ((DOMToBeEncryptedXML)tbe_).getType();
            
            NodeList nodeList = ((DOMToBeEncryptedXML)tbe_).getNodeList();

            if(nodeList.getLength() == 0) {
                throw new XMLEncryptionException("DOMToBeEncrypted must not contain an empty node list.");
            }
            // Type: Element or Content
            if("http://www.w3.org/2001/04/xmlenc#Element".equals(type)) {
                // For the Element type, exactly one element node with a parent is required,
                // because that node is removed and its place taken by the EncryptedData.
                if((nodeList.getLength() != 1) || (nodeList.item(0).getNodeType() != Node.ELEMENT_NODE)) {
                    throw new XMLEncryptionException(
                            "If EncryptedData is of type '" + 
                            "http://www.w3.org/2001/04/xmlenc#Element" + 
                            "' DOMToBeEncrypted must contain a single element node.");
                }
                if(nodeList.item(0).getParentNode() == null) {
                    throw new XMLEncryptionException("DOMToBeEncrypted must not contain an node that has no parent node.");
                }
            }
            else {
                // check siblings
                Node node = nodeList.item(0);
                Node parent = node.getParentNode();
                if(parent == null) {
                    throw new XMLEncryptionException("DOMToBeEncrypted must not contain an node that has no parent node.");
                }
                // For any other type, including a null type, the nodes must be consecutive
                // siblings under one parent. Each item i must be the next sibling of item i-1: the
                // list [a, b, c] passes only if a.getNextSibling() is b and b.getNextSibling() is
                // c.
                for(int i=1; i<nodeList.getLength(); i++) {
                    if(node.getNextSibling() != nodeList.item(i)) {
                        throw new XMLEncryptionException("DOMToBeEncrypted nodes must be siblings.");
                    }
                    node = nodeList.item(i);
                }
            }
        }
        else {
            // if cipher data can not be replaced we need a parent node for marshaling
            // cipher data.
            if(domEncryptContext.getParent() == null) {
                throw new MarshalException(
                        "If the data to be encrypted is not of type '" 
                        + DOMToBeEncryptedXML.class.getName() 
                        + "' a parent node for marshaling the EncryptedData must be provided " 
                        + "in the DOMEncryptContext.");
            }
        }

        // The key is selected only after all argument checks have passed; the second argument is
        // true here and false in decryptAndReplace.
        Key key = selectKey(encryptContext, true);
        
        // encrypt
        if(tbe_ instanceof DOMToBeEncryptedXML) {
            // encrypt nodes specified by DOMToBeEncrypted and replace them by EncryptedData
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            DOMToBeEncryptedXML tbeXML = ((DOMToBeEncryptedXML)tbe_);

            NodeList nodeList = tbeXML.getNodeList();
            
            // Parent and following sibling are taken before anything is removed, so the
            // EncryptedData can later be inserted at the same spot; nextSibling is null when the
            // last node is the parent's last child.
            Node parent       = nodeList.item(0).getParentNode();
            Node nextSibling = nodeList.item(nodeList.getLength() -1).getNextSibling();

            DOMUtils.getOwnerDocument(parent);

            Transform canonicalizationMethod = tbeXML.getCanonicalizationMethod();

            if(canonicalizationMethod == null) {

                // The encrypting stream writes into baos. It is closed after serialization, before
                // baos is read below, so the stream can finish writing its output.
                OutputStream out = encryptionMethod_.encrypt(
                        key, 
                        baos);
                
                Serializer ser = new Serializer(tbeXML.getNodeList(), out);
                
    
                try {
                    ser.serialize();
                    out.close();
                }
                catch(IOException e) {
                    throw new XMLEncryptionException(
                            "Failed to serialize to-be encrypted data. " + e.getMessage(),
                            e);
                }
            }
            else {
                // canonicalize
                
                Element element = parent.getNodeType() == Node.DOCUMENT_NODE ?
                        ((Document)parent).getDocumentElement() :
                            (Element)parent;
                            
                // Whatever distributeNSDeclarations changes on element is undone with this list by
                // withdrawDistributedNSDeclarations once encryption has finished, or when
                // canonicalization or encryption fails.
                List distributedNamespaceDeclarations = DOMUtils.distributeNSDeclarations(element);
                
                // Presents the node list as a node set for the canonicalization transform.
                SequenceTraverser nodeSet = new SequenceTraverser(Nodes.iterator(nodeList), true, true);

                Data canOctets = null;
                try {
                    canOctets = canonicalizationMethod.transform(new DOMNodeSetData(nodeSet), encryptContext);
                }
                catch(TransformException e) {
                    DOMUtils.withdrawDistributedNSDeclarations(element, distributedNamespaceDeclarations);
                    throw new XMLEncryptionException(
                            "Failed to canonicalize plain text, " + e.getMessage() , 
                            e);
                }

                
                // The cast assumes the canonicalization transform returns octet stream data.
                InputStream in = ((OctetStreamData)canOctets).getOctetStream();
                try {
                    // If the context property holds an OutputStream, the canonical plaintext is
                    // copied to it as it is read, ahead of encryption; a value of any other type
                    // is ignored.
                    Object debugOutputObject = 
                        encryptContext.getProperty("iaik.xml.crypto.debug.OutputStream");
                    OutputStream debugOutputStream = 
                        debugOutputObject instanceof OutputStream ? 
                                (OutputStream)debugOutputObject : null;

                    if(debugOutputStream != null) {
                        in = Debug.inputStream(in, debugOutputStream);
                    }
                    in = encryptionMethod_.encrypt(key, in);
    
                    // Pulls the encrypted octets in 1024-byte chunks until read returns -1, so the
                    // whole cipher text is held in memory.
                    int len;
                    byte[] buffer = new byte[1024];
    
                    while((len = in.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    baos.flush();
                }
                catch(IOException e) {
                    DOMUtils.withdrawDistributedNSDeclarations(element, distributedNamespaceDeclarations);
                    throw new XMLEncryptionException(
                            "Failed to encrypt. " +e.getMessage(),
                            e);
                }

                // A transform or I/O failure above withdraws the distributed declarations before it
                // throws.
                DOMUtils.withdrawDistributedNSDeclarations(element, distributedNamespaceDeclarations);
            }
            // The cipher text is stored before marshal runs in either branch below.
            cipherData_.setCipherText(baos.toByteArray());


            
            // No target parent given: the EncryptedData takes the place of the plaintext nodes. The
            // originals are removed first, so that a document's root element can be replaced too.
            if(domEncryptContext.getParent() == null) {
                
                // cover the to-be-encrypted nodes by the EncryptedData node
                List children = new ArrayList();
                // The nodes are copied into a list first, and removal works from that copy rather
                // than from nodeList while nodes are being detached.
                for(int i=0; i<nodeList.getLength(); i++) {
                    children.add(nodeList.item(i));
                }
                
                Iterator childItr = children.iterator();
                while(childItr.hasNext()) {
                    parent.removeChild((Node)childItr.next());                    
                }
                
                // marshaled at the old position; with nextSibling null it goes to the end
                marshal(domEncryptContext, parent, nextSibling);
            }
            else {
                // With a parent in the context, the plaintext nodes stay where they are, and the
                // EncryptedData is marshaled under the given parent before the given next sibling.
                marshal(
                        domEncryptContext, 
                        domEncryptContext.getParent(), 
                        domEncryptContext.getNextSibling());
            }
        }

        
        else if(tbe_ instanceof ToBeEncryptedOctetStream) {
            // encrypt octets and store them in the EncryptedData
            InputStream in = ((ToBeEncryptedOctetStream)tbe_).getInputStream();

            in = encryptionMethod_.encrypt(key, in);

            // The whole octet stream is encrypted and buffered in memory in 1024-byte chunks.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                int len;
                byte[] buffer = new byte[1024];

                while((len = in.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                baos.flush();
            }
            catch(IOException e) {
                throw new XMLEncryptionException(
                        "Failed to encrypt. " +e.getMessage(),
                        e);
            }
            cipherData_.setCipherText(baos.toByteArray());
            
            if(domEncryptContext.getParent() != null) {
                // Appended as the last child of the context parent; the context's next sibling is
                // not used for octet input.
                marshal(domEncryptContext, domEncryptContext.getParent(), null);
            }
        }
        
        else {
            // Reached for any ToBeEncrypted that is neither a DOMToBeEncryptedXML nor a
            // ToBeEncryptedOctetStream.
            throw new XMLEncryptionException(
                    "Failed to encrypt. ToBeEncrypted type '" +
                    tbe_ +
                    "' is not supported by EncryptedData.");                
        }
    }
    
    /**
     * Decrypts this EncryptedData and replaces its DOM node by the decrypted nodes.
     * @param decryptContext XMLDecryptContext 
     * @throws XMLEncryptionException
     */
    public void decryptAndReplace(XMLDecryptContext decryptContext) throws XMLEncryptionException {
        if(!(decryptContext instanceof DOMDecryptContext)) {
            throw new XMLEncryptionException("The DOM marshaling mechanism is supported only.");
        }
        
        DOMDecryptContext context = (DOMDecryptContext)decryptContext;

        // The checks run in order: wrong context kind, already replaced, not marshaled, no parent,
        // then an unsupported type.
        if(replaced_){
            throw new XMLEncryptionException(
                    "Method decryptAndReplace() is not applicable if EncryptedData has already been replaced.");
        }
        
        if(getNode() == null) {
            throw new XMLEncryptionException(
                    "Method decryptAndReplace() is not applicable if EncryptedData has not yet " +
                    "been marshaled or has already been replaced.");
        }
        
        if(getNode().getParentNode() == null) {
            throw new XMLEncryptionException(
            "Method decryptAndReplace() is not applicable if EncryptedData has no parent " +
            "node.");
        }
        

        // A null type is accepted along with Element and Content; any other type URI is refused
        // before a key is selected.
        if((type_ != null) && !"http://www.w3.org/2001/04/xmlenc#Element".equals(type_)
                && !"http://www.w3.org/2001/04/xmlenc#Content".equals(type_)) {
            throw new XMLEncryptionException(
                    "Method decryptAndReplace() is not applicable for EncryptedData of " +
                    "type '" + type_ +"'.");
        }

        Key key = selectKey(decryptContext, false);
        
        // The cipher data stream, resolved through the context, is wrapped in the decrypting
        // stream, so decryption happens lazily as the parser reads.
        InputStream in = cipherData_.getCipherData(context);        
        in = encryptionMethod_.decrypt(key, in);
        

        Node parent = getNode().getParentNode();

        
        boolean isDocument = (parent.getNodeType() == Node.DOCUMENT_NODE);
        
        
        // Under an element parent the plaintext may be several nodes or bare text, so it is
        // wrapped in the parent's context to parse as one document; only the children of the
        // parsed root are used later. Under a Document parent the plaintext is parsed as it
        // stands.
        if(!isDocument) {
            // wrap the decrypted content in the context of the parent node for parsing
            in = new WrapInputStream(in, parent);
        }
        
        Object debugOutputObject =
            decryptContext.getProperty("iaik.xml.crypto.debug.OutputStream");
        OutputStream debugOutputStream =
            debugOutputObject instanceof OutputStream ?
                    (OutputStream)debugOutputObject : null;
        // The label is written first, then the decrypted stream is copied to the same debug stream
        // as it is parsed. A write failure is only reported on System.err, and decryption
        // continues.
        Writer debugWriter = debugOutputStream != null ? new OutputStreamWriter(debugOutputStream) : null;
        
        if(debugWriter != null) {
            try {
                debugWriter.write("Replacement Stream:");
                debugWriter.flush();
                in = Debug.inputStream(in, debugOutputStream);
            }
            catch(IOException e) {
                System.err.println("Failed to write to debug output stream. " + e.getMessage());
            }
        }
        Document doc = null;
        try {
            // Any parse, I/O or parser configuration failure becomes an XMLEncryptionException,
            // and the DOM is left unchanged.
            doc = DOMUtils.parse(in, new Boolean(true), new Boolean(true), new Boolean(false), null);
        }
        catch(SAXException e) {
            throw new XMLEncryptionException(
                    "Failed to parse decrypted data. " + e.getMessage(), 
                    e);
        }
        catch(IOException e) {
            throw new XMLEncryptionException(
                    "Failed to parse decrypted data. " + e.getMessage(), e);
        }
        catch(ParserConfigurationException e) {
            throw new XMLEncryptionException(
                    "Failed to get XML Parser for parsing the decrypted data.", e);
        }
        Node root = doc.getDocumentElement();
        

        Node replacement = null;
        
        Document ownerDoc = getNode().getOwnerDocument();
        if(isDocument) {
            // When the EncryptedData sits directly under the Document, the parsed root element is
            // imported whole and replaces it.
            replacement = ownerDoc.importNode(root, true);
        }
        else {
            // Otherwise each child of the wrapper root is deep-imported into a fragment. Replacing
            // with a fragment inserts all of its children, in order, at the EncryptedData's
            // position.
            Node df= ownerDoc.createDocumentFragment();
            // append document nodes
            NodeList children = root.getChildNodes();
            for(int i=0; i<children.getLength(); i++) {
                // import child node + subtree
                df.appendChild(ownerDoc.importNode(children.item(i), true));
            }
            replacement = df;
        }

        parent.replaceChild(replacement, getNode());
        
        try {
            // The node reference is cleared because it has left the tree; a MarshalException from
            // setNode is swallowed, so the replacement itself still counts as done.
            setNode(null);
        }
        catch(MarshalException e) {
            // ignore this
        }
        replaced_ = true;
    }



    public EncryptedDataImpl(
            ToBeEncrypted toBeEncrypted, 
            EncryptionMethodImpl encryptionMethod,        
            KeyInfo keyInfo, 
            EncryptionProperties encryptionProperties,
            String type,
            CipherReferenceImpl cipherReferenceType
    ) {
        super(toBeEncrypted, encryptionMethod, keyInfo, encryptionProperties, type, cipherReferenceType);
        // The type check runs after super has stored the arguments; anything other than an octet
        // stream or DOM XML input throws IllegalArgumentException.
        if (!(toBeEncrypted instanceof ToBeEncryptedOctetStream)
          && !(toBeEncrypted instanceof DOMToBeEncryptedXML)) {
          throw new IllegalArgumentException("Argument 'toBeEncrypted' must be of type '"+
              ToBeEncryptedOctetStream.class.getName() + "' or '"+
              DOMToBeEncryptedXML.class.getName() + "'.");
        }
    }


    public EncryptedDataImpl(DOMCryptoContext context, Node root) throws MarshalException {
        super(root);

        if(context == null) throw new NullPointerException("Argument 'context' must not be null");

        // Fields are filled from the DOM element; an element that yields no cipher data is refused
        // as incomplete.
        unmarshal(context);
        
        if(cipherData_ == null) {
            throw new MarshalException("The content of element '" + root + "' is not complete.");
        }

    }

}
