/*
 * Tests telemetry as the DB-utility runner produces it. makeHome copies a CRS home whose crsctl
 * and cemutlo answer from reply files, copies tfactl.pl and osminicollect.pl, writes JSON records
 * per data type, and indexes them by running one TFADbUtlRunnerThread per type. runTelemetry then
 * runs the telemetry member and parses the single telemetry_NN.json left under the user root.
 * Tests check its DATABASE, LSNR, SERVICE, OS_UTILIZATION and Disk_Status sections, disk-triggered
 * OS collection and its zip, trimming of large files, blackouts, and object-store upload for ATP.
 * Each home wipes the in-memory index, and tearDown closes the store and any HTTP server, so tests
 * do not see each other's data.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipFile;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import objectstore.ObjectStore;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.handlers.TFAMiniCollector;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.Properties;

/**
 * The telemetry as the DB-utility runner starts it, on the stand-ins: records given through the
 * tfactl.pl stand-in and indexed by its runner, cluster-ware answers from the CRS home stand-in.
 */
public class TelemetryTest {

	/**
	 * Records carry this name as hostname so they count as this host's; the othernode record below
	 * does not.
	 */
	static final String HOST = new Host().getHostname();

	File home;
	File userRoot;
	/**
	 * Started only by the ATP test and stopped in tearDown.
	 */
	HttpServer server;

	/**
	 * A new home with the stand-ins, the catalog read, the hosts stored, the in-memory cache emptied
	 * of the records of other tests and the records of each data type indexed by its runner.
	 */
	void makeHome(String[] records, String... config) throws Exception {
		File crs = Files.createTempDirectory("crshome").toFile();
		FileUtils.copyDirectory(new File("stubs/crshome"), crs);
		new File(crs, "bin/crsctl").setExecutable(true);
		new File(crs, "bin/cemutlo").setExecutable(true);
		// The crsctl check crs reply gives CRS STATUS ONLINE; the cemutlo -n reply gives
		// clustername clu1.
		FileUtils.write(new File(crs, "replies/crsctl_check_crs.txt"),
				"CRS-4638: Oracle High Availability Services is online CRS-4537 CRS-4529 CRS-4533\n", "UTF-8");
		FileUtils.write(new File(crs, "replies/cemutlo_-n.txt"), "clu1\n", "UTF-8");
		// crsHome comes first, followed by each caller's own config lines.
		List<String> lines = new ArrayList<String>(List.of("crsHome=" + crs.getPath()));
		Collections.addAll(lines, config);
		home = TestHome.make(lines.toArray(new String[0]));
		FileUtils.copyFile(new File("stubs/bin/tfactl.pl"), new File(home, "bin/tfactl.pl"));
		FileUtils.copyFile(new File("stubs/bin/scripts/osminicollect.pl"), new File(home, "bin/scripts/osminicollect.pl"));
		userRoot = new File(home, "repository/suptools/ddu/user_root");
		userRoot.mkdirs();
		IndexGlobals.dataIndexer = null;
		// Deletes and commits so records indexed by earlier tests are gone before this home's
		// records are indexed.
		IMCache.getInstance().getIndexWriter().deleteAll();
		IMCache.getInstance().getIndexWriter().commit();
		assertTrue(TFADbUtlScheduleManager.readCatalog());
		TFAHost.storeHosts();
		for (String type : new String[] { "db_instance", "crs_resource", "server_disk", "server_cpu", "server_memory" }) {
			StringBuilder json = new StringBuilder();
			for (String record : records) {
				// Records are picked by their data_type text and joined with commas into a JSON
				// array in the file the copied tfactl.pl reads for that type.
				if (record.contains("\"data_type\":\"" + type + "\"")) {
					json.append(json.length() == 0 ? "[" : ",").append(record);
				}
			}
			FileUtils.write(new File(home, "stubdata/availability_" + type + ".json"), json.append("]").toString(), "UTF-8");
			TFADbUtlRunnerThread runner = new TFADbUtlRunnerThread(type, Properties.perlexe + " " + home + "/bin/tfactl.pl availability " + type);
			runner.start();
			// Each runner is joined for up to 60 s, so a type's records are indexed before the
			// next type and before the test goes on.
			runner.join(60000);
		}
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
		DbManager.close();
	}

	static String instance(String db, String sid) {
		return "{\"data_type\":\"db_instance\",\"hostname\":\"" + HOST + "\",\"oracle_sid\":\"" + sid + "\",\"db_name\":\"" + db
				+ "\",\"db_unique_name\":\"" + db + "\",\"cardinality_id\":\"1\",\"acl\":\"owner:oracle:rwx\",\"state\":\"ONLINE\""
				+ ",\"target\":\"ONLINE\",\"target_server\":\"" + HOST + "\",\"state_details\":\"Open,HOME=/nonexistent/" + db + "\"}";
	}

	static String disk(String usedPercent) {
		// used_percent is passed with its percent sign, for example "95%", which telemetry reports
		// as a number.
		return "{\"data_type\":\"server_disk\",\"hostname\":\"" + HOST + "\",\"filesystem\":\"/dev/sdt1\",\"used_percent\":\""
				+ usedPercent + "\",\"mountpoint\":\"/u01\"}";
	}

	/**
	 * Runs the telemetry member as the scheduler does, once its first three calls are past, and
	 * waits for the mini collections it started to be zipped.
	 */
	JsonObject runTelemetry() throws Exception {
		// Old JSON files are removed so the single telemetry_NN.json found afterwards comes from
		// this run.
		for (File old : userRoot.listFiles((dir, name) -> name.endsWith(".json"))) {
			old.delete();
		}
		// Reset on every call, so both runs in the disk test start from the same count.
		Global.tfaDbUtlTelemetryFirstCall = 3;
		TFADbUtlRunnerThread runner = new TFADbUtlRunnerThread("telemetry", "none");
		runner.start();
		runner.join(120000);
		// Collections live in subdirectories of the user root until zipped, so this waits up to 30
		// s for none to remain.
		for (int i = 0; i < 300 && userRoot.listFiles(File::isDirectory).length > 0; i++) {
			Thread.sleep(100);
		}
		// Exactly one file named telemetry_ plus two digits must result.
		File[] json = userRoot.listFiles((dir, name) -> name.matches("telemetry_\\d\\d\\.json"));
		assertEquals(1, json.length);
		return Json.createReader(new StringReader(FileUtils.readFileToString(json[0], "UTF-8"))).readObject();
	}

	static JsonObject named(JsonObject telemetry, String section, String key, String value) {
		// Returns the first object in the section whose string field equals the value, or null.
		for (JsonValue entry : telemetry.getJsonArray(section)) {
			if (entry.asJsonObject().getString(key).equals(value)) {
				return entry.asJsonObject();
			}
		}
		return null;
	}

	@Test
	public void snapshotHoldsDatabasesInstancesListenerServiceAndThisHostsOsFigures() throws Exception {
		// Two local databases with one instance each, a listener, a service of tdba, a 41% disk,
		// local CPU and memory figures, and a CPU record for othernode stamped one minute ahead.
		makeHome(new String[] { instance("tdba", "tdba1"), instance("tdbb", "tdbb1"),
				"{\"data_type\":\"crs_resource\",\"hostname\":\"" + HOST + "\",\"type\":\"ora.listener.type\",\"name\":\"ora.LSNRT.lsnr\",\"target\":\"ONLINE\"}",
				"{\"data_type\":\"crs_resource\",\"hostname\":\"" + HOST + "\",\"type\":\"ora.service.type\",\"name\":\"ora.tdba.sales.svc\",\"state\":\"ONLINE\",\"internal_state\":\"STABLE\"}",
				disk("41%"),
				"{\"data_type\":\"server_cpu\",\"hostname\":\"" + HOST + "\",\"pct_user\":\"7\",\"pct_sys\":\"3\",\"pct_wio\":\"1\",\"pct_idle\":\"89\",\"run_queue_size\":\"2\",\"load_average\":\"0.5,0.4,0.3\"}",
				"{\"data_type\":\"server_cpu\",\"hostname\":\"othernode\",\"pct_user\":\"55\",\"pct_sys\":\"3\",\"pct_wio\":\"1\",\"pct_idle\":\"41\",\"run_queue_size\":\"2\",\"load_average\":\"0.5,0.4,0.3\""
						+ ",\"timestamp\":\"" + new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(System.currentTimeMillis() + 60000)) + "\"}",
				"{\"data_type\":\"server_memory\",\"hostname\":\"" + HOST + "\",\"total_memory\":\"16000000 kB\",\"free_memory\":\"4000000 kB\",\"swap_total\":\"8000000 kB\",\"swap_free\":\"8000000 kB\"}" });

		JsonObject t = runTelemetry();
		assertEquals("clu1", t.getString("clustername"));
		assertEquals("ONLINE", t.getJsonObject("CRS").getString("STATUS"));
		assertEquals("ONLINE", t.getJsonArray("Node_Status").getJsonObject(0).getString("status"));
		for (String db : new String[] { "tdba", "tdbb" }) {
			JsonObject entry = named(t, "DATABASE", "DB_NAME", db);
			assertNotNull(t.toString(), entry);
			assertEquals(db + "1", entry.getJsonArray("INSTANCE").getJsonObject(0).getString("NAME"));
			assertEquals("ONLINE", entry.getJsonArray("INSTANCE").getJsonObject(0).getString("STATUS"));
		}
		JsonObject lsnr = named(t, "LSNR", "NAME", "ora.LSNRT.lsnr");
		assertEquals("ONLINE", lsnr.getJsonArray("STATUS").getJsonObject(0).getString("STATUS"));
		JsonObject service = named(t, "SERVICE", "NAME", "ora.tdba.sales.svc");
		assertEquals("tdba", service.getString("DATABASE"));
		assertEquals("ONLINE", service.getJsonArray("STATUS").getJsonObject(0).getString("STATE"));
		JsonObject os = t.getJsonObject("OS_UTILIZATION");
		// The newer othernode record must not replace this host's figures, so CPU_USR stays 7
		// rather than 55.
		assertEquals(7, os.getInt("CPU_USR"));
		// The second of the three load averages, 0.4, is the 5-minute figure.
		assertEquals(0.4, os.getJsonNumber("LOAD_AVG_5MIN").doubleValue(), 0.001);
		// (16000000 − 4000000) / 16000000 = 75 percent used.
		assertEquals(75.0, os.getJsonNumber("MEM_USED_PERCENT").doubleValue(), 0.001);
		assertEquals(41, t.getJsonArray("Disk_Status").getJsonObject(0).getInt("USED_PERCENT"));
	}

	@Test
	public void diskOverThresholdForItsSamplesStartsOsCollectionThatIsZipped() throws Exception {
		// disk.samples=2: the 95% disk must stay over the threshold for two runs before collection
		// starts, so nothing is called after the first run.
		makeHome(new String[] { disk("95%") }, "disk.samples=2");
		runTelemetry();
		File calls = new File(home, "stubdata/osminicollect.pl.calls");
		assertFalse(calls.exists());
		String id = runTelemetry().getString("telemetrycollectionid");
		assertTrue(id, id.startsWith("telemetry_"));
		String call = FileUtils.readFileToString(calls, "UTF-8");
		// The collection directory is the user root plus the run's telemetrycollectionid.
		assertTrue(call, call.startsWith("-disks /u01 -collectiondir " + new File(userRoot, id).getPath() + " "));

		// Once zipped, the directory is removed and its files appear as entries under id/ in a
		// telemetry_NN.zip.
		assertFalse(new File(userRoot, id).exists());
		List<String> entries = new ArrayList<String>();
		for (File zipFile : userRoot.listFiles((dir, name) -> name.matches("telemetry_\\d\\d\\.zip"))) {
			try (ZipFile zip = new ZipFile(zipFile)) {
				zip.stream().forEach(e -> entries.add(e.getName()));
			}
		}
		assertTrue(entries.toString(), entries.contains(id + "/osminicollect_" + Global.myhostname + ".txt"));
		assertTrue(entries.toString(), entries.stream().anyMatch(e -> e.matches(id + "/.*\\.tfa_mini_.*\\.zip\\.txt")));
	}

	@Test
	public void miniCollectionKeepsTheLastLinesOfAFileOverItsSizeInFileOrder() throws Exception {
		home = TestHome.make();
		StringBuilder lines = new StringBuilder();
		for (int i = 1; i <= 6000; i++) {
			lines.append("trace line ").append(i).append('\n');
		}
		File trace = new File(home, "ora_1.trc");
		// 11 MiB (11 << 20 characters) of x, then 6000 numbered lines, so the file is well over
		// the size the trimming applies to.
		FileUtils.write(trace, new String(new char[11 << 20]).replace('\0', 'x') + "\n" + lines, "UTF-8");
		HashMap<String, String> incident = new HashMap<String, String>();
		incident.put("source_path", trace.getPath());
		// One incident naming the trace file, written under home/ERRORS; the empty set is passed
		// as the last argument.
		TFAMiniCollector collector = new TFAMiniCollector(List.of(incident), home.getPath(), "ERRORS", new HashSet<String>());
		collector.start();
		collector.join(60000);
		// Deleted after the collector has ended, so the trim checked below must already be its own
		// copy.
		trace.delete();

		String trimmed = FileUtils.readFileToString(new File(home, "ERRORS/ora_1.trim"), "UTF-8");
		// The trim must end on the file's last line and be a suffix of the numbered lines, so no x
		// prefix and no reordering.
		assertTrue(trimmed.endsWith("trace line 5999\ntrace line 6000\n"));
		assertTrue(lines.toString().endsWith(trimmed));
	}

	@Test
	public void databaseBlackoutShowsOnTheDatabaseAndItsInstances() throws Exception {
		makeHome(new String[] { instance("tdbc", "tdbc1"), instance("tdbd", "tdbd1") });
		// Blackout of all events on tdbc for one hour; tdbd is left out to show the flag is per
		// database.
		Blackout.add("DATABASE", "tdbc", "ALL", new Date(), new Date(System.currentTimeMillis() + 3600000), "patching", false);

		JsonObject t = runTelemetry();
		JsonObject blacked = named(t, "DATABASE", "DB_NAME", "tdbc");
		assertTrue(blacked.getBoolean("BLACKOUT"));
		assertTrue(blacked.getString("BLACKOUT_COMMENT"), blacked.getString("BLACKOUT_COMMENT").contains("patching"));
		JsonObject inst = blacked.getJsonArray("INSTANCE").getJsonObject(0);
		assertTrue(inst.getBoolean("BLACKOUT"));
		assertTrue(inst.getString("BLACKOUT_COMMENT").contains("patching"));
		JsonObject other = named(t, "DATABASE", "DB_NAME", "tdbd");
		assertFalse(other.getBoolean("BLACKOUT"));
		assertFalse(other.getJsonArray("INSTANCE").getJsonObject(0).getBoolean("BLACKOUT"));
	}

	@Test
	public void atpUploadsTheJsonToTheObjectStore() throws Exception {
		// A local object store serving a temporary directory with a bucket folder, on a free port.
		File store = Files.createTempDirectory("objstore").toFile();
		new File(store, "bucket").mkdir();
		server = ObjectStore.start(store, 0);
		// envType=ATP with oss.url pointing at the bucket makes telemetry upload its JSON.
		makeHome(new String[] { disk("41%") }, "envType=ATP", "oss.url=http://127.0.0.1:" + server.getAddress().getPort() + "/bucket");

		runTelemetry();
		String[] uploaded = new File(store, "bucket").list((dir, name) -> name.endsWith(".json"));
		assertEquals(1, uploaded.length);
		assertTrue(uploaded[0].matches("telemetry_\\d\\d\\.json"));
		// The uploaded object must match the file kept under the user root byte for byte as text.
		assertEquals(FileUtils.readFileToString(new File(userRoot, uploaded[0]), "UTF-8"),
				FileUtils.readFileToString(new File(store, "bucket/" + uploaded[0]), "UTF-8"));
	}
}
