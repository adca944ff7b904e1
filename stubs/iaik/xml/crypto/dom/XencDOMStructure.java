package iaik.xml.crypto.dom;

/**
 * Stand-in for the IAIK XML Security Toolkit's base of the XML Encryption DOM structures.
 */
public abstract class XencDOMStructure extends DOMStructure {
}
