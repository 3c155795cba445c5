/*
 * Holds one internal search string from search_strings.xml: the expression, compiled once, the
 * file type it applies to, and the script to run.
 */
package oracle.rat.tfa.type;

import java.util.regex.Pattern;

/**
 * A search string of the daemon's own: a line of its file type that matches runs a script from
 * the home's internal/scripts directory.
 */
public class InternalSearchString {

	private String searchString;
	private Pattern regex;
	private String searchFile;
	private String script;

	public InternalSearchString(String searchString, String searchFile, String script) {
		this.searchString = searchString;
		this.regex = Pattern.compile(searchString);
		this.searchFile = searchFile;
		this.script = script;
	}

	public boolean ismatch(String line) {
		// find() looks for the expression anywhere in the line, so "error" matches inside a longer
		// line without a surrounding ".*".
		return regex.matcher(line).find();
	}

	public String getSearchString() {
		return searchString;
	}

	/** The file type the string applies to. */
	public String getSearchFile() {
		return searchFile;
	}

	public String getScript() {
		return script;
	}
}
