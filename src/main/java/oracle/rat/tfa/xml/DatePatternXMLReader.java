/*
 * Loads date formats from an XML file into the caller's Vector of DateFormatType. A self-check
 * runs each pattern's own example through its expression and its mask. DOCTYPE declarations are
 * rejected, so such a file is reported as unreadable.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.util.Output;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the date patterns file: one datepattern element a format, with its key attribute and its
 * expression, mask and example elements.
 */
public class DatePatternXMLReader {

	/**
	 * Adds the patterns of the file to the list; a file that cannot be read adds none.
	 */
	public static void processXML(Vector<DateFormatType> datePatterns, String xmlFile) {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbFactory.newDocumentBuilder().parse(new File(xmlFile));
			NodeList nList = doc.getElementsByTagName("datepattern");
			for (int i = 0; i < nList.getLength(); i++) {
				Element e = (Element) nList.item(i);
				// A missing key attribute gives an empty string. A missing child element makes
				// text() throw, which stops the loop, and the patterns already added stay in the
				// Vector.
				datePatterns.add(new DateFormatType(e.getAttribute("key"), text(e, "expression"), text(e, "mask"),
						text(e, "example")));
			}
		} catch (Exception e) {
			Output.print("Could not read the date patterns in " + xmlFile + ": " + e.getMessage());
		}
	}

	private static String text(Element e, String tag) {
		return e.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	/**
	 * Prints, for each pattern, whether its example date is found and read.
	 */
	public static void test(Vector<DateFormatType> datePatterns) {
		for (DateFormatType dft : datePatterns) {
			String result;
			try {
				// matches() requires the whole example to fit the expression; only then is the
				// mask used to read it as a date.
				result = dft.getDatePattern().matcher(dft.getExampleDate()).matches()
						? String.valueOf(dft.getDate(dft.getExampleDate())) : "expression does not match";
			} catch (Exception e) {
				result = "mask does not read it: " + e.getMessage();
			}
			System.out.println(dft.getKey() + " : " + dft.getExampleDate() + " : " + result);
		}
	}
}
