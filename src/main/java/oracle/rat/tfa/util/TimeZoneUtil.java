/*
 * Compares the zone named by the TZ environment variable with the JVM's default zone at the
 * current instant.
 */
package oracle.rat.tfa.util;

import java.time.ZoneId;
import java.util.TimeZone;

/**
 * Time zone helpers.
 */
public class TimeZoneUtil {

	/**
	 * The whole hours by which the session's time zone (the TZ environment variable, when it names
	 * a zone) is ahead of the daemon's default time zone; 0 when they agree or TZ names none.
	 */
	public static int getDifferenceBetweenDefaultAndSessionTZ() {
		String tz = System.getenv("TZ");
		TimeZone session;
		try {
			// A missing TZ (a NullPointerException from trim) and an unknown id (a
			// DateTimeException) both end in the catch.
			session = TimeZone.getTimeZone(ZoneId.of(tz.trim()));
		} catch (RuntimeException e) {
			return 0;
		}
		long now = System.currentTimeMillis();
		// Offsets are in milliseconds and include daylight saving time. Integer division
		// truncates, so Asia/Kolkata against UTC gives 19800000 / 3600000 = 5.
		return (session.getOffset(now) - TimeZone.getDefault().getOffset(now)) / 3600000;
	}
}
