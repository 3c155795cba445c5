/*
 * Loads, once and on first use, the mapping from an event name to the SRDC collection that the
 * event fires. The data comes from the autosrdc elements of autosrdc_mappings.xml. Each element
 * gives the event key, the SRDC name, its file and a comma-separated list of parameters, and these
 * become one AutoSRDCType. Callers reach the live map through getInstance().getAutoSrdcs().
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.AutoSRDCType;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The events that fire an SRDC collection, read once from autosrdc_mappings.xml in the resources
 * directory.
 */
public class AutoSRDCMappings {

	private static AutoSRDCMappings instance;

	private HashMap<String, AutoSRDCType> autoSrdcs = new HashMap<String, AutoSRDCType>();

	private AutoSRDCMappings() {
		String xmlFile = Properties.resourcesDir + File.separator + "autosrdc_mappings.xml";
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbFactory.newDocumentBuilder().parse(new File(xmlFile));
			NodeList nList = doc.getElementsByTagName("autosrdc");
			for (int i = 0; i < nList.getLength(); i++) {
				Element e = (Element) nList.item(i);
				List<String> parameters = new ArrayList<String>();
				// Blank items are dropped and the rest trimmed. " database, ,event_time" gives
				// [database, event_time], and an absent attribute gives an empty list.
				for (String p : e.getAttribute("parameters").split(",")) {
					if (!p.trim().isEmpty()) {
						parameters.add(p.trim());
					}
				}
				// A second element for the same event replaces the first, since the map keeps one
				// entry per key.
				autoSrdcs.put(e.getAttribute("event"), new AutoSRDCType(e.getAttribute("srdc"), e.getAttribute("file"), parameters));
			}
		} catch (Exception e) {
			// Mappings read before the failure stay in the map, so a partly bad file still gives
			// some mappings.
			Output.print("Could not read the auto SRDC mappings in " + xmlFile + ": " + e.getMessage());
		}
	}

	public static synchronized AutoSRDCMappings getInstance() {
		if (instance == null) {
			instance = new AutoSRDCMappings();
		}
		return instance;
	}

	/**
	 * The SRDC type of each mapped event, by event name.
	 */
	public HashMap<String, AutoSRDCType> getAutoSrdcs() {
		return autoSrdcs;
	}
}
