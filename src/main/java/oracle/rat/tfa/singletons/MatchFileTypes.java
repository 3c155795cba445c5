/*
 * Builds, once and on first use, the file types from file_types.xml. Each type is a name, a
 * file-name expression and the expressions of the date patterns it uses. The datepattern keys of
 * each filetype are resolved through DatePatterns, so that singleton is loaded during this
 * constructor if it is not loaded yet. getFileType tries the types in file order and returns the
 * first one whose expression matches the whole short name, so an earlier, broader type hides a
 * later one.
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The file types, read once from file_types.xml in the resources directory, in their order there.
 * The date pattern keys of each type are turned into the patterns' expressions.
 */
public class MatchFileTypes {

	private static MatchFileTypes instance;

	private Vector<FileType> fileTypes = new Vector<FileType>();

	private MatchFileTypes() {
		String xmlFile = Properties.resourcesDir + File.separator + "file_types.xml";
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbFactory.newDocumentBuilder().parse(new File(xmlFile));
			NodeList nList = doc.getElementsByTagName("filetype");
			for (int i = 0; i < nList.getLength(); i++) {
				Element e = (Element) nList.item(i);
				// An invalid filename expression throws in FileType and ends the read here. The
				// types added before it are kept.
				FileType fileType = new FileType(e.getAttribute("name"), e.getAttribute("filename"));
				NodeList keys = e.getElementsByTagName("datepattern");
				for (int j = 0; j < keys.getLength(); j++) {
					String key = keys.item(j).getTextContent().trim();
					// A key that no date pattern has adds nothing. A key that two patterns share
					// adds both, in DatePatterns order.
					for (DateFormatType dft : DatePatterns.getInstance().getDatePatterns()) {
						if (dft.getKey().equals(key)) {
							fileType.getDatePatterns().add(dft.getDatePatternExpression());
						}
					}
				}
				fileTypes.add(fileType);
			}
		} catch (Exception e) {
			Output.print("Could not read the file types in " + xmlFile + ": " + e.getMessage());
		}
	}

	public static synchronized MatchFileTypes getInstance() {
		if (instance == null) {
			instance = new MatchFileTypes();
		}
		return instance;
	}

	public Vector<FileType> getFileTypes() {
		return fileTypes;
	}

	/**
	 * The name of the first type that a file of this short name is of, or null.
	 */
	public String getFileType(String shortName) {
		// For "alert.log", a type with ".*\\.log" listed before one with "alert\\.log" wins. A
		// name that no type matches gives null.
		for (FileType fileType : fileTypes) {
			if (fileType.matches(shortName)) {
				return fileType.getName();
			}
		}
		return null;
	}
}
