/*
 * Tests the database-utility index: a db_instance run through the runner thread and fetchDBs,
 * unique indexing, time-range queries, purging, and the in-memory cache's read/write locking. Each
 * test gets a fresh home with the catalog read and no data indexer, and the store is closed
 * afterward. instance() builds db_instance JSON records and stamp() builds timestamps a given time
 * in the past. instances() reads records for a SID back from the index. The cache tests take and
 * release IMCache's write lock and searcher and must always release them, since the cache instance
 * is shared.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.store.Directory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.handlers.TFAQueryLucene;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.util.Properties;

public class DbUtlIndexTest {

	/**
	 * Computed once and used as the hostname of every record built here.
	 */
	static final String HOST = new Host().getHostname();

	File home;

	@Before
	public void makeHome() throws Exception {
		home = TestHome.make();
		IndexGlobals.dataIndexer = null;
		assertTrue(TFADbUtlScheduleManager.readCatalog());
	}

	@After
	public void closeStore() {
		DbManager.close();
	}

	static String instance(String sid, String timestamp) {
		// fetchDBs derives oracle_home from the "HOME=" part of state_details and oracle_owner
		// from the acl, so db1 yields /u01/db1 and oradb1. A null timestamp leaves the field out.
		return "{\"data_type\":\"db_instance\",\"hostname\":\"" + HOST + "\",\"oracle_sid\":\"" + sid + "\",\"db_name\":\"" + sid
				+ "\",\"db_unique_name\":\"" + sid + "_u\",\"cardinality_id\":\"1\",\"acl\":\"owner:ora" + sid + ":rwx\""
				+ ",\"state_details\":\"OPEN,HOME=/u01/" + sid + "\"" + (timestamp == null ? "" : ",\"timestamp\":\"" + timestamp + "\"") + "}";
	}

	static String stamp(long millisAgo) {
		// The yyyyMMddHHmmssSSS form sorts as text in time order, which the range query relies on.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(System.currentTimeMillis() - millisAgo));
	}

	static List<HashMap<String, String>> instances(String sid) throws Exception {
		HashMap<String, String> query = new HashMap<String, String>();
		query.put("data_type", "db_instance");
		query.put("oracle_sid", sid);
		return TFADbUtlHelper.getIndexEntry(query, true, 100);
	}

	@Test
	public void dbInstanceRunIndexesTheStandInRecordsAndFetchDBsParsesThem() throws Exception {
		FileUtils.copyFile(new File("stubs/bin/tfactl.pl"), new File(home, "bin/tfactl.pl"));
		// The copied tfactl.pl is run by the runner below; the two records without timestamps are
		// written for it under stubdata.
		FileUtils.write(new File(home, "stubdata/availability_db_instance.json"),
				"[" + instance("db1", null) + "," + instance("db2", null) + "]", "UTF-8");

		TFADbUtlRunnerThread runner = new TFADbUtlRunnerThread("db_instance", Properties.perlexe + " " + home + "/bin/tfactl.pl availability db_instance");
		runner.start();
		runner.join(60000);

		List<HashMap<String, String>> dbs = TFAQueryLucene.fetchDBs();
		dbs.sort((a, b) -> a.get("oracle_sid").compareTo(b.get("oracle_sid")));
		assertEquals(2, dbs.size());
		assertEquals("db1", dbs.get(0).get("oracle_sid"));
		assertEquals("/u01/db1", dbs.get(0).get("oracle_home"));
		assertEquals("oradb1", dbs.get(0).get("oracle_owner"));
		assertEquals("/u01/db2", dbs.get(1).get("oracle_home"));
		// After the run, the output directory must hold no .json file.
		assertEquals(Collections.emptyList(), Arrays.asList(new File(home, "output").list((dir, name) -> name.endsWith(".json"))));
	}

	@Test
	public void uniqueIndexingSkipsARecordAlreadyInTheIndex() throws Exception {
		File json = new File(home, "db.json");
		String first = stamp(60000);
		FileUtils.write(json, instance("db1", first), "UTF-8");
		// Unique indexing with timestamp as the listed field: the second record differs only in
		// timestamp, so it is skipped, indexJSON returns false and the index keeps the first
		// stamp.
		assertTrue(TFADbUtlIndexer.indexJSON(json.getPath(), true, Arrays.asList("timestamp"), false));
		FileUtils.write(json, instance("db1", stamp(0)), "UTF-8");
		assertFalse(TFADbUtlIndexer.indexJSON(json.getPath(), true, Arrays.asList("timestamp"), false));

		List<HashMap<String, String>> docs = instances("db1");
		assertEquals(1, docs.size());
		assertEquals(first, docs.get(0).get("timestamp"));
	}

	@Test
	public void getIndexEntryWithFromAndToGivesThatRangeNewestFirst() throws Exception {
		// Four stamps one second apart, oldest first.
		String[] stamps = { stamp(4000), stamp(3000), stamp(2000), stamp(1000) };
		for (String ts : stamps) {
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put("data_type", "range_test");
			fields.put("hostname", HOST);
			fields.put("timestamp", ts);
			TFADbUtlHelper.indexFields(fields);
		}
		HashMap<String, String> query = new HashMap<String, String>();
		query.put("data_type", "range_test");
		query.put("from", stamps[1]);
		query.put("to", stamps[2]);
		// from and to both include their ends, so the two middle stamps come back, newest first.
		List<HashMap<String, String>> docs = TFADbUtlHelper.getIndexEntry(query, true, 100);
		assertEquals(2, docs.size());
		assertEquals(stamps[2], docs.get(0).get("timestamp"));
		assertEquals(stamps[1], docs.get(1).get("timestamp"));
	}

	@Test
	public void purgeThreadDeletesDocumentsOlderThanThePurgeAgeAndKeepsNewerOnes() throws Exception {
		File json = new File(home, "db.json");
		// Records 8 days and 1 day old; the test expects the purge age to fall between them.
		FileUtils.write(json, "[" + instance("old", stamp(8L * 86400000L)) + "," + instance("new", stamp(86400000L)) + "]", "UTF-8");
		assertTrue(TFADbUtlIndexer.indexJSON(json.getPath()));

		TFADbUtlPurgeThread purge = new TFADbUtlPurgeThread();
		purge.start();
		long end = System.currentTimeMillis() + 90000;
		// Polls every second for up to 90 s until the old record is gone.
		while (!instances("old").isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(1000);
		}
		// stopThread then join lets the purge thread end before the final checks.
		purge.stopThread();
		purge.join(10000);
		assertEquals(0, instances("old").size());
		assertEquals(1, instances("new").size());
	}

	@Test
	public void cacheWithoutAReadableIndexGivesNoSearcherAndStaysUsable() throws Exception {
		IMCache cache = IMCache.getInstance();
		TFAIndexer indexer = cache.getCacheIndexer();
		try {
			// An indexer with no in-memory index must give a null searcher, not an exception.
			cache.setCacheIndexer(new TFAIndexer() {
				public Directory getIMIndex() {
					return null;
				}
			});
			assertNull(cache.getCacheSearcher());
			// an in-memory index with no commit yet cannot be read
			cache.setCacheIndexer(new TFAIndexer());
			assertNull(cache.getCacheSearcher());
		} finally {
			// The original indexer goes back even if an assertion fails, because the cache is
			// shared.
			cache.setCacheIndexer(indexer);
		}
		// Beginning and ending a write after the failed reads shows no lock was left held.
		assertTrue(cache.beginWrite());
		assertTrue(cache.endWrite());
	}

	@Test
	public void cacheReadWaitingForAWriteGetsTheSearcherOnceTheWriteEnds() throws Exception {
		IMCache cache = IMCache.getInstance();
		assertTrue(cache.beginWrite());
		// The write lock is held for about 50 ms, so getCacheSearcher waits until endWrite runs on
		// this thread and then returns a searcher, which endCacheSearcher releases.
		Thread writer = new Thread(() -> {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			cache.endWrite();
		});
		writer.start();
		assertNotNull(cache.getCacheSearcher());
		assertTrue(cache.endCacheSearcher());
		writer.join();
	}

	@Test
	public void failedCacheWritesAndReadsLeaveTheCacheUsable() throws Exception {
		IMCache cache = IMCache.getInstance();
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("data_type", "cache_test");
		fields.put("timestamp", "yesterday");
		// "yesterday" is not a valid timestamp, so nothing is indexed and false is returned.
		assertFalse(TFADbUtlHelper.indexFields(fields, cache));
		fields.put("timestamp", "");
		fields.put("msg", null);
		try {
			// A null field value throws IllegalArgumentException.
			TFADbUtlHelper.indexFields(fields, cache);
			fail();
		} catch (IllegalArgumentException e) {
		}
		fields.put("msg", " ");
		assertTrue(TFADbUtlHelper.indexFields(fields, cache));
		// the blank msg does not parse as a query, so the record is not checked for and not indexed
		assertFalse(TFADbUtlHelper.indexUniqueFields(fields, null, false, cache, null));
		assertTrue(TFADbUtlHelper.indexFields(fields, cache));
	}

	@Test
	public void batchLookupSkipsAQueryThatFails() throws Exception {
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("data_type", "batch_test");
		// The same record goes to both the on-disk index and the cache.
		TFADbUtlHelper.indexFields(fields);
		IMCache cache = IMCache.getInstance();
		TFADbUtlHelper.indexFields(fields, cache);
		// The second query has a blank value and fails, so each batch lookup returns only the
		// first query's single hit.
		List<String[][]> queries = Arrays.asList(new String[][] { { "data_type", "batch_test" } }, new String[][] { { "data_type", " " } });

		assertEquals(1, TFADbUtlHelper.getIndexEntry(queries, false, 10).size());
		assertEquals(1, TFADbUtlHelper.getIndexEntry(queries, false, 10, cache, null, true).size());
		// while a write holds the cache there is no searcher
		assertTrue(cache.beginWrite());
		try {
			assertEquals(0, TFADbUtlHelper.getIndexEntry(queries, false, 10, cache, null, true).size());
		} finally {
			cache.endWrite();
		}
	}
}
