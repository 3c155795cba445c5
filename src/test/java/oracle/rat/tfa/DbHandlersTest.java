/*
 * Runs each database handler by its command id on a runner thread, then reads the indexed records
 * back. Every record is read from both the on-disk index and the in-memory cache, and the two must
 * agree. setUp builds a fresh home, reads the catalog and copies the database home into a
 * temporary directory, which tearDown deletes after closing the store. databases() indexes the
 * db_instance records the handlers walk, reply() writes what sqlplus prints per SID and view, and
 * tests needing su are skipped through assumeOwner.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.util.Properties;

/**
 * The database handlers, each run as the scheduler runs it, against stand-in databases whose
 * sqlplus (stubs/dbhome) prints the reply files written here. sqlplus runs through su as the
 * databases' owner, so these tests need a root build and the OS user that .ci/run makes.
 */
public class DbHandlersTest {

	/**
	 * OS user named as owner in every db_instance record's acl.
	 */
	static final String OWNER = "tfadb";

	File dbHome;

	@Before
	public void setUp() throws Exception {
		TestHome.make();
		IndexGlobals.dataIndexer = null;
		// The catalog must load before any command id is run.
		assertTrue(TFADbUtlScheduleManager.readCatalog());
		dbHome = Files.createTempDirectory("dbhome").toFile();
		FileUtils.copyDirectory(new File("stubs/dbhome"), dbHome);
		// Made executable and readable for all users, because sqlplus runs as OWNER, who must be
		// able to enter the temporary home.
		new File(dbHome, "bin/sqlplus").setExecutable(true, false);
		dbHome.setReadable(true, false);
		dbHome.setExecutable(true, false);
	}

	@After
	public void tearDown() throws Exception {
		DbManager.close();
		FileUtils.deleteDirectory(dbHome);
	}

	static void assumeOwner() throws Exception {
		// assumeTrue skips the test rather than failing it when not built as root.
		assumeTrue("needs a root build", "root".equals(Properties.daemonOwner));
		// "id -u" exits with 0 only when the user exists.
		assumeTrue("needs the OS user " + OWNER, new ProcessBuilder("id", "-u", OWNER).start().waitFor() == 0);
	}

	/** Indexes one db_instance run holding each SID, at the stand-in home or at the given home. */
	void databases(String... sidsAndHomes) throws Exception {
		List<String> records = new ArrayList<String>();
		String timestamp = DbUtlIndexTest.stamp(0);
		for (String sid : sidsAndHomes) {
			// An argument is either a SID or "SID=home". For example "TSC=/nonexistent/dbhome"
			// gives SID TSC with that home, while "TSA" uses dbHome.
			String[] parts = sid.split("=");
			String home = parts.length > 1 ? parts[1] : dbHome.getPath();
			records.add("{\"data_type\":\"db_instance\",\"hostname\":\"" + new Host().getHostname() + "\",\"oracle_sid\":\"" + parts[0]
					+ "\",\"db_name\":\"" + parts[0] + "\",\"db_unique_name\":\"" + parts[0] + "_u\",\"acl\":\"owner:" + OWNER + ":rwx\""
					+ ",\"state_details\":\"OPEN,HOME=" + home + "\",\"timestamp\":\"" + timestamp + "\"}");
		}
		File json = new File(Properties.tfaHome, "db_instance.json");
		// List.toString joins the JSON objects as "[a, b]", which is a JSON array.
		FileUtils.write(json, records.toString(), "UTF-8");
		assertTrue(TFADbUtlIndexer.indexJSON(json.getPath()));
	}

	void reply(String sid, String view, String... lines) throws Exception {
		// Example: SID TSA and view cdb_data_files give replies/TSA_cdb_data_files.txt.
		FileUtils.writeLines(new File(dbHome, "replies/" + sid + "_" + view + ".txt"), Arrays.asList(lines));
	}

	static void run(String commandId) throws Exception {
		TFADbUtlRunnerThread runner = new TFADbUtlRunnerThread(commandId, "none");
		runner.start();
		// The join waits at most 120 s for the handler to finish.
		runner.join(120000);
	}

	/**
	 * The given fields, joined by "/", of each record of that data type and key value in the on-disk
	 * index, sorted; the in-memory cache must hold the same.
	 */
	static List<String> indexed(String dataType, String key, String value, String... fields) throws Exception {
		HashMap<String, String> query = new HashMap<String, String>();
		query.put("data_type", dataType);
		query.put(key, value);
		// The disk lookup gets its own copy of the query, so whatever it does to its map cannot
		// affect the cache lookup that follows.
		List<String> disk = join(TFADbUtlHelper.getIndexEntry(new HashMap<String, String>(query), true, 100, null, null, true), fields);
		assertEquals(disk, join(TFADbUtlHelper.getIndexEntry(query, true, 100, IMCache.getInstance(), new CaseInsensitiveWhitespaceAnalyzer(), true), fields));
		return disk;
	}

	static List<String> join(List<HashMap<String, String>> records, String... fields) {
		List<String> rows = new ArrayList<String>();
		for (HashMap<String, String> record : records) {
			List<String> values = new ArrayList<String>();
			for (String field : fields) {
				// A missing field joins as "null".
				values.add(record.get(field));
			}
			rows.add(String.join("/", values));
		}
		// Sorted so the order of index results does not matter.
		Collections.sort(rows);
		return rows;
	}

	@Test
	public void dbTablespaceIndexesEachRowAndTheMinusOneRecordOfAMissingHomeOnceOverTwoRuns() throws Exception {
		assumeOwner();
		databases("TSA", "TSB", "TSC=/nonexistent/dbhome");
		// The reply starts with an empty line that must not produce a record, since only the two
		// data rows are expected.
		reply("TSA", "cdb_data_files", "",
				"CDB$ROOT                       SYSAUX                                .625      562.69         32      1.718",
				"PDB1                           USERS                                 .005        2.31         32       .007");
		reply("TSB", "cdb_data_files", "CDB$ROOT                       SYSTEM                                .869    1,234.56         32      3.765");

		// Running twice must not duplicate any record, including TSC's -1 record for its missing
		// home.
		run("db_tablespace");
		run("db_tablespace");

		String[] fields = { "hostname", "pdb_name", "tablespace", "size_mb", "used_pct" };
		String host = new Host().getHostname();
		assertEquals(Arrays.asList(host + "/CDB$ROOT/SYSAUX/562.69/1.718", host + "/PDB1/USERS/2.31/.007"), indexed("db_tablespace", "db_name", "TSA", fields));
		assertEquals(Arrays.asList(host + "/CDB$ROOT/SYSTEM/1,234.56/3.765"), indexed("db_tablespace", "db_name", "TSB", fields));
		// A database whose home does not exist gets one record with -1 in every field.
		assertEquals(Arrays.asList(host + "/-1/-1/-1/-1"), indexed("db_tablespace", "db_name", "TSC", fields));
	}

	@Test
	public void dbBackUpIndexesBothRowsAndAnOraErrorGivesTheMinusOneRecord() throws Exception {
		assumeOwner();
		databases("BKA", "BKB");
		reply("BKA", "v_rman_status",
				"COMPLETED               | 2024-05-01 02:00:03 | DB FULL          | BACKUP",
				"FAILED                  | 2024-05-01 03:30:00 | ARCHIVELOG       | BACKUP");
		// An ERROR/ORA reply gives the single -1 record instead of rows.
		reply("BKB", "v_rman_status", "ERROR:", "ORA-01034: ORACLE not available");

		run("db_backup");

		String[] fields = { "status", "start_time", "type" };
		assertEquals(Arrays.asList("COMPLETED/2024-05-01 02:00:03/DB FULL", "FAILED/2024-05-01 03:30:00/ARCHIVELOG"), indexed("db_backup", "db_name", "BKA", fields));
		assertEquals(Arrays.asList("-1/-1/-1"), indexed("db_backup", "db_name", "BKB", fields));
	}

	@Test
	public void pluggableDBIndexesEachPdbWithItsOpenStateAndBackupStatus() throws Exception {
		assumeOwner();
		databases("CDBA");
		reply("CDBA", "v_backup_piece",
				"HEALTH.DB.PDB_BACKUP_STATUS                        , PDB1                                               , 0");
		reply("CDBA", "v_pdbs",
				"PDB1                           READ WRITE                     01-MAY-24 10.00.05.123 AM +00:00",
				"PDB2                           MOUNTED");

		run("pdb");

		// Records are keyed by container_name, the db_unique_name CDBA_u. PDB1 takes 0 from its
		// backup row, while PDB2, with no last-open time and no backup row, gets NULL and 1.
		assertEquals(Arrays.asList("PDB1/READ WRITE/01-MAY-24 10.00.05.123 AM +00:00/0", "PDB2/MOUNTED/NULL/1"),
				indexed("pdb", "container_name", "CDBA_u", "name", "state_details", "last_open", "backup_status"));
	}

	@Test
	public void dbRecoveryAreaIndexesItsRows() throws Exception {
		assumeOwner();
		databases("FRA");
		reply("FRA", "v_recovery_file_dest",
				"/u01/fra                       |      10240 | ARCHIVED LOG            |       3072 |         30 |       1024 |         10 |       2048 |         20",
				"/u01/fra                       |      10240 | BACKUP PIECE            |       1024 |         10 |          0 |          0 |       1024 |         10");

		run("db_recovery_area");

		// Of the nine pipe-separated columns, the indexed fields keep name, limit, type and three
		// of the figures, for example 3072, 1024 and 20 from the first row.
		assertEquals(Arrays.asList("/u01/fra/10240/ARCHIVED LOG/3072/1024/20", "/u01/fra/10240/BACKUP PIECE/1024/0/10"),
				indexed("db_recovery_area", "db_name", "FRA", "name", "space_limit_mb", "file_type", "total_used", "reclaimable", "used_pct"));
	}

	@Test
	public void cstateIndexesOnlyTheFailedTransactionsOfTheLastTwentyMinutes() throws Exception {
		File dir = new File("/var/opt/oracle");
		File xml = new File(dir, "cstate.xml");
		// Set only when this test created the directory, so finally removes only a directory it
		// made.
		boolean made = !dir.exists() && dir.mkdirs();
		// Skipped unless the directory is writable and has no cstate.xml, so an existing file is
		// never overwritten.
		assumeTrue("needs a writable /var/opt/oracle without a cstate.xml", dir.canWrite() && !xml.exists());
		try {
			long now = System.currentTimeMillis() / 1000;
			// Only txn 101 qualifies: 102 and 103 are not failures, and 104 failed 1300 s ago,
			// beyond twenty minutes (1200 s).
			FileUtils.write(xml, "<cstate>"
					+ "<txn id=\"101\" ts=\"" + (now - 60) + "\" status=\"Failed\" msg=\"patch failed\" module=\"dbpatch\"/>"
					+ "<txn id=\"102\" ts=\"" + (now - 60) + "\" status=\"Success\" msg=\"patched\"/>"
					+ "<txn id=\"103\" ts=\"" + (now - 120) + "\" status=\"Starting\" msg=\"patching\"/>"
					+ "<txn id=\"104\" ts=\"" + (now - 1300) + "\" status=\"Failed\" msg=\"old\"/>"
					+ "</cstate>", "UTF-8");

			run("cstate");

			assertEquals(Arrays.asList("101/Failed/patch failed/dbpatch/" + Global.myhostname),
					indexed("cstate", "hostname", Global.myhostname, "id", "status", "msg", "module", "hostname"));
		} finally {
			xml.delete();
			if (made) {
				dir.delete();
			}
		}
	}
}
