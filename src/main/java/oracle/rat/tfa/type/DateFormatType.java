/*
 * Pairs a key with a date-finding expression and a format mask. Both are compiled once in the
 * constructor, so every line scanned reuses them. getDatePattern finds a date in a line, and
 * getDate turns the text found into a Date. getDate takes the zone from the text when it has an
 * offset and from the system default otherwise. Every parse failure comes out as a checked
 * ParseException.
 */
package oracle.rat.tfa.type;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A date format found in log lines: the expression that finds the date in a line, and the format
 * mask (a java.time pattern) that reads it. A date without a zone offset is read in the local
 * zone.
 */
public class DateFormatType {

	private String key;
	private String datePatternExpression;
	private String formatMask;
	private String exampleDate;
	private Pattern datePattern;
	private DateTimeFormatter formatter;

	public DateFormatType(String key, String datePatternExpression, String formatMask, String exampleDate) {
		this.key = key;
		this.datePatternExpression = datePatternExpression;
		this.formatMask = formatMask;
		this.exampleDate = exampleDate;
		// Wrapping the expression in parentheses makes group 1 the whole match, whatever groups
		// the expression has of its own.
		this.datePattern = Pattern.compile("(" + datePatternExpression + ")");
		// Locale.US keeps month and day names in English, so "Mon Jan 05" parses whatever the
		// system locale is.
		this.formatter = DateTimeFormatter.ofPattern(formatMask, Locale.US);
	}

	/**
	 * The expression, with the whole date as group 1.
	 */
	public Pattern getDatePattern() {
		return datePattern;
	}

	/**
	 * Reads a date written in this format.
	 */
	public Date getDate(String dateString) throws ParseException {
		try {
			TemporalAccessor parsed = formatter.parse(dateString.trim());
			// A mask with an offset field such as XXX reads "+02:00", and that offset is used.
			// Without one, the wall-clock time is placed in the JVM's default zone.
			ZoneId zone = parsed.isSupported(ChronoField.OFFSET_SECONDS) ? ZoneOffset.from(parsed)
					: ZoneId.systemDefault();
			// LocalDateTime.from needs both date and time fields. A mask with only a date fails
			// here and comes out as a ParseException below.
			return Date.from(LocalDateTime.from(parsed).atZone(zone).toInstant());
		} catch (DateTimeParseException e) {
			// The parser's error index becomes the offset of the ParseException.
			throw new ParseException(e.getMessage(), e.getErrorIndex());
		} catch (RuntimeException e) {
			// Other failures, such as a missing time field, have no position, so offset 0 is given
			// and the input text goes into the message.
			throw new ParseException(dateString + ": " + e.getMessage(), 0);
		}
	}

	public String getKey() {
		return key;
	}

	public String getDatePatternExpression() {
		return datePatternExpression;
	}

	public String getFormatMask() {
		return formatMask;
	}

	public String getExampleDate() {
		return exampleDate;
	}
}
