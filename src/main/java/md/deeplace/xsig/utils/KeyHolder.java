package md.deeplace.xsig.utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class creates object that provides convenient access to items in the
 * customer XML(the XML file which contains identification information about 
 * person who made signature. For example: recipient name, audit information 
 * etc.). It allows to get full list of information items from customer XML,
 * and also to make search through them according to certain requirements. 
 * The constructor can take Document object as a param and create on its basis 
 * new object of "KeyHolder" class. It also has a constructor with String param,
 * which will be a customer XML file represented in text format. Note that the
 * constructor with document param expects that all items are under container
 * tag and they do not need to be in any certain order. 
 * @see Document
 */
public class KeyHolder {

	/**
	 * Both fields are set once by a constructor and then only read.
	 */
	private Document doc = null;
	private List<String> custInfoList = null;
	
	/**
	 * Creates object that holds list of all existed customer information items 
	 * (e.g. audit data, names etc.) from the param XML data. The XML must 
	 * contain all items under one container tag, so that they can be found 
	 * programmatically by using DOM query.
	 * <p>
	 * @param xml - string representation of customer XML; 
	 */
	public KeyHolder(String xml) throws Exception {
		// Any failure, including a parse error or a root with no child nodes, is reported as
		// "Invalid Customer XML." and the cause is dropped.
		try {
			doc = new XMLDoc(xml).toDocument();
			custInfoList = getInfoSet(doc);
		} catch(Exception e) {
			throw new Exception("Invalid Customer XML.");
		}
	}

	/**
	 * Creates object that holds list of all existed customer information items 
	 * (e.g. audit data, names etc.) from the param doument. The document must 
	 * contain all items under one container tag, so that they can be found by 
	 * using DOM query.
	 * <p> 
	 * @param doc - customer XML; 
	 */
	public KeyHolder(Document doc) throws Exception {
		// Unlike the String constructor, this one lets the exception from getInfoSet through
		// unchanged.
		this.doc = doc;
		custInfoList = getInfoSet(this.doc);
	}
	
	/**
	 * Searches through existed list of customer data and return true if every
	 * item from the list does already exist in the received param element.
	 * <p>
	 * @param element - text representation of XML/XML-element;
	 * @return true - if all items from the list are included in the
	 * element. False in opposite case.
	 */
	public Boolean isExistInfoElement(String element) throws Exception {
		// A plain substring test on the raw text, not on parsed XML, so a value also matches
		// inside another element's text or an attribute.
		for (int i = 0; i < custInfoList.size(); i ++) {
			String elmnt = custInfoList.get(i);
			if (element.contains(elmnt) == false) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Searches through existed list of customer data and return true if the one
	 * of items from the list does already exist in the received param 
	 * element.
	 * <p>
	 * @param element - text representation of XML/XML-element;
	 * @return true - if any of items from the list is included in the
	 * element. False in opposite case.
	 */
	public Boolean isExistOneOfElements(String element) throws Exception {
		// The list has at least one item, because the constructors reject a root with no item.
		for (int i = 0; i < custInfoList.size(); i ++) {
			String elmnt = custInfoList.get(i);
			if (element.contains(elmnt) == true) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gets the list of custom data from the received param customer XML and
	 * returns this list.
	 * <p>
	 * @param doc - document that must contain customer data items inside;
	 * @return the list of customer data from the received document;
	 */
	private List<String> getInfoSet(Document doc) throws Exception {
		// Every direct child of the root counts, including comment nodes, and each adds its whole
		// text content; whitespace text between the items, as in indented XML, is no item.
		List<String> custInfo = new ArrayList<String>();
	    Node docElmnt = doc.getDocumentElement();
	    NodeList nodeLst = docElmnt.getChildNodes();
	    for (int i = 0; i < nodeLst.getLength(); i ++) {
	    	Node node = nodeLst.item(i);
	    	if (node.getNodeType() == Node.TEXT_NODE && node.getTextContent().trim().equals("")) {
	    		continue;
	    	}
			custInfo.add(node.getTextContent());
		}
	    // A root with no children, or with whitespace alone, throws here.
	    if (custInfo.isEmpty()) {
	    	throw new Exception("Customer XML has no elements.");
	    }
		return custInfo;
	}
	/**
	 * Returns the list of customer data collected from the customer XML.
	 * <p>
	 * @return the list of customer data held by this object;
	 */
	public List<String> getInfoSet() throws Exception {
		// The list held by this object is returned as is, so changes made by the caller alter
		// later isExist checks.
		return custInfoList;
	}
}
