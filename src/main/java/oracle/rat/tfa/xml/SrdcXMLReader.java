/*
 * Turns one SRDC definition file into an SrdcCollection named by the root's name attribute. Each
 * parameter and component element adds its name attribute, in document order. The shared instance
 * has no fields, and every call builds its own parser.
 */
package oracle.rat.tfa.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.autosrdcs.SrdcCollection;
import oracle.rat.tfa.util.Output;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads an SRDC XML file: the srdc element with its name attribute, and its parameter and
 * component elements, each with a name attribute.
 */
public class SrdcXMLReader {

	private static final SrdcXMLReader instance = new SrdcXMLReader();

	public static SrdcXMLReader getInstance() {
		return instance;
	}

	/**
	 * The collection the file describes, or null when it cannot be read.
	 */
	public SrdcCollection processXML(String xmlFile) {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbFactory.newDocumentBuilder().parse(new File(xmlFile));
			SrdcCollection collection = new SrdcCollection(doc.getDocumentElement().getAttribute("name"));
			// getElementsByTagName searches all descendants, so nested parameter elements count as
			// well; a missing name attribute adds an empty string.
			NodeList nList = doc.getElementsByTagName("parameter");
			for (int i = 0; i < nList.getLength(); i++) {
				collection.addParameter(((Element) nList.item(i)).getAttribute("name"));
			}
			nList = doc.getElementsByTagName("component");
			for (int i = 0; i < nList.getLength(); i++) {
				collection.addComponent(((Element) nList.item(i)).getAttribute("name"));
			}
			return collection;
		} catch (Exception e) {
			Output.print("Could not read the SRDC in " + xmlFile + ": " + e.getMessage());
			// Any failure, including a rejected DOCTYPE, is printed and gives null, so callers
			// must test the result.
			return null;
		}
	}
}
