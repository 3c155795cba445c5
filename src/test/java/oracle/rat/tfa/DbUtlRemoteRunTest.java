package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.handlers.TFAQueryLucene;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;

/**
 * "dduruntfahandler" through a running command service, with the peer "localhost" in the hosts file.
 */
public class DbUtlRemoteRunTest {

	private static File home;

	@BeforeClass
	public static void startService() throws Exception {
		home = TestService.start();
		IndexGlobals.dataIndexer = null;
		FileUtils.copyFile(new File("stubs/bin/tfactl.pl"), new File(home, "bin/tfactl.pl"));
		FileUtils.write(new File(home, "stubdata/availability_db_instance.json"), "[" + DbUtlIndexTest.instance("db1", null) + ","
				+ DbUtlIndexTest.instance("db2", null) + "]", "UTF-8");
		FileUtils.write(new File(home, "hosts"), "localhost\n", "UTF-8");
		TFAHost.storeHosts();
		assertTrue(TFADbUtlScheduleManager.readCatalog());
	}

	@AfterClass
	public static void stopService() throws Exception {
		TestService.stop();
	}

	/** Waits until the stand-in was called with these arguments and the runner has ended. */
	private static void awaitRun(String args) throws Exception {
		File calls = new File(home, "stubdata/tfactl.pl.calls");
		for (int i = 0; i < 300 && !(calls.exists() && Files.readAllLines(calls.toPath()).contains(args)
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("TFADbUtlRunnerThread"))); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.readAllLines(calls.toPath()).contains(args));
		assertEquals(2, TFAQueryLucene.fetchDBs().size());
	}

	@Test
	public void dduruntfahandlerRunsTheMemberAndAnswersSuccess() throws Exception {
		String cmd = Properties.perlexe + " " + home + "/bin/tfactl.pl availability db_instance byhand";
		assertEquals(Arrays.asList("SUCCESS", "DONE"), TestService.send("peer:dduruntfahandler:db_instance_sep_" + cmd));
		awaitRun("availability db_instance byhand");

		List<String> reply = TestService.send("peer:dduruntfahandler:nosuch_sep_none");
		assertEquals("FAILED: unknown member id nosuch", reply.get(0));
	}

	@Test
	public void remoteUtilToAPeerOfTheHostsFileGetsSuccess() throws Exception {
		String cmd = Properties.perlexe + " " + home + "/bin/tfactl.pl availability db_instance remote";
		StringWriter echo = new StringWriter();
		assertEquals("SUCCESS", RemoteUtil.performActionsInRemoteNodes("db_instance_sep_" + cmd, new PrintWriter(echo),
				"dduruntfahandler", "SUCCESS", "FAILED", false));
		awaitRun("availability db_instance remote");
	}
}
