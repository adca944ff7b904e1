/*
 * Loads an XML resource from the class path and turns the root's children into key-value pairs,
 * either one Properties for the whole file or one Properties per child. Keys are node names and
 * values are text content, both trimmed and lowercased.
 */
package md.deeplace.xsig.utils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PropertiesFactory {
	
	public static Document loadDocumentFromXML(String fileName) throws Exception {
		// Resolved through the system class loader, so the file must sit on the application class
		// path, which the error message prints.
		URL path = ClassLoader.getSystemClassLoader().getResource(fileName);
		if (path == null) {
			throw new Exception("Can't find property file: " + System.getProperty("java.class.path"));
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		InputStream in = path.openStream();
		try {
			return dbf.newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
	}
	
	public static Properties loadPropertiesFromXML(String fileName) throws Exception {
		Document doc = loadDocumentFromXML(fileName);
	    NodeList nodeLst = doc.getDocumentElement().getChildNodes();
	    if (nodeLst.getLength() == 0) {
	    	throw new Exception("The specified config XML has no elements.");
	    }
	    Properties prop = new Properties();
	    // Every direct child counts, text nodes too: whitespace between indented elements adds a
	    // "#text" key with an empty value, a later child with the same lowercased name overwrites
	    // an earlier one, and <Alias> My Key </Alias> yields alias=my key.
	    for (int i = 0; i < nodeLst.getLength(); i ++) {
	    	Node node = nodeLst.item(i);
	    	prop.setProperty(
	    		node.getNodeName().trim().toLowerCase(), 
	    		node.getTextContent().trim().toLowerCase()
	    	);
		}
		return prop;
	}

	public static List<Properties> loadPropListFromXML(String fileName) throws Exception {
		Document doc = loadDocumentFromXML(fileName);
	    NodeList nodeLst = doc.getDocumentElement().getChildNodes();
	    if (nodeLst.getLength() == 0) {
	    	throw new Exception("The specified config XML has no elements.");
	    }
	    List<Properties> propList = new ArrayList<Properties>();
	    for (int i = 0; i < nodeLst.getLength(); i ++) {
	    	Node node = nodeLst.item(i);
	    	NodeList subNodeList = node.getChildNodes();
		    // Children with no child nodes, such as whitespace text or empty elements, yield no
		    // Properties, so list positions need not match child positions.
		    if (subNodeList.getLength() == 0) {
		    	continue;
		    }
		    Properties prop = new Properties();
		    for (int j = 0; j < subNodeList.getLength(); j ++) {
		    	Node subNode = subNodeList.item(j);
		    	prop.setProperty(
		    		subNode.getNodeName().trim().toLowerCase(), 
		    		subNode.getTextContent().trim().toLowerCase()
		    	);	    	
		    }
		    propList.add(prop);
		}
		return propList;
	}	
	
}
