package iaik.xml.crypto.dom;

/**
 * Stand-in for the IAIK XML Security Toolkit's base of the XML Signature DOM structures.
 */
public abstract class XmldsigDOMStructure extends DOMStructure {
}
