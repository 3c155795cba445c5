package oracle.rat.tfa.singletons;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexUtils;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.type.InternalSearchString;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The search strings, read once from search_strings.xml in the resources directory.
 */
public class AllSearchStrings {

	private static AllSearchStrings instance;

	private Vector<SearchString> searchStrings = new Vector<SearchString>();

	private Vector<InternalSearchString> internalSearchStrings = new Vector<InternalSearchString>();

	private AllSearchStrings() {
		String xmlFile = Properties.resourcesDir + File.separator + "search_strings.xml";
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbFactory.newDocumentBuilder().parse(new File(xmlFile));
			NodeList nList = doc.getElementsByTagName("searchstring");
			for (int i = 0; i < nList.getLength(); i++) {
				Element e = (Element) nList.item(i);
				SearchString ss = new SearchString(e.getAttribute("id"), e.getAttribute("name"), text(e, "pattern"),
						text(e, "regex"));
				ss.getSearchFiles().addAll(Arrays.asList(e.getAttribute("files").split(",")));
				ss.setScore(e.hasAttribute("score") ? Integer.parseInt(e.getAttribute("score")) : 0);
				ss.setGenerateTrim(Boolean.parseBoolean(e.getAttribute("trim")));
				ss.setNotify(Boolean.parseBoolean(e.getAttribute("notify")));
				ss.setClusterwide(Boolean.parseBoolean(e.getAttribute("clusterwide")));
				ss.setDisableInADE(Boolean.parseBoolean(e.getAttribute("disableInADE")));
				ss.setEventStartTrimBuffer(e.hasAttribute("before") ? Long.parseLong(e.getAttribute("before")) : 0);
				ss.setEventEndTrimBuffer(e.hasAttribute("after") ? Long.parseLong(e.getAttribute("after")) : 0);
				ss.entities = e.hasAttribute("entities") ? e.getAttribute("entities") : null;
				ss.tags = e.hasAttribute("tags") ? e.getAttribute("tags") : null;
				searchStrings.add(ss);
			}
			nList = doc.getElementsByTagName("internalsearchstring");
			for (int i = 0; i < nList.getLength(); i++) {
				Element e = (Element) nList.item(i);
				internalSearchStrings.add(new InternalSearchString(e.getAttribute("regex"), e.getAttribute("file"),
						e.getAttribute("script")));
			}
		} catch (Exception e) {
			Output.print("Could not read the search strings in " + xmlFile + ": " + e.getMessage());
		}
		IndexGlobals.ssSearcher = indexSearchStrings();
	}

	/**
	 * An in-memory index of the search strings, one document a string: its id, the file types it
	 * applies to (without spaces), and its pattern as written and upper-cased.
	 */
	private TFAIndexSearcher indexSearchStrings() {
		TFAIndexer indexer = new TFAIndexer();
		try {
			for (SearchString ss : searchStrings) {
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("id", ss.getEventId());
				StringBuilder types = new StringBuilder();
				for (String type : ss.getSearchFiles()) {
					types.append(type.replace(" ", "")).append(' ');
				}
				fields.put("filetype", types.toString().trim());
				fields.put("pattern", ss.getPattern());
				fields.put("upper_pattern", ss.getPattern().toUpperCase());
				indexer.getIndexWriter().addDocument(TFAIndexUtils.toDocument(fields));
			}
			indexer.commit();
			return new TFAIndexSearcher(indexer.getIMIndex());
		} catch (IOException e) {
			Output.print("Could not index the search strings: " + e.getMessage());
			return null;
		}
	}

	private static String text(Element e, String tag) {
		return e.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	public static synchronized AllSearchStrings getInstance() {
		if (instance == null) {
			instance = new AllSearchStrings();
		}
		return instance;
	}

	public Vector<SearchString> getSearchStrings() {
		return searchStrings;
	}

	public Vector<InternalSearchString> getInternalSearchStrings() {
		return internalSearchStrings;
	}
}
