/*
 * Tests three helpers. KeyHolder matches a Customer XML against certificate subject text,
 * SignedXMLDoc wraps and unwraps a document, and PropertiesFactory reads settings.xml from the
 * classpath either as one Properties or as a list.
 */
package md.deeplace.xsig.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void keyHolderMatchesAllOrOneItem() throws Exception {
		KeyHolder kh = new KeyHolder("<Customer><IDNP>2009</IDNP><Name>Ana</Name></Customer>");
		// isExistInfoElement needs every Customer item (IDNP and Name) in the subject, so a
		// subject with the name alone fails. isExistOneOfElements needs just one item, as "Ana"
		// found in "Ana SRL".
		assertTrue(kh.isExistInfoElement("CN=Ana, SERIALNUMBER=2009"));
		assertFalse(kh.isExistInfoElement("CN=Ana"));
		assertTrue(kh.isExistOneOfElements("Ana SRL"));
		assertFalse(kh.isExistOneOfElements("Beta SRL"));
		// Indentation whitespace between elements must not be counted as items.
		KeyHolder indented = new KeyHolder("<Customer>\n  <IDNP>2009</IDNP>\n  <Name>Ana</Name>\n</Customer>");
		assertTrue(indented.isExistInfoElement("CN=Ana, SERIALNUMBER=2009"));
		// A Customer with no child elements, whether empty or holding only a newline, is rejected
		// with the same message.
		for (String xml : new String[] { "<Customer/>", "<Customer>\n</Customer>" }) {
			try {
				new KeyHolder(xml);
				fail();
			} catch (Exception e) {
				assertEquals("Invalid Customer XML.", e.getMessage());
			}
		}
	}

	@Test
	public void signedDocWrapsOnceAndUnwraps() throws Exception {
		SignedXMLDoc doc = new SignedXMLDoc("<a><b>x</b></a>");
		assertTrue(doc.getXML().endsWith("<SignedDoc><a Id=\"SignedContent\"><b>x</b></a></SignedDoc>"));
		// Wrapping an already wrapped document leaves its XML unchanged.
		assertEquals(doc.getXML(), new SignedXMLDoc(doc.getXML()).getXML());
		doc.removeSignedDocTags();
		assertTrue(doc.getXML().endsWith("?><a><b>x</b></a>"));
	}

	@Test
	public void propertiesFromClasspathXML() throws Exception {
		Properties props = PropertiesFactory.loadPropertiesFromXML("settings.xml");
		assertEquals("windows-my", props.getProperty("store"));
		assertEquals("sunmscapi", props.getProperty("provider"));
		List<Properties> list = PropertiesFactory.loadPropListFromXML("settings.xml");
		// The list has two Properties, one per entry; the test reads type from the first and name
		// from the second.
		assertEquals(2, list.size());
		assertEquals("windows-my", list.get(0).getProperty("type"));
		assertEquals("sunmscapi", list.get(1).getProperty("name"));
		try {
			// A name not found on the classpath throws with a message starting "Can't find
			// property file".
			PropertiesFactory.loadPropertiesFromXML("missing.xml");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("Can't find property file"));
		}
	}
}
