/*
 * Drives LCMDriver end to end in a fresh test home: commands go through processCmd with their
 * output captured in text, and passes run on real trace files. newHome resets the LCMPolicy and
 * ArchiveStore singletons by reflection so each test reads its own config. runPass registers trace
 * directories, starts LCM, waits for the host's archive statistics file and stops LCM again. The
 * tests check segmenting and archiving in one pass, restore ranges, the checking and storing of
 * set commands, status messages and loading of the directories file.
 */
package oracle.tfa.lcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import oracle.rat.tfa.TestHome;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.lcm.archive.ArchiveStore;

public class LCMDriverTest {

	private final StringWriter text = new StringWriter();
	private final PrintWriter out = new PrintWriter(text, true);
	private File home;
	private File store;

	@After
	public void stop() throws Exception {
		// A test that fails while LCM runs would otherwise leave it running into the next test.
		if (LCMDriver.lcmState() != LCMDriver.LCMState.NOTSTARTED_OR_STOPED) {
			LCMDriver.stopLCM(out);
		}
		DbManager.close();
	}

	/** A new home whose LCM policy and archive store are read afresh from it. */
	private void newHome(String... configLines) throws Exception {
		home = TestHome.make(configLines);
		for (Field f : new Field[] { LCMPolicy.class.getDeclaredField("g_instance"),
				ArchiveStore.class.getDeclaredField("s_instance") }) {
			// Nulling the cached instances makes the next instance() call build them from the new
			// home; otherwise they keep the previous test's config.
			f.setAccessible(true);
			f.set(null, null);
		}
		store = new File(home, "store");
		store.mkdirs();
	}

	private File logFile(String dir, String name, int sizeBytes, int ageDays) throws Exception {
		// The same layout runPass registers, diag/rdbms/<db>/<db>/trace.
		File f = new File(home, "diag/rdbms/" + dir + "/" + dir + "/trace/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[sizeBytes]);
		// The content is sizeBytes zero bytes, and the modification time is set ageDays back to
		// make the file old.
		f.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(ageDays));
		return f;
	}

	/** Registers the databases' trace directories, runs one LCM pass through startLCM and stops. */
	private List<String> runPass(String... databases) throws Exception {
		StringBuilder lines = new StringBuilder();
		for (String db : databases) {
			// One row per database, in the form path|rdbms|name.
			lines.append(new File(home, "diag/rdbms/" + db + "/" + db + "/trace")).append("|rdbms|").append(db).append("\n");
		}
		Files.write(new File(home, "directories.txt").toPath(), lines.toString().getBytes());
		TFADirectory.loadDirectories(new File(home, "directories.txt"));
		LCMDriver.startLCM(Properties.tfaHome, "start", out);
		File stats = new File(home, "lcm/" + new Host().getHostname() + "_archiveStats.csv");
		// Waits up to 300 times 100 ms, about 30 seconds, for the header plus one row per
		// database: runPass("orcl") waits for 2 lines.
		for (int i = 0; i < 300 && (!stats.exists() || Files.readAllLines(stats.toPath()).size() <= databases.length); i++) {
			Thread.sleep(100);
		}
		LCMDriver.stopLCM(out);
		return Files.readAllLines(stats.toPath());
	}

	@Test
	public void passSegmentsLargeFileAndArchivesOldFile() throws Exception {
		newHome();
		LCMDriver.processCmd(out, "set archivestore -loc " + store);
		// 3 MiB and new, so it stays but is segmented; the 100-byte file is 10 days old and is
		// archived.
		File big = logFile("orcl", "orcl_ora_1.trc", 3 * 1024 * 1024, 0);
		File old = logFile("orcl", "orcl_ora_2.trc", 100, 10);
		List<String> stats = runPass("orcl");

		String[] left = big.getParentFile().list();
		assertEquals(1, left.length);
		// The file left is the large one under a new name ending in eight digits, a hyphen and six
		// digits.
		assertTrue(left[0], left[0].matches("orcl_ora_1\\.trc_\\d{8}-\\d{6}"));
		assertFalse(old.exists());
		String host = new Host().getHostname();
		// The archive is expected under the day seven days back, on paths with unpadded month and
		// day, so the seventh of March is .../3/7; every layer from the host directory down needs
		// a metadata.json.
		LocalDateTime cutOff = LocalDateTime.now().minusDays(7);
		File day = new File(store, host + "/" + cutOff.getYear() + "/" + cutOff.getMonthValue() + "/" + cutOff.getDayOfMonth());
		for (File dir : new File[] { day, day.getParentFile(), day.getParentFile().getParentFile(), new File(store, host) }) {
			assertTrue(dir + " has metadata.json", new File(dir, "metadata.json").exists());
		}
		File[] zips = day.listFiles((d, n) -> n.endsWith(".zip"));
		assertEquals(1, zips.length);
		try (ZipFile zip = new ZipFile(zips[0])) {
			// Entries are named by the host and the file's path below the home.
			assertTrue(zip.getEntry(host + "/diag/rdbms/orcl/orcl/trace/orcl_ora_2.trc") != null);
		}
		assertEquals(2, stats.size());
		// Row 0 is the header and row 1 the orcl trace directory.
		assertTrue(stats.get(1), stats.get(1).startsWith("prod:RDBMS,db:orcl," + big.getParent() + ","));
		assertTrue(stats.get(1), stats.get(1).endsWith(",1,100"));
	}

	@Test
	public void restoreFromMonthWithoutArchivesBringsLaterArchiveBack() throws Exception {
		newHome();
		LCMDriver.processCmd(out, "set archivestore -loc " + store);
		LCMDriver.processCmd(out, "set lrp -compspec prod:rdbms,db:orcl -period 1d");
		// The old archive is filed on the first of a month before December, 13 or 14 months ago.
		LocalDate oldMonth = LocalDate.now().minusMonths(LocalDate.now().minusMonths(13).getMonthValue() == 12 ? 14 : 13).withDayOfMonth(1);
		int oldDays = (int) ChronoUnit.DAYS.between(oldMonth, LocalDate.now());
		// Setting db:old's period to the days since oldMonth, with its file 30 days older still,
		// files its archive on oldMonth itself, as the 3-day orcl file with a 1-day period is
		// filed yesterday.
		LCMDriver.processCmd(out, "set lrp -compspec prod:rdbms,db:old -period " + oldDays + "d");
		logFile("orcl", "orcl_ora_3.trc", 30, 3);
		logFile("old", "old_ora_4.trc", 40, oldDays + 30);
		runPass("orcl", "old");

		// The ranges start in the month after the old archive's, which holds no archive, and on the
		// day after the old archive's, in its month.
		File restored = new File(home, "lcm/" + new Host().getHostname() + "/diag/rdbms");
		// Both starts lie after the old archive's date and before yesterday, so only the 30-byte
		// orcl file comes back and nothing under old.
		for (LocalDate from : new LocalDate[] { oldMonth.plusMonths(1), oldMonth.plusDays(1) }) {
			LCMDriver.processCmd(out, "restore " + from.atStartOfDay() + " " + LocalDateTime.now());
			assertEquals(from.toString(), 30, new File(restored, "orcl/orcl/trace/orcl_ora_3.trc").length());
			assertFalse(new File(restored, "old").exists());
			// Removing the restored tree lets the second range be checked from nothing.
			FileUtils.deleteDirectory(restored);
		}

		// A later archive into a month and day without metadata starts those layers afresh, whatever
		// copies the restores left in the LCM home.
		File zip = new File(home, "x.zip");
		zip.createNewFile();
		LocalDate next = oldMonth.plusMonths(1);
		// next is the first of its month, so its day layer is 1.
		ArchiveStore.instance(LCMPolicy.instance()).archive(next.atStartOfDay(), new File("/u01/x").toPath(), zip.toPath());
		File month = new File(store, new Host().getHostname() + "/" + next.getYear() + "/" + next.getMonthValue());
		for (File layer : new File[] { new File(month, "metadata.json"), new File(month, "1/metadata.json") }) {
			String json = FileUtils.readFileToString(layer, "UTF-8");
			assertFalse(json, json.contains("trace"));
		}
	}

	@Test
	public void setCommandsCheckAndStoreTheirArguments() throws Exception {
		newHome();
		try {
			// Expects LCMException with the reason printed to out, and no lcm.nfsArchiveLocation
			// written.
			LCMDriver.processCmd(out, "set archivestore -loc " + new File(home, "missing"));
			fail("a missing directory was taken");
		} catch (LCMException e) {
			assertTrue(text.toString(), text.toString().contains("is not a directory"));
		}
		assertEquals(null, Utilities.getpropertyValue("lcm.nfsArchiveLocation", Properties.configPropertiesFile));

		LCMDriver.processCmd(out, "set lrp -compspec prod:rdbms -period 2m");
		// Example: rdbms is upper-cased, the 2m period is stored as 60 days, and the rule ends
		// with a semicolon.
		assertEquals("prod:RDBMS,period:60;", Utilities.getpropertyValue("lcm.localRetentionPolicy", Properties.configPropertiesFile));
		// The rule for prod:RDBMS applies to a directory that also has db:orcl.
		assertEquals(60, LCMPolicy.instance().localRetentionPeriod(Arrays.asList("prod:RDBMS", "db:orcl")).getDays());

		// A rule without -compspec holds for the directories without a rule of their own, also
		// once the policy is read again from the config.
		LCMDriver.processCmd(out, "set lrp -period 10d");
		Field instance = LCMPolicy.class.getDeclaredField("g_instance");
		instance.setAccessible(true);
		// Only the policy is reset here, so the next call rereads it from the config.
		instance.set(null, null);
		// prod:CRS has no rule of its own, so the 10-day rule applies, while the RDBMS rule keeps
		// its 60.
		assertEquals(10, LCMPolicy.instance(Properties.tfaHome).localRetentionPeriod(Arrays.asList("prod:CRS")).getDays());
		assertEquals(60, LCMPolicy.instance().localRetentionPeriod(Arrays.asList("prod:RDBMS", "db:orcl")).getDays());
	}

	@Test
	public void statusFollowsStartAndStop() throws Exception {
		newHome("lcm.isEnabled=false");
		// A line of blanks prints nothing: the expected output has no line for it.
		LCMDriver.processCmd(out, " \t");
		LCMDriver.processCmd(out, "status");
		// With lcm.isEnabled=false, autoStart neither starts LCM nor prints anything; the explicit
		// start does both.
		LCMDriver.startLCM(Properties.tfaHome, "autoStart", out);
		LCMDriver.processCmd(out, "status");
		LCMDriver.startLCM(Properties.tfaHome, "start", out);
		LCMDriver.processCmd(out, "status");
		LCMDriver.stopLCM(out);
		LCMDriver.processCmd(out, "status");
		// \R splits on any line break, so the check holds with either line separator.
		assertEquals(Arrays.asList("LCM is not running", "LCM is not running", "Started LCM successfully", "LCM is running",
				"Stopped LCM successfully", "LCM is not running"), Arrays.asList(text.toString().split("\\R")));
	}

	@Test
	public void directoriesFileRowsReplaceStoredRows() throws Exception {
		newHome();
		File file = new File(home, "directories.txt");
		// The first load has a comment line and a crs row without a database; the second load
		// keeps only /u01/a, so the /u01/b row must go.
		FileUtils.writeStringToFile(file, "/u01/a|rdbms|orcl\n# a comment\n/u01/b|crs\n", "UTF-8");
		TFADirectory.loadDirectories(file);
		FileUtils.writeStringToFile(file, "/u01/a|rdbms|orcl\n", "UTF-8");
		TFADirectory.loadDirectories(file);

		List<TFADirectory> rows = new ArrayList<TFADirectory>();
		// Reads the stored rows straight from the TFADirectory index keyed by String.
		DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFADirectory.class).entities().forEach(rows::add);
		assertEquals(1, rows.size());
		assertEquals("/u01/a", rows.get(0).getDirectoryPath());
		assertEquals(Arrays.asList("RDBMS"), rows.get(0).getComponents());
		// The third field of a row is stored under RDBMS|database.
		assertEquals("orcl", rows.get(0).getSubComponents().get("RDBMS|database"));
	}
}
