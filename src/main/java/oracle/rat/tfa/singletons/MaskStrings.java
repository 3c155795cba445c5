/*
 * Loads, once and on first use, the pairs of original text and replacement from the maskstring
 * elements of mask_strings.xml into MaskString objects. Unlike the other readers in this package,
 * it creates the vector only after the file has parsed. So getMaskStrings returns null, not an
 * empty vector, when the file is missing or malformed.
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.MaskString;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The names to mask, read once from mask_strings.xml in the resources directory.
 */
public class MaskStrings {

	private static MaskStrings instance;

	private Vector<MaskString> maskStrings;

	private MaskStrings() {
		String xmlFile = Properties.resourcesDir + File.separator + "mask_strings.xml";
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbFactory.newDocumentBuilder().parse(new File(xmlFile));
			NodeList nList = doc.getElementsByTagName("maskstring");
			// Created here and not at the field. A file that cannot be read therefore leaves the
			// field null, and callers must check for that.
			maskStrings = new Vector<MaskString>();
			for (int i = 0; i < nList.getLength(); i++) {
				Element e = (Element) nList.item(i);
				maskStrings.add(new MaskString(e.getAttribute("original"), e.getAttribute("replacement")));
			}
		} catch (Exception e) {
			Output.print("Could not read the mask strings in " + xmlFile + ": " + e.getMessage());
		}
	}

	public static synchronized MaskStrings getInstance() {
		if (instance == null) {
			instance = new MaskStrings();
		}
		return instance;
	}

	/**
	 * The mask strings, or null when the file could not be read.
	 */
	public Vector<MaskString> getMaskStrings() {
		return maskStrings;
	}
}
