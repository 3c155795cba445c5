/*
 * Checks that a blackout is kept in the store across a close and reopen, and that
 * config.properties values override defaults while unset keys keep them. The store is closed after
 * each test so the next home starts clean.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Blackout;

public class StoreAndConfigTest {

	@After
	public void closeStore() {
		DbManager.close();
	}

	@Test
	public void blackoutIsReadBackAfterReopen() throws Exception {
		TestHome.make();
		// The blackout lasts one hour; closing the store right after makes print read it back
		// through a reopened store.
		Blackout.add("DATABASE", "orcl", "ORA-00600", new Date(), new Date(System.currentTimeMillis() + 3600000L), "patching", false);
		DbManager.close();

		StringWriter out = new StringWriter();
		Blackout.print(new PrintWriter(out, true));
		// Printed fields are "!"-separated, with the target type and name in upper case and the
		// comment last.
		assertTrue(out.toString(), out.toString().startsWith("DATABASE!ORCL!ORA-00600!") && out.toString().trim().endsWith("!false!patching"));
	}

	@Test
	public void missingConfigKeyTakesDefaultAndPresentKeyOverrides() throws Exception {
		TestHome.make("maxLogCount=3");
		assertEquals(3, Global.getMaxLogCount());
		// maxLogSize is not set, so its default of 50 MiB (50 × 1048576 bytes) applies.
		assertEquals(50L * 1048576L, Global.getMaxLogSize());
	}
}
