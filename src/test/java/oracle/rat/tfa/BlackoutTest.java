/*
 * JUnit tests of Blackout, each on a fresh home from TestHome.make, with the store closed through
 * DbManager after every test. Times are set relative to now with hours(n), so each blackout window
 * surrounds the moment the test runs.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.After;
import org.junit.Test;

import oracle.rat.tfa.db.DataAccessor.BlackoutEntityDA;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Blackout;

public class BlackoutTest {

	private static final long HOUR = 3600000L;

	@After
	public void closeStore() {
		DbManager.close();
	}

	private static Date hours(long n) {
		// A negative n gives a past time; for example, hours(-5) is five hours ago.
		return new Date(System.currentTimeMillis() + n * HOUR);
	}

	@Test
	public void blackoutEndedMoreThanFourHoursAgoIsRemoved() throws Exception {
		TestHome.make();
		Blackout.add("OS", "host1", "EV1", hours(-10), hours(-5), "old", false);
		Blackout.add("ASM", "asm1", "EV1", hours(-10), hours(-3), "recent", false);
		// The OS blackout ended five hours ago and the ASM one three hours ago, so only OS falls
		// outside the four-hour limit and size ends at 1.
		Blackout.removeExpired();
		assertNull(new BlackoutEntityDA().pIdx.get("OS"));
		assertNotNull(new BlackoutEntityDA().pIdx.get("ASM"));
		assertEquals(1, Blackout.size);
	}

	@Test
	public void eventOfBlackedOutTargetIsSuppressedWithinTheBlackoutOnly() throws Exception {
		TestHome.make();
		// Registers the event's file with target orcl, the target of the DATABASE blackout below.
		new FileEntityDA().pIdx.put(new FileEntity("/u01/alert_orcl.log", "rdbms", "orcl"));
		Blackout.add("DATABASE", "orcl", "ORA-00600", hours(-1), hours(1), "patching", false);
		String line = "ORA-00600: internal error code";
		assertTrue(Blackout.isValidBlackout(new EventMapEntity(new Date(), line, "ORA-", 0, 0, "/u01/alert_orcl.log", null, "ORA-00600")));
		// Events two hours ahead and two hours ago fall outside the window from one hour ago to
		// one hour ahead, so they are not blacked out.
		assertFalse(Blackout.isValidBlackout(new EventMapEntity(hours(2), line, "ORA-", 0, 0, "/u01/alert_orcl.log", null, "ORA-00600")));
		assertFalse(Blackout.isValidBlackout(new EventMapEntity(hours(-2), line, "ORA-", 0, 0, "/u01/alert_orcl.log", null, "ORA-00600")));
	}

	@Test
	public void databaseBlackoutCountsBesideAnAllTypeBlackoutOfAnotherTarget() throws Exception {
		TestHome.make();
		new FileEntityDA().pIdx.put(new FileEntity("/u01/alert_orcl.log", "rdbms", "orcl"));
		// An ALL blackout on another target must not hide the DATABASE blackout on orcl for the
		// same event.
		Blackout.add("ALL", "crs", "ORA-00600", hours(-1), hours(1), "crs work", false);
		Blackout.add("DATABASE", "orcl", "ORA-00600", hours(-1), hours(1), "patching", false);
		assertTrue(Blackout.isValidBlackout(new EventMapEntity(new Date(), "ORA-00600: internal error code", "ORA-", 0, 0,
				"/u01/alert_orcl.log", null, "ORA-00600")));
	}

	@Test
	public void addWithoutAnEventAddsNothing() throws Exception {
		TestHome.make();
		// add returns false for a null event and stores nothing under CRS.
		assertFalse(Blackout.add("CRS", "crsd", null, hours(-1), hours(1), "none", false));
		assertNull(new BlackoutEntityDA().pIdx.get("CRS"));
	}
}
