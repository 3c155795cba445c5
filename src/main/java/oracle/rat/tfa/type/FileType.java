/*
 * Holds one file type from file_types.xml: its name, a compiled file-name expression, and a list
 * of date pattern expressions that MatchFileTypes fills after construction.
 */
package oracle.rat.tfa.type;

import java.util.Vector;
import java.util.regex.Pattern;

/**
 * A kind of file the inventory knows by its name, with the date patterns (their expressions) that
 * its lines are dated with.
 */
public class FileType {

	private String name;
	private Pattern fileNamePattern;
	private Vector<String> datePatterns = new Vector<String>();

	public FileType(String name, String fileNamePattern) {
		this.name = name;
		this.fileNamePattern = Pattern.compile(fileNamePattern);
	}

	public String getName() {
		return name;
	}

	/**
	 * Whether a file of this short name is of this type.
	 */
	public boolean matches(String shortName) {
		// The whole name must match. ".*\\.log" accepts "a.log", but the expression "log" would
		// not.
		return fileNamePattern.matcher(shortName).matches();
	}

	public Vector<String> getDatePatterns() {
		return datePatterns;
	}
}
