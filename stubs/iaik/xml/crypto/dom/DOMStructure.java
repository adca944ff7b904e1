package iaik.xml.crypto.dom;

/**
 * Stand-in for the IAIK XML Security Toolkit's base of its DOM structures.
 */
public abstract class DOMStructure {
}
