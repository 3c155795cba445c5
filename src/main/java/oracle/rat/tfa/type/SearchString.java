/*
 * Describes one event from search_strings.xml. AllSearchStrings builds it with the id, the name,
 * the piece pattern and the expression, then sets the rest through setters and the public fields.
 * The pattern feeds the search-string index, which narrows which strings are tried on a line, and
 * ismatchString then confirms the line with the compiled expression. The flags and trim buffers
 * are plain values whose meaning lies with the code that reads them. The lists are live and are
 * filled in place by callers.
 */
package oracle.rat.tfa.type;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An event that the scanners look for in log files: its id and name, the plain text pieces that
 * find it in the search-string index (pieces end with ':' and are joined by '#'), the regular
 * expression that confirms a line, the file types it applies to, and what a match leads to.
 */
public class SearchString {

	/** The event name; ERRORCODE in it stands for the error number found in the line. */
	public String eventName;
	/** Comma-separated names of the values that the expression's groups capture, or null. */
	public String entities;
	/** Tags added to the event documents, or null. */
	public String tags;

	private String eventId;
	private String pattern;
	private String searchString;
	private Pattern regex;
	private List<String> searchFiles = new ArrayList<String>();
	private int score;
	private boolean generateTrim;
	private boolean disableInADE;
	private boolean notify;
	private boolean clusterwide;
	private long eventStartTrimBuffer;
	private long eventEndTrimBuffer;
	private List<String> extraFilesToCollect = new ArrayList<String>();

	public SearchString(String eventId, String eventName, String pattern, String searchString) {
		this.eventId = eventId;
		this.eventName = eventName;
		this.pattern = pattern;
		this.searchString = searchString;
		// Compiled once here so that every line scanned reuses it. An invalid expression throws
		// PatternSyntaxException, and the object is never made.
		this.regex = Pattern.compile(searchString);
	}

	/**
	 * Whether the line holds the event.
	 */
	public boolean ismatchString(String line) {
		// find() accepts a match anywhere in the line, so the expression needs no leading or
		// trailing ".*".
		return regex.matcher(line).find();
	}

	public String getEventId() {
		return eventId;
	}

	public String getPattern() {
		return pattern;
	}

	public String getSearchString() {
		return searchString;
	}

	/**
	 * Returns the live list. AllSearchStrings adds the file types to it directly.
	 */
	public List<String> getSearchFiles() {
		return searchFiles;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public boolean getGenerateTrim() {
		return generateTrim;
	}

	public void setGenerateTrim(boolean generateTrim) {
		this.generateTrim = generateTrim;
	}

	public boolean isDisableInADE() {
		return disableInADE;
	}

	public void setDisableInADE(boolean disableInADE) {
		this.disableInADE = disableInADE;
	}

	public boolean isNotify() {
		return notify;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public boolean isClusterwide() {
		return clusterwide;
	}

	public void setClusterwide(boolean clusterwide) {
		this.clusterwide = clusterwide;
	}

	/** Milliseconds before the event that a collection for it covers. */
	public long getEventStartTrimBuffer() {
		return eventStartTrimBuffer;
	}

	/**
	 * Stays 0 when AllSearchStrings finds no before attribute.
	 */
	public void setEventStartTrimBuffer(long eventStartTrimBuffer) {
		this.eventStartTrimBuffer = eventStartTrimBuffer;
	}

	/** Milliseconds after the event that a collection for it covers. */
	public long getEventEndTrimBuffer() {
		return eventEndTrimBuffer;
	}

	/**
	 * Stays 0 when AllSearchStrings finds no after attribute.
	 */
	public void setEventEndTrimBuffer(long eventEndTrimBuffer) {
		this.eventEndTrimBuffer = eventEndTrimBuffer;
	}

	/** The components whose files a collection for the event also takes. */
	public List<String> getExtraFilesToCollect() {
		// Starts empty and has no setter, so callers add to the list this returns.
		return extraFilesToCollect;
	}
}
