package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.handlers.TFAQueryLucene;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.SocketManager;

/**
 * "dduruntfahandler" through a running command service, with the peer "localhost" in the hosts file.
 */
public class DbUtlRemoteRunTest {

	private static final String PW = "testpass";
	private static File home;
	private static ConnectionAcceptor acceptor;

	@BeforeClass
	public static void startService() throws Exception {
		home = TestHome.make("keyStorePassword=" + PW);
		IndexGlobals.dataIndexer = null;
		for (String side : new String[] { "server", "client" }) {
			keytool("-genkeypair", "-storetype", "JKS", "-keystore", side + ".jks", "-keypass", PW, "-alias", side,
					"-keyalg", "RSA", "-dname", "CN=" + side);
			keytool("-exportcert", "-rfc", "-keystore", side + ".jks", "-alias", side, "-file", side + ".cer");
		}
		keytool("-importcert", "-noprompt", "-keystore", "server.jks", "-alias", "client", "-file", "client.cer");
		keytool("-importcert", "-noprompt", "-keystore", "client.jks", "-alias", "server", "-file", "server.cer");
		Properties.loadSocketSettings();
		acceptor = new ConnectionAcceptor();
		acceptor.start();
		for (int i = 0; i < 100 && !new File(home, "port.txt").exists(); i++) {
			Thread.sleep(100);
		}
		FileUtils.copyFile(new File("stubs/bin/tfactl.pl"), new File(home, "bin/tfactl.pl"));
		FileUtils.write(new File(home, "stubdata/availability_db_instance.json"), "[" + DbUtlIndexTest.instance("db1", null) + ","
				+ DbUtlIndexTest.instance("db2", null) + "]", "UTF-8");
		FileUtils.write(new File(home, "hosts"), "localhost\n", "UTF-8");
		TFAHost.storeHosts();
		assertTrue(TFADbUtlScheduleManager.readCatalog());
	}

	@AfterClass
	public static void stopService() throws Exception {
		acceptor.stopThread();
		acceptor.join(10000);
		DbManager.close();
	}

	private static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool"));
		cmd.addAll(Arrays.asList(args));
		cmd.addAll(Arrays.asList("-storepass", PW));
		assertEquals(0, new ProcessBuilder(cmd).directory(home).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
	}

	private static List<String> send(String line) throws Exception {
		List<String> reply = new ArrayList<String>();
		try (SSLSocket socket = SocketManager.getSecureSocketConnection("localhost", Global.getSocketPort(), Properties.trustStore,
				Properties.trustStorePassword)) {
			new PrintWriter(socket.getOutputStream(), true).println(line);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			for (String l = in.readLine(); l != null; l = in.readLine()) {
				reply.add(l);
			}
		}
		return reply;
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
		assertEquals(Arrays.asList("SUCCESS", "DONE"), send("peer:dduruntfahandler:db_instance_sep_" + cmd));
		awaitRun("availability db_instance byhand");

		List<String> reply = send("peer:dduruntfahandler:nosuch_sep_none");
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
