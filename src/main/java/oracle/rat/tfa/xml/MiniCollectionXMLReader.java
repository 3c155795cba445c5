/*
 * Parses the mini collection definitions on the first getInstance call, which must come after
 * Properties.setHome has set resourcesDir, and keeps them for the rest of the process. A parse
 * failure leaves the map with whatever entries were read so far, possibly none. Reading is not
 * retried, because the instance is stored even then.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.type.MiniCollection;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * The mini collection types, read once from mini_collections.xml in the resources directory: one
 * minicollection element a type, with its size (megabytes), lines and minutes attributes.
 */
public class MiniCollectionXMLReader {

	private static MiniCollectionXMLReader instance;

	private Map<String, MiniCollection> miniCollections = new HashMap<String, MiniCollection>();

	private MiniCollectionXMLReader() {
		String xmlFile = Properties.resourcesDir + File.separator + "mini_collections.xml";
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbFactory.newDocumentBuilder().parse(new File(xmlFile));
			NodeList nList = doc.getElementsByTagName("minicollection");
			for (int i = 0; i < nList.getLength(); i++) {
				Element e = (Element) nList.item(i);
				// A repeated type replaces the earlier entry. A missing size, lines or minutes
				// attribute is read as "", so parsing throws NumberFormatException and reading
				// stops.
				miniCollections.put(e.getAttribute("type"), new MiniCollection(Double.parseDouble(e.getAttribute("size")),
						Integer.parseInt(e.getAttribute("lines")), Integer.parseInt(e.getAttribute("minutes"))));
			}
		} catch (Exception e) {
			Output.print("Could not read the mini collections in " + xmlFile + ": " + e.getMessage());
		}
	}

	public static synchronized MiniCollectionXMLReader getInstance() {
		if (instance == null) {
			instance = new MiniCollectionXMLReader();
		}
		return instance;
	}

	/**
	 * The mini collection types by name (ERRORS, OS, CRS, ASM, RDBMS, DYNAMIC, DBBACKUP, SERVICE).
	 */
	public Map<String, MiniCollection> getMiniCollections() {
		// Returns the map field itself, so a caller's changes are seen by every other user.
		return miniCollections;
	}
}
