/*
 * Checks MatchDates.searchForDate against one sample line for each shipped date format. For each
 * line the test expects the parsed Date. It also expects the file entity to keep the expression of
 * the matched format, and it dates the same line again through that stored expression. The keys of
 * the matched formats must equal the keys DatePatterns ships. Two negative cases close the test: a
 * line with no date, and a file whose stored expression does not fit the line.
 */
package oracle.rat.tfa.singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import oracle.rat.tfa.TestHome;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.util.DateSearchResult;

public class MatchDatesTest {

	private static Date local(String isoLocal) {
		// Reads a zoneless ISO date-time in the JVM's default zone, so expectations for formats
		// without an offset hold on any machine: "2019-03-07T10:11:12" is that wall-clock time
		// wherever the test runs.
		return Date.from(LocalDateTime.parse(isoLocal).atZone(ZoneId.systemDefault()).toInstant());
	}

	private static FileEntity file(String shortName, String type) {
		return new FileEntity("/tmp/" + shortName, shortName, type, "rdbms", "orcl", "orcl", "host1");
	}

	@Test
	public void eachShippedFormatIsFoundInALogLine() throws Exception {
		TestHome.make();
		String[][] cases = {
				{ "alert_orcl.log", "ALERT", "2019-03-14T10:11:12.123456+01:00" },
				{ "alert_orcl.log", "ALERT", "Thu Mar  7 10:11:12 2019" },
				{ "alert.log", "CRSALERT", "2019-03-14 10:11:12.123: [crsd(1234)]CRS-5822: Disconnected" },
				{ "listener.log", "OTHER", "*** 2019-03-14 10:11:12.123" } };
		// The first line carries +01:00, so 10:11:12.123456 becomes 09:11:12.123 UTC; a Date keeps
		// milliseconds only, so the 456 microseconds are not expected.
		Date[] expected = { Date.from(Instant.parse("2019-03-14T09:11:12.123Z")), local("2019-03-07T10:11:12"),
				local("2019-03-14T10:11:12.123"), local("2019-03-14T10:11:12.123") };
		Set<String> keysFound = new HashSet<String>();
		for (int i = 0; i < cases.length; i++) {
			FileEntity fe = file(cases[i][0], cases[i][1]);
			DateSearchResult r = MatchDates.getInstance().searchForDate(cases[i][2], fe);
			assertEquals(cases[i][2], expected[i], r.getDateFound());
			assertEquals(r.getDft().getDatePatternExpression(), fe.getDatePattern());
			// the stored pattern dates the next line of the file alone
			assertEquals(expected[i], MatchDates.getInstance().searchForDate(cases[i][2], fe).getDateFound());
			keysFound.add(r.getDft().getKey());
		}
		Set<String> shipped = new HashSet<String>();
		for (DateFormatType dft : DatePatterns.getInstance().getDatePatterns()) {
			shipped.add(dft.getKey());
		}
		// Adding a format to DatePatterns makes this fail until a sample line for it joins the
		// cases.
		assertEquals(shipped, keysFound);

		FileEntity fe = file("alert_orcl.log", "ALERT");
		assertNull(MatchDates.getInstance().searchForDate("ORA-00600: internal error code", fe));
		// a file whose stored pattern no longer dates its lines gets no date from the others
		fe.setDatePattern(DatePatterns.getInstance().getDatePatterns().get(1).getDatePatternExpression());
		// Without a stored expression this same line is dated, as the first case shows.
		assertNull(MatchDates.getInstance().searchForDate("2019-03-14T10:11:12.123456+01:00", fe));
	}
}
