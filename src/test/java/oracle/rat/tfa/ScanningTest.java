/*
 * Drives the real-time scanner end to end on temporary homes whose directories.txt registers log
 * directories. An alert log is inventoried and tailed, and its events and listed parameters are
 * expected in the Lucene index under outputDir/index, in the event map store and in
 * Global.criticalEvents. Tails must end when their source goes away. Tests share static state
 * through Global (rtScanThread, alertLogThreadMap) and InstanceMonitor.instances, so stop() ends
 * the monitor, the fake pmon process and the scanner, and resets the instance list after each
 * test. Checks on results go through await, because scanning runs on other threads.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.After;
import org.junit.Test;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.util.Properties;

public class ScanningTest {

	/**
	 * Set only by the pmon test; stop() ends it when it is non-null.
	 */
	private InstanceMonitor monitor;
	/**
	 * A process started only by the pmon test; destroyed in stop() if still set.
	 */
	private Process pmon;

	@After
	public void stop() throws Exception {
		if (monitor != null) {
			monitor.stopThread();
			monitor.join(5000);
		}
		if (pmon != null) {
			pmon.destroy();
		}
		if (Global.rtScanThread != null) {
			Global.rtScanThread.stopRTScanner();
			// Waits up to 20 s for the scanner to end, then clears it so the next test starts its
			// own.
			Global.rtScanThread.join(20000);
			Global.rtScanThread = null;
		}
		// Reset because tests fill the instance list that decides which alert logs are tailed.
		InstanceMonitor.instances = new ArrayList<String>();
	}

	/** A home whose directories file registers each "dir|component[|database]" line. */
	private static File home(String... directories) throws Exception {
		// Each argument is "dir|component[|database]". The directory part is created under the
		// home, and the whole line, prefixed by the home path, becomes one directories.txt line;
		// for example "rdbms|RDBMS|orcl" gives "<home>/rdbms|RDBMS|orcl".
		File home = TestHome.make();
		try (FileWriter out = new FileWriter(new File(home, "directories.txt"))) {
			for (String line : directories) {
				new File(home, line.split("\\|")[0]).mkdirs();
				out.write(new File(home, line).getPath() + "\n");
			}
		}
		return home;
	}

	private static void write(File file, boolean append, String... lines) throws Exception {
		// append=false replaces the file; true adds lines to the end, which a running tail must
		// pick up.
		try (FileWriter out = new FileWriter(file, append)) {
			for (String line : lines) {
				out.write(line + "\n");
			}
		}
	}

	private static void startInventoryAndScanner() throws Exception {
		// Order matters: directories load first, the inventory is taken from them, and only then
		// is the scanner created, flagged running and started.
		TFADirectory.loadDirectories(new File(Properties.tfaHome, "directories.txt"));
		FileInventory.takeInventory();
		Global.rtScanThread = new TFAScanningMainRT("RT");
		Global.setRtScanRunning(true);
		Global.rtScanThread.start();
	}

	private static List<Document> docs(String dataType) throws Exception {
		List<Document> docs = new ArrayList<Document>();
		// Opens a new reader on every call, so it sees only what has been committed by then; at
		// most 100 hits are returned per data type.
		try (IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(Properties.outputDir, "index")))) {
			IndexSearcher searcher = new IndexSearcher(reader);
			for (ScoreDoc hit : searcher.search(new TermQuery(new Term("data_type", dataType)), 100).scoreDocs) {
				docs.add(searcher.doc(hit.doc));
			}
		}
		return docs;
	}

	private static Document event(String content) throws Exception {
		for (Document doc : docs("event")) {
			// Returns the first event whose content contains the text, or null when there is none.
			if (doc.get("content").contains(content)) {
				return doc;
			}
		}
		return null;
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			try {
				// Exceptions count as not yet, since the index directory may not exist early on.
				// After the 300 tries (about 30 s), the final assert reruns the condition so its
				// false result or exception surfaces.
				if (condition.call()) {
					return;
				}
			} catch (Exception e) {
				// the index is not there yet
			}
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	private static String stamp(String instant) {
		// Turns an ISO instant into the yyyyMMddHHmmssSSS form in the JVM's default zone; with
		// UTC, "2024-05-02T10:00:05Z" gives "20240502100005000".
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(Date.from(Instant.parse(instant)));
	}

	@Test
	public void tailedAlertLogGivesEventsParametersAndStoredEvent() throws Exception {
		// Two logs: the orcl alert log under rdbms and a CRS alert log under crs.
		File home = home("rdbms|RDBMS|orcl", "crs|CRS");
		File alert = new File(home, "rdbms/alert_orcl.log");
		String ora600 = "ORA-00600: internal error code, arguments: [kdsgrp1], [], [], []";
		// The first block lists two parameters, expected as db_param documents stamped
		// 10:00:01.123, with the microseconds dropped. The second block names a trace file that
		// must be tied to the error line after it.
		write(alert, false, "2024-05-02T10:00:01.123456+00:00", "System parameters with non-default values:",
				"  processes                = 300", "  db_name                  = \"orcl\"",
				"2024-05-02T10:00:05.000000+00:00",
				"Errors in file /u01/diag/rdbms/orcl/orcl/trace/orcl_ora_4321.trc  (incident=12345):", ora600);
		write(new File(home, "crs/alert.log"), false,
				"2024-05-02 10:00:00.000: [crsd(1234)]CRS-5822: Agent disconnected from server.");
		// Lists orcl as a running instance so its alert log is tailed once the scanner starts.
		InstanceMonitor.instances = new ArrayList<String>(Arrays.asList("orcl"));
		startInventoryAndScanner();

		await(() -> event("kdsgrp1") != null);
		Document doc = event("kdsgrp1");
		assertEquals(stamp("2024-05-02T10:00:05Z"), doc.get("timestamp"));
		assertEquals("ORA-00600", doc.get("name"));
		assertEquals("orcl", doc.get("instance"));
		assertEquals("orcl", doc.get("database"));
		assertEquals("kdsgrp1", doc.get("arguments"));
		assertEquals("/u01/diag/rdbms/orcl/orcl/trace/orcl_ora_4321.trc", doc.get("tracefile"));
		List<String> params = new ArrayList<String>();
		for (Document param : docs("db_param")) {
			params.add(param.get("name") + "=" + param.get("value") + "@" + param.get("timestamp"));
		}
		// Sorted so the comparison does not depend on the order of index hits.
		params.sort(null);
		assertEquals(Arrays.asList("db_name=orcl@" + stamp("2024-05-02T10:00:01.123Z"),
				"processes=300@" + stamp("2024-05-02T10:00:01.123Z")), params);
		// The stored key combines the event time, the log path, the matched line and the search
		// pattern, whose one group captures the first bracketed argument.
		assertNotNull(new EventMapDA().pIdx.get(new EventMapKey(Date.from(Instant.parse("2024-05-02T10:00:05Z")),
				alert.getPath(), ora600, "ORA-00600: internal error code, arguments: \\[([^\\]]*)\\]")));
		assertTrue(Global.criticalEvents.stream().anyMatch(e -> e.getStr().equals(ora600)));
		// the CRS alert log's tail ends after its shutdown marker and frees its key
		await(() -> !Global.alertLogThreadMap.containsKey("CRS-SCAN"));

		// Appended after scanning began, so it must come through the live tail; the PDBNAME given
		// in the line must not fill the pdbname field.
		write(alert, true, "2024-05-02T10:07:00.000000+00:00",
				"ORA-07445: exception encountered: core dump [kdxlin()+100] [SIGSEGV] (PDBNAME=CDB$SEED)");
		await(() -> event("ORA-07445") != null);
		assertEquals(stamp("2024-05-02T10:07:00Z"), event("ORA-07445").get("timestamp"));
		assertNull(event("ORA-07445").get("pdbname"));
		// The orcl tail must still be running after the CRS tail has ended.
		assertTrue(Global.alertLogThreadMap.get("orcl").isAlive());

		// a line matching the second piece of a search string with several pieces
		write(alert, true, "2024-05-02T10:08:00.000000+00:00", "ORA-04031: unable to allocate 4160 bytes of shared memory");
		await(() -> event("ORA-04031") != null);
	}

	@Test
	public void stopOrInterruptEndsTheScannerWaitingForAnInstance() throws Exception {
		// A home with no directories, so the scanner has no instance and waits; both stopRTScanner
		// and interrupt must end it within 5 s.
		home();
		for (boolean interrupt : new boolean[] { false, true }) {
			TFAScanningMainRT scanner = new TFAScanningMainRT("RT");
			scanner.start();
			if (interrupt) {
				scanner.interrupt();
			} else {
				scanner.stopRTScanner();
			}
			scanner.join(5000);
			assertFalse(scanner.isAlive());
		}
	}

	@Test
	public void pmonProcessStartsScannerAndItsEndStopsTheTail() throws Exception {
		// A new sid per run keeps the process name apart from other runs; nanoTime mod 100000
		// gives up to five digits.
		String sid = "t" + System.nanoTime() % 100000;
		File home = home("rdbms|RDBMS|db1");
		write(new File(home, "rdbms/alert_" + sid + ".log"), false, "2024-05-02T10:00:01.123456+00:00",
				"ORA-00600: internal error code, arguments: [x], []");
		TFADirectory.loadDirectories(new File(Properties.tfaHome, "directories.txt"));
		FileInventory.takeInventory();
		// The scanner is flagged as not running, so starting it is left to the startrtscan action
		// checked below.
		Global.setRtScanRunning(false);
		// exec -a names the sleep process ora_pmon_<sid>, the process name InstanceMonitor must
		// find.
		pmon = new ProcessBuilder("bash", "-c", "exec -a ora_pmon_" + sid + " sleep 120").start();

		monitor = new InstanceMonitor();
		monitor.start();
		// Exactly one waiting startrtscan action must appear; running the waiting actions must
		// consume it and start a tail keyed by the sid.
		await(() -> Action.getAction("startrtscan", Action.WAITING, true).size() == 1);
		TFAMain.runWaitingActions();
		assertEquals(0, Action.getAction("startrtscan", Action.WAITING, true).size());
		await(() -> Global.alertLogThreadMap.containsKey(sid));
		Thread tail = Global.alertLogThreadMap.get(sid);
		assertTrue(tail.isAlive());

		pmon.destroy();
		pmon.waitFor();
		// Wakes the monitor so it rechecks processes now instead of after its wait.
		synchronized (monitor) {
			monitor.notifyAll();
		}
		// With its process gone, the tail must end and remove its key from the map.
		await(() -> !tail.isAlive());
		assertFalse(Global.alertLogThreadMap.containsKey(sid));
	}
}
