/*
 * Feeds critical events to Global.addToCriticalEvents and checks what handling leaves behind. That
 * includes waiting startdiagcollection actions in the store, the tfactl call line and mail
 * recorded under the home's stubdata, and lines in the log file. Each test first builds a fresh
 * home with makeHome, which also stops any handler thread and clears the shared event list. It
 * then waits through handled() for the handler's "Done processing events" log line before checking
 * results. The store is closed after each test.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.Properties;

/**
 * Critical events handed to Global.addToCriticalEvents, handled by the TrimZipHandler it starts,
 * with the home's bin holding the tfactl and sendmail stand-ins.
 */
public class CriticalEventsTest {

	/**
	 * Home built by makeHome for the current test.
	 */
	File home;
	/**
	 * Path of database orcl's alert log; event() ties every event it makes to this file.
	 */
	String alertLog;

	@After
	public void closeStore() {
		// Closing after every test leaves no store open into the next test's home.
		DbManager.close();
	}

	/**
	 * A home whose alert log of database orcl has a file row, with events handled without waiting
	 * first and no handler left from an earlier test.
	 */
	void makeHome(String... configLines) throws Exception {
		// Interrupts and joins every live TrimZipHandler, so a handler from an earlier test cannot
		// take this test's events, and the global state is reset only once it has ended.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof TrimZipHandler) {
				t.interrupt();
				t.join();
			}
		}
		// With no handler recorded, the next addToCriticalEvents starts a new one.
		Global.setTrimzipHandlerThread(null);
		Global.criticalEvents.clear();
		home = TestHome.make(configLines);
		FileUtils.copyDirectory(new File("stubs/bin"), new File(home, "bin"));
		// Both scripts are marked executable after the copy.
		new File(home, "bin/tfactl").setExecutable(true);
		new File(home, "bin/sendmail").setExecutable(true);
		try (FileWriter out = new FileWriter(new File(home, "config.properties"), true)) {
			out.write("minTimeForAutoDiagCollection=0\nsendmail=" + home + "/bin/sendmail\n");
		}
		try (FileWriter out = new FileWriter(new File(home, "access.txt"))) {
			// access.txt lists the user running the tests.
			out.write(System.getProperty("user.name") + "\n");
		}
		// Loaded only after config.properties and access.txt are written, so the appended settings
		// take effect.
		Global.load();
		File log = new File(home, "diag/alert_orcl1.log");
		FileUtils.writeStringToFile(log, "ORA-00600: internal error code\n", "UTF-8");
		alertLog = log.getPath();
		// The file row maps the log path to database orcl, instance orcl1, on this host; handling
		// looks up the event's database through this row.
		new FileEntity(alertLog, log.getName(), "ALERT", "rdbms", "orcl", "orcl1", new Host().getHostname()).store();
	}

	EventMapEntity event(Date time, String line, String eventName) {
		// The 600000 passed here is the offset the first test expects before its earliest event in
		// -from.
		EventMapEntity event = new EventMapEntity(time, line, eventName, 600000, 300000, alertLog, null, eventName);
		event.store();
		return event;
	}

	/** Waits for the file to hold the text, and returns the file's text. */
	static String waitFor(File file, String text) throws Exception {
		// 900 checks 100 ms apart, about 90 s in all.
		for (int i = 0; i < 900; i++) {
			if (file.exists() && FileUtils.readFileToString(file, "UTF-8").contains(text)) {
				return FileUtils.readFileToString(file, "UTF-8");
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no \"" + text + "\" in " + file);
	}

	String handled() throws Exception {
		return waitFor(new File(Properties.logFile), "Done processing events");
	}

	@Test
	public void closeEventsOfOneDatabaseBecomeOneCollectionRunByTheActionLoop() throws Exception {
		makeHome();
		// Truncated to whole seconds because the collection arguments carry second resolution, so
		// the times compared below are exact.
		long now = System.currentTimeMillis() / 1000 * 1000;
		Date first = new Date(now - 20000);
		Global.addToCriticalEvents(event(first, "ORA-00600: internal error code, arguments: [1]", "ORA-00600"));
		Global.addToCriticalEvents(event(new Date(now - 10000), "ORA-00600: internal error code, arguments: [2]", "ORA-00600"));
		handled();

		// The two ORA-00600 events, 10 s apart in the same database, merge into one waiting action
		// whose metadata has one entry per event.
		List<Action> waiting = Action.getAction("startdiagcollection", Action.WAITING, true);
		assertEquals(1, waiting.size());
		assertEquals(2, waiting.get(0).getMetadata().size());
		SimpleDateFormat df = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss");
		String args = waiting.get(0).getArgs();
		// Example: first is now-20000 ms, so -from must read now-620000 ms in MMM/dd/yyyy HH:mm:ss
		// form.
		assertTrue(args, args.startsWith(" -from " + df.format(new Date(first.getTime() - 600000)) + " -to "));
		Date to = df.parse(args.substring(args.indexOf(" -to ") + 5, args.indexOf(" -z ")));
		// -to must fall between one second before the truncated now and the current time.
		assertTrue(args, to.getTime() >= now - 1000 && to.getTime() <= System.currentTimeMillis());
		assertTrue(args, args.contains(" -database orcl, -rdbms:"));

		// Running the waiting action calls tfactl, which records its command line; it must equal
		// "diagcollect" plus the arguments up to the last ':'.
		TFAMain.runWaitingActions();
		String call = FileUtils.readFileToString(new File(home, "stubdata/tfactl.calls"), "UTF-8");
		assertEquals("diagcollect" + args.substring(0, args.lastIndexOf(':')) + "\n", call);
		assertEquals("COMPLETE", Action.getAction(waiting.get(0).getId()).getStatus());
	}

	@Test
	public void entryAfterOneCoveredByARunningCollectionStillFires() throws Exception {
		makeHome();
		File crsLog = new File(home, "crs/alert.log");
		FileUtils.writeStringToFile(crsLog, "CRS-1234: failed\n", "UTF-8");
		new FileEntity(crsLog.getPath(), crsLog.getName(), "CRSALERT", "crs", "", "", new Host().getHostname()).store();
		// A RUNNING rdbms auto collection whose range spans every event time used here.
		Action running = new Action("startdiagcollection", new Host().getHostname(), "TFAScanning",
				" -from Jan/01/2000 00:00:00 -to Jan/01/2100 00:00:00 -z tfa_x.zip");
		Map<String, Object> metadata = new HashMap<String, Object>();
		metadata.put("component", "rdbms");
		metadata.put("collectionType", "auto");
		running.setMetadata(new ArrayList<Map<String, Object>>(Arrays.asList(metadata)));
		running.setStatus("RUNNING");
		running.store();
		long now = System.currentTimeMillis() / 1000 * 1000;
		EventMapEntity covered = event(new Date(now - 100000), "ORA-00600: internal error code, arguments: [7]", "ORA-00600");
		// The covered entry is clusterwide and put on the list directly, so only the crs entry's
		// addToCriticalEvents starts handling. The crs entry behind it must still produce an
		// all-node crs collection.
		covered.setClusterwide(true);
		EventMapEntity crs = new EventMapEntity(new Date(now - 40000), "CRS-1234: failed", "CRS-1234", 600000, 300000,
				crsLog.getPath(), null, "CRS-1234");
		crs.store();
		Global.criticalEvents.add(covered);
		Global.addToCriticalEvents(crs);
		handled();

		List<Action> waiting = Action.getAction("startdiagcollection", Action.WAITING, true);
		assertEquals(1, waiting.size());
		assertTrue(waiting.get(0).getArgs(), waiting.get(0).getArgs().contains(" -node all -copy ") && waiting.get(0).getArgs().contains(" -crs:"));
	}

	@Test
	public void eventsOfTwoDatabasesInTheSameSecondAreBothHandled() throws Exception {
		makeHome("notificationAddress=dba@example.com");
		File log2 = new File(home, "diag/alert_prod1.log");
		FileUtils.writeStringToFile(log2, "ORA-00600: internal error code\n", "UTF-8");
		new FileEntity(log2.getPath(), log2.getName(), "ALERT", "RDBMS", "prod", "prod1", new Host().getHostname()).store();
		// Both events share one second, on different databases.
		Date time = new Date(System.currentTimeMillis() / 1000 * 1000 - 5000);
		EventMapEntity first = event(time, "ORA-00600: internal error code, arguments: [5]", "ORA-00600");
		EventMapEntity second = new EventMapEntity(time, "ORA-00600: internal error code, arguments: [6]", "ORA-00600", 600000, 300000,
				log2.getPath(), null, "ORA-00600");
		second.store();
		for (EventMapEntity event : new EventMapEntity[] { first, second }) {
			event.setNotify(true);
			Global.addToCriticalEvents(event);
		}
		handled();

		StringBuilder args = new StringBuilder();
		for (Action action : Action.getAction("startdiagcollection", Action.WAITING, true)) {
			args.append(action.getArgs());
		}
		// Both databases must be named, in either order.
		assertTrue(args.toString(), args.toString().matches(".*-database (orcl,prod|prod,orcl),.*"));
		// Waits for the second event's mail, then expects the first event's mail in the same
		// mailbox.
		String mail = waitFor(new File(home, "stubdata/mailbox"), "arguments: [6]");
		assertTrue(mail, mail.contains("arguments: [5]"));
	}

	@Test
	public void eventMappedToAnSrdcRunsThatSrdc() throws Exception {
		makeHome();
		Global.addToCriticalEvents(event(new Date(), "ORA-07445: exception encountered: core dump", "ORA-07445"));
		handled();
		String call = FileUtils.readFileToString(new File(home, "stubdata/tfactl.calls"), "UTF-8");
		// ORA-07445 is run as an srdc call straight away, so no waiting collection is left.
		assertTrue(call, call.startsWith("diagcollect -srdc ora7445 -database orcl -event_time "));
		assertTrue(call, call.contains(" -tag auto_srdcORA-07445_"));
		assertTrue(Action.getAction("startdiagcollection", Action.WAITING, true).isEmpty());
	}

	@Test
	public void blackedOutEventFiresNothing() throws Exception {
		makeHome("notificationAddress=dba@example.com");
		// The blackout window runs from an hour ago to an hour ahead, so the event now falls
		// inside it.
		Blackout.add("DATABASE", "orcl", "ORA-00600", new Date(System.currentTimeMillis() - 3600000),
				new Date(System.currentTimeMillis() + 3600000), "patching", false);
		EventMapEntity event = event(new Date(), "ORA-00600: internal error code, arguments: [3]", "ORA-00600");
		event.setNotify(true);
		Global.addToCriticalEvents(event);
		assertTrue(handled().contains("Not Processing event as Blackout is set : ORA-00600"));
		// The extra second lets any late action or mail appear. A missing stubdata directory shows
		// that neither tfactl nor sendmail ran.
		Thread.sleep(1000);
		assertTrue(Action.getAction("startdiagcollection", Action.WAITING, true).isEmpty());
		assertFalse(new File(home, "stubdata").exists());
	}

	@Test
	public void notifiedEventIsMailedToTheConfiguredAddress() throws Exception {
		makeHome("notificationAddress=dba@example.com");
		EventMapEntity event = event(new Date(), "ORA-00600: internal error code, arguments: [4]", "ORA-00600");
		event.setNotify(true);
		Global.addToCriticalEvents(event);
		handled();
		String mail = waitFor(new File(home, "stubdata/mailbox"), "String containing event: ORA-00600: internal error code, arguments: [4]");
		// The mail carries the configured recipient and a subject naming this host.
		assertTrue(mail, mail.contains("To: dba@example.com\nSubject: TFA Event Notification from " + new Host().getHostname()));
		assertTrue(mail, mail.contains("File containing event: " + alertLog));
	}
}
