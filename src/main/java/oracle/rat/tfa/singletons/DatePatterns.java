/*
 * Holds the date formats in one vector, filled once by DatePatternXMLReader from date_patterns.xml
 * on the first getInstance. MatchFileTypes looks keys up in this vector.
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.util.Vector;

import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.xml.DatePatternXMLReader;

/**
 * The date formats of log lines, read once from date_patterns.xml in the resources directory.
 */
public class DatePatterns {

	private static DatePatterns instance;

	private Vector<DateFormatType> datePatterns = new Vector<DateFormatType>();

	private DatePatterns() {
		// The reader fills the vector it is given, so the field must already exist when this runs.
		DatePatternXMLReader.processXML(datePatterns, Properties.resourcesDir + File.separator + "date_patterns.xml");
	}

	public static synchronized DatePatterns getInstance() {
		if (instance == null) {
			instance = new DatePatterns();
		}
		return instance;
	}

	public Vector<DateFormatType> getDatePatterns() {
		return datePatterns;
	}
}
