/*
 * Pairs a date with the DateFormatType that read it, so the caller knows which format produced the
 * date.
 */
package oracle.rat.tfa.util;

import java.util.Date;

import oracle.rat.tfa.type.DateFormatType;

/**
 * A date found in a log line, with the format that found it.
 */
public class DateSearchResult {

	private DateFormatType dft;
	private Date dateFound;

	public DateSearchResult(DateFormatType dft, Date dateFound) {
		this.dft = dft;
		this.dateFound = dateFound;
	}

	public DateFormatType getDft() {
		return dft;
	}

	public Date getDateFound() {
		return dateFound;
	}
}
