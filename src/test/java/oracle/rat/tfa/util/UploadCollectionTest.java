/*
 * Runs UploadCollection against a local ObjectStore HTTP server that serves a temporary directory,
 * where a subdirectory acts as a bucket. setUp points oss.url of a test home at that server with
 * secure upload on. tearDown stops the server and closes DbManager so the next test opens its own
 * store. Results are read from the ledger text printCollection writes, whose rows begin
 * collection!type!file!code!status!. The tests cover a failed upload retried once its bucket
 * exists, an upload with no secure-upload key, a retry that falls back to oss.url, and moving
 * ledger rows from the old entity to the new one.
 */
package oracle.rat.tfa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import objectstore.ObjectStore;
import oracle.rat.tfa.TestHome;
import oracle.rat.tfa.db.DataAccessor.TFACollectionUploadInfoDA;
import oracle.rat.tfa.db.DataAccessor.TFACollectionUploadInfoNewDA;
import oracle.rat.tfa.entity.CollectionUploadFile;
import oracle.rat.tfa.entity.TFACollectionUploadInfo;
import oracle.rat.tfa.entity.TFACollectionUploadInfoNew;
import oracle.rat.tfa.singletons.DbManager;

public class UploadCollectionTest {

	private File home;
	private File storeDir;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		storeDir = Files.createTempDirectory("objstore").toFile();
		// Port 0 lets the system pick a free port, read back for the base URL.
		server = ObjectStore.start(storeDir, 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		home = TestHome.make("oss.secure.upload=true", "oss.url=" + base + "/oss");
	}

	@After
	public void tearDown() {
		server.stop(0);
		DbManager.close();
	}

	private File file(String name, String text) throws Exception {
		File f = new File(home, name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	private static String ledger(String collId) {
		StringWriter out = new StringWriter();
		UploadCollection.printCollection(new PrintWriter(out, true), collId);
		return out.toString();
	}

	@Test
	public void failedUploadIsRetriedOnceBucketExistsAndKeepsOneEntry() throws Exception {
		File f = file("two.zip", "data two");
		// The bucket directory late does not exist yet, so this upload ends with 404 and FAILED.
		new UploadCollection("c2", f.getPath(), "PAR", base + "/late/two.zip").run();
		assertTrue(ledger("c2"), ledger("c2").startsWith("c2!PAR!two.zip!404!FAILED!"));
		assertFalse(UploadCollection.getCollectionUploadStatus("c2"));

		new File(storeDir, "late").mkdir();
		UploadCollection.retryUpload();
		// The retry may finish after retryUpload returns, so the status is polled up to 100 times
		// at 100 ms, about 10 seconds.
		for (int i = 0; i < 100 && !UploadCollection.getCollectionUploadStatus("c2"); i++) {
			Thread.sleep(100);
		}
		assertTrue(new File(storeDir, "late/two.zip").exists());
		// The retry must update the existing row instead of adding a second one.
		assertEquals(1, new TFACollectionUploadInfoNewDA().pIdx.get("c2").getCollections().size());
		assertTrue(ledger("c2"), ledger("c2").startsWith("c2!PAR!two.zip!200!"));
	}

	@Test
	public void uploadRunsWithoutTheSecureUploadKeyInTheConfig() throws Exception {
		// Replaces the home from setUp with one whose config has no oss settings; the server from
		// setUp is still running.
		home = TestHome.make();
		new File(storeDir, "b").mkdir();
		File f = file("one.zip", "data one");
		new UploadCollection("c1", f.getPath(), "PAR", base + "/b/one.zip").run();
		assertTrue(ledger("c1"), ledger("c1").startsWith("c1!PAR!one.zip!200!UPLOADED!"));
	}

	@Test
	public void retryOfOtherUrlTypeUploadsToObjectStoreUrl() throws Exception {
		new File(storeDir, "oss").mkdir();
		File f = file("three.json", "data three");
		UploadCollection failed = new UploadCollection("c3", f.getPath(), "OSS", null);
		failed.setExitCode(7);
		// Stores the collection with exit code 7 without running it, so retryUpload has a failed
		// row with no URL; the retry then uploads to oss.url, base/oss, which maps to
		// storeDir/oss.
		failed.store();
		UploadCollection.retryUpload();
		assertTrue(new File(storeDir, "oss/three.json").exists());
		assertTrue(ledger("c3"), ledger("c3").startsWith("c3!OSS!three.json!200!"));
	}

	@Test
	public void oldLedgerRowMovesToNewEntity() throws Exception {
		CollectionUploadFile cuf = new CollectionUploadFile("/x/five.zip", "PAR", base + "/b/five.zip", 404);
		new TFACollectionUploadInfoDA().pIdx.put(
				new TFACollectionUploadInfo("c5", new HashSet<CollectionUploadFile>(Collections.singleton(cuf))));
		// The old row must be removed and the new entity must hold an equal file set, exit code
		// included.
		UploadCollection.copyOldCollections();
		assertNull(new TFACollectionUploadInfoDA().pIdx.get("c5"));
		TFACollectionUploadInfoNew moved = new TFACollectionUploadInfoNewDA().pIdx.get("c5");
		assertEquals(Collections.singleton(cuf), moved.getCollections());
		assertEquals(404, moved.getCollections().iterator().next().getExitCode());
	}
}
