/*
 * Finds a timestamp inside a line of text by running the line through configured date patterns and
 * parsing the first match into a Date. Each object takes the pattern list from DatePatterns when
 * it is built, and again at the start of every searchForDate call. The two-argument searchForDate
 * prefers, in order, the pattern already recorded on the file entity, then the patterns listed for
 * the file's type, then every loaded pattern. The three-argument form goes straight to the last
 * step and runs only when clock adjustment is on. In searchForDate a parsed year of 1970 is
 * replaced by the file's year when one is known.
 */
package oracle.rat.tfa.singletons;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.DateSearchResult;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.xml.DatePatternXMLReader;

public class MatchDates {

	private  static MatchDates instance;
	private String dateSubstring;

	private static Object lockme = new Object();

	/**
	 * The order of this list decides which pattern wins when several could match the same line.
	 */
	private Vector<DateFormatType> datePatterns = new Vector<DateFormatType>(); 

	private boolean setupComplete = false;

	private MatchDates(){
		setup();
	}

	/**
	 * Returns a fresh object on each call rather than a shared one, so each caller loads the
	 * pattern list again through the constructor.
	 */
	public static MatchDates getInstance(){

		return new MatchDates();

	}

	private void setup(){
		// Points this object at the list held by the DatePatterns singleton, so the searches that
		// follow use whatever that singleton currently holds.
		this.datePatterns = DatePatterns.getInstance().getDatePatterns();
	}

	/**
	 * Applies one known format without trying any others. The compiled pattern is searched as it
	 * is, its capture groups are tried in order, and the first non-blank one is trimmed and
	 * parsed. Returns null when nothing matches or parsing throws; a 1970 year is only logged
	 * here, not corrected.
	 */
	public DateSearchResult searchReuseFormat(String dateString,
			DateFormatType dateFormatType) {

		Pattern p = dateFormatType.getDatePattern();
		Scanner s = null;
		try {
			s = new Scanner(dateString);
			// findInLine returns null when there is no match, so match() is reached only after a
			// successful search.
			if (s.findInLine(p) != null) {
				MatchResult result = s.match();

				for (int i = 1; i <= result.groupCount(); i++) {
					String substring = result.group(i);

					if (substring != null && substring.trim().length() > 0) {
						Date dateFound = dateFormatType.getDate(substring.trim());

						Calendar cal = Calendar.getInstance();
						cal.setTime(dateFound);
						if (cal.get(Calendar.YEAR) == 1970) {
							Output.printTrace("B) Year is 1970 !!!",1);
						}

						return new DateSearchResult(dateFormatType, dateFound);
					}
				}
			}
		} catch(IllegalStateException e){
			Output.print("MatchDates : IllegalStateException in searchReuseFormat: " + e.getMessage());
		} catch (Exception e) {
			Output.print("MatchDates : Exception in searchReuseFormat: " + e.getMessage());
		}finally {
			if (s != null) {
				s.close();
			}
		}

		return null;

	}

	/**
	 * Returns null at once unless clockAdjustEnabled is true. Otherwise it tries every loaded
	 * pattern in list order and returns on the first that both matches and parses. It also records
	 * that pattern on the file entity so later lines from the file can reuse it.
	 */
	public DateSearchResult searchForDate(String dateString, FileEntity fileEntity,boolean clockAdjustEnabled) {


		if ( clockAdjustEnabled == false )
			return null;

		setup();

		String datePattern = null;
		Integer fileYear = null;

		if (fileEntity != null) {
			fileYear = fileEntity.getFileYear(); 
			datePattern = fileEntity.getDatePattern();
		}
		
		for (DateFormatType dateFormatType : datePatterns) {

			String datePatternExpression = dateFormatType
					.getDatePatternExpression();
			String key = dateFormatType.getKey();

			Output.printTrace("Date String is : " + dateString,3);
			Output.printTrace(
					"Testing using datePattern key : "
					+ key + " -- " + datePatternExpression,3);

			Scanner s2 = null;

			try {

				Date dateFound = null;

				s2 = new Scanner(dateString);

				// The expression is wrapped in parentheses so that group 1 is the whole matched
				// text; the loop below therefore returns or throws on its first pass.
				s2.findInLine("(" + datePatternExpression + ")");

				// Without a match this throws IllegalStateException, which the catch below turns
				// into a move to the next pattern.
				MatchResult result2 = s2.match();

				for (int i = 1; i <= result2.groupCount(); i++) {

					String substring = result2.group(i);

					Output.printTrace("==>  Date substring found: "
							+ substring + " dateFormatType : "
							+ dateFormatType.getDatePatternExpression()
							+ " formatMask : " + dateFormatType.getFormatMask()
							+ " example date : " + dateFormatType.getExampleDate()
							+ " key : " + key,3);

					dateFound = dateFormatType.getDate(substring);

					Output.printTrace("==> Date found : " + dateFound,3);

					Calendar cal = Calendar.getInstance();
					cal.setTime(dateFound);
					// A year of 1970 is taken to mean the format carries no year. The file's year,
					// when known, is put in its place, while month, day and time stay as parsed.
					if (cal.get(Calendar.YEAR) == 1970) {
						Output.printTrace("Year is 1970 !!!",3);

						if (fileYear != null) {
							cal.set(Calendar.YEAR, fileYear.intValue());
						}

						dateFound = cal.getTime();

					}

					if (fileEntity != null) {
						fileEntity.setDatePattern(datePatternExpression);
					}

					DateSearchResult dSearchResult = new DateSearchResult(
							dateFormatType, dateFound);
					return dSearchResult;
				}

			} catch (java.lang.IllegalStateException e) {
				Output.printTrace("No Match Result in Scanner",3);
			} catch (Exception e) {
				// Any other failure, including a parse error or a null date reaching setTime, is
				// printed, and the next pattern is tried.
				e.printStackTrace();
			} finally {
				if (null != s2) {
					s2.close();
				}
			}
		}

		return null;

	}

	/**
	 * Chooses patterns by what is known about the file: its recorded pattern alone, otherwise its
	 * type's patterns, otherwise all patterns. A null fileEntity goes straight to the all-patterns
	 * search.
	 */
	public DateSearchResult searchForDate(String dateString,
			FileEntity fileEntity) {

		setup();

		String datePattern = null;
		Integer fileYear = null;
		Scanner s = null;

		boolean useDfOnly = false;
		// first we look at fileType; if fileType not found; then need to check
		// for all filetypes ...
		if (fileEntity != null) {
			fileYear = fileEntity.getFileYear(); 
			datePattern = fileEntity.getDatePattern();
			useDfOnly  = fileEntity.isUseDfOnly();
		}
		// if we know the date pattern we will use that pattern to process the file ...
		if (datePattern != null) {

			Output.printTrace("Using datePattern " + datePattern + " to process file : " + fileEntity.getFileName() + 
					" with type = " + fileEntity.getType(),3);

			// The recorded pattern must equal a loaded expression exactly; if none does, no other
			// pattern is tried.
			DateFormatType dateFormatType = getDateFormatType(datePattern);

			if (dateFormatType == null) {
				Output.printTrace(
						"Could NOT find matching date pattern for file "
								+ fileEntity.getFileName() + " with datePattern "
								+ datePattern + " : ",3);
				return null;
			}

			String datePatternExpression = dateFormatType
					.getDatePatternExpression();
			String key = dateFormatType.getKey();

			try {

				s = new Scanner(dateString);

				s.findInLine("(" + datePatternExpression + ")");

				MatchResult result = s.match();

				// Groups are tried in order. A group that fails to parse is skipped, so an inner
				// group of the expression can still yield a date, and a null date is passed over
				// the same way.
				for (int i = 1; i <= result.groupCount(); i++) {

					String substring = result.group(i);

					Date dateFound = null;

					try {
						dateFound = dateFormatType.getDate(substring);
					} catch (ParseException e) {
						e.printStackTrace();
						continue;
					}
					if (dateFound != null) {
						Calendar cal = Calendar.getInstance();
						cal.setTime(dateFound);
						if (cal.get(Calendar.YEAR) == 1970) {
							Output.printTrace("Year is 1970 !!!",3);

							if (fileYear != null) {
								cal.set(Calendar.YEAR, fileYear
										.intValue());
							}

							dateFound = cal.getTime();

						}

						DateSearchResult dSearchResult = new DateSearchResult(
								dateFormatType, dateFound);

						return dSearchResult;
					}
				}

			} catch (java.lang.IllegalStateException e) {

				// In this branch a missing match or any error ends the search with null instead of
				// falling back to other patterns.
				Output.printTrace("No match result in scanner",3);
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (null != s) {
					s.close();
				}
			}

		} else {

			// With no recorded pattern and useDfOnly set, no pattern search is attempted.
			if (useDfOnly)
				return null;
			
			Vector<FileType> fTypes = MatchFileTypes.getInstance().getFileTypes();

			// Indexes file types by name so the entity's type string can be looked up; a later
			// entry with the same name replaces an earlier one.
			Map<String, FileType> fileTypeMap = new HashMap<String, FileType>();

			for (FileType fType : fTypes) {
				fileTypeMap.put(fType.getName(), fType);
			}

			FileType fType = fileEntity != null ? fileTypeMap.get(fileEntity.getType()) : null;

			if ((fType != null) && (fType.getDatePatterns().size() > 0)) {

				for (String datePattern2 : fType.getDatePatterns()) {

					// Patterns listed for the type that are not among the loaded expressions are
					// logged and skipped.
					DateFormatType dateFormatType = getDateFormatType(datePattern2);

					if (dateFormatType == null) {

						Output.printTrace(
								"Could NOT find matching date pattern for file "
										+ fileEntity.getFileName() + " with datePattern "
										+ datePattern2 + " : ",3);
						continue;
					}

					String datePatternExpression = dateFormatType
							.getDatePatternExpression();
					String key = dateFormatType.getKey();

					Output.printTrace("Date String is : " + dateString,3);
					Output.printTrace(
							"Testing using datePattern key : "
							+ key + " -- " + datePatternExpression,3);

					Scanner s2 = null;

					try {

						Date dateFound = null;

						s2 = new Scanner(dateString);

						s2.findInLine("(" + datePatternExpression + ")");

						MatchResult result2 = s2.match();

						for (int i = 1; i <= result2.groupCount(); i++) {

							String substring = result2.group(i);

							Output.printTrace("==>  Date substring found: "
									+ substring + " dateFormatType : "
									+ dateFormatType.getDatePatternExpression()
									+ " formatMask : "
									+ dateFormatType.getFormatMask()
									+ " example date : "
									+ dateFormatType.getExampleDate() + " key : "
									+ key,3);

							dateFound = dateFormatType.getDate(substring);

							Output.printTrace("==> Date found : " + dateFound,3);

							Calendar cal = Calendar.getInstance();
							cal.setTime(dateFound);
							if (cal.get(Calendar.YEAR) == 1970) {
								Output.printTrace("Year is 1970 !!!",3);

								if (fileYear != null) {
									cal.set(Calendar.YEAR, fileYear.intValue());
								}

								dateFound = cal.getTime();

							}

							if (fileEntity != null) {
								// Recording the pattern makes the next call for this file take the
								// single-pattern branch above.
								fileEntity.setDatePattern(datePatternExpression);
							}

							DateSearchResult dSearchResult = new DateSearchResult(
									dateFormatType, dateFound);
							return dSearchResult;
						}

					} catch (java.lang.IllegalStateException e) {
						Output.printTrace("No Match Result in Scanner",3);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (null != s2) {
							s2.close();
						}
					}

				}
			} else {

				// With no usable file type, every loaded pattern is tried in list order, the same
				// way as in the three-argument overload.
				for (DateFormatType dateFormatType : datePatterns) {

					String datePatternExpression = dateFormatType
							.getDatePatternExpression();
					String key = dateFormatType.getKey();

					Output.printTrace("Date String is : " + dateString,3);
					Output.printTrace(
							"Testing using datePattern key : "
							+ key + " -- " + datePatternExpression,3);

					Scanner s2 = null;

					try {

						Date dateFound = null;

						s2 = new Scanner(dateString);

						s2.findInLine("(" + datePatternExpression + ")");

						MatchResult result2 = s2.match();

						for (int i = 1; i <= result2.groupCount(); i++) {

							String substring = result2.group(i);

							Output.printTrace("==>  Date substring found: "
									+ substring + " dateFormatType : "
									+ dateFormatType.getDatePatternExpression()
									+ " formatMask : "
									+ dateFormatType.getFormatMask()
									+ " example date : "
									+ dateFormatType.getExampleDate() + " key : "
									+ key,3);

							dateFound = dateFormatType.getDate(substring);

							Output.printTrace("==> Date found : " + dateFound,3);

							Calendar cal = Calendar.getInstance();
							cal.setTime(dateFound);
							if (cal.get(Calendar.YEAR) == 1970) {
								Output.printTrace("Year is 1970 !!!",3);

								if (fileYear != null) {
									cal.set(Calendar.YEAR, fileYear.intValue());
								}

								dateFound = cal.getTime();

							}

							if (fileEntity != null) {
								fileEntity.setDatePattern(datePatternExpression);
							}

							DateSearchResult dSearchResult = new DateSearchResult(
									dateFormatType, dateFound);
							return dSearchResult;
						}

					} catch (java.lang.IllegalStateException e) {
						Output.printTrace("No Match Result in Scanner",3);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (null != s2) {
							s2.close();
						}
					}
				}
			}

		}
		return null;

	}

	/**
	 * Loads patterns from a fixed XML path and prints every group each pattern finds in a test
	 * line, along with its parsed date. Unlike the search methods, it does not stop at the first
	 * match.
	 */
	public static void main(String[] args) {

		String s1 = "zzz ***07/13/11 16:41:05:";

		Vector<DateFormatType> datePatterns = new Vector<DateFormatType>();
		DatePatternXMLReader.processXML(datePatterns,
				"/home/tfauser/Desktop/date_patterns.xml");
		DatePatternXMLReader.test(datePatterns);

		Scanner s = null;
		MatchResult result = null;

		String key = null;
		Pattern datePattern = null;

		for (DateFormatType dateFormatType2 : datePatterns) {

			datePattern = dateFormatType2.getDatePattern();
			key = dateFormatType2.getKey();

			s = new Scanner(s1);

			s.findInLine(datePattern);

			try {

				result = s.match();

				System.out.println("result : " + result);

				for (int i = 1; i <= result.groupCount(); i++) {

					String substring = result.group(i);

					System.out.println("==>  Date substring found: " + substring
							+ " dateFormatType : "
							+ dateFormatType2.getDatePatternExpression()
							+ " formatMask : " + dateFormatType2.getFormatMask()
							+ " example date : " + dateFormatType2.getExampleDate()
							+ " key : " + key);

					Date dateFound = dateFormatType2.getDate(substring
							.trim());

					System.out.println("==> Date found : " + dateFound);

					Calendar cal = Calendar.getInstance();
					cal.setTime(dateFound);
					if (cal.get(Calendar.YEAR) == 1970) {
						System.out.println("Year is 1970 !!!");
						cal.getTime();
					}
				}

			} catch (java.lang.IllegalStateException e) {
				Output.printTrace("No Match Result in Scanner",3);
			} catch (Exception e) {
				e.printStackTrace();
			}

			s.close();
			
		}

	}// main method

	/**
	 * Linear lookup by exact expression text: returns the first matching format, or null when none
	 * is loaded.
	 */
	private DateFormatType getDateFormatType(String datePattern) {

		for (DateFormatType dateFormatTypeX : datePatterns) {
			if (datePattern.equals(dateFormatTypeX.getDatePatternExpression())) {
				return dateFormatTypeX;
			}
		}
		return null;
	}

}// end of class
