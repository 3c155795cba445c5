/*
 * Starts the command service once on a temporary home and exercises the dduruntfahandler request
 * with three inputs: a copied tfactl.pl, two db_instance records, and a hosts file naming only
 * localhost. Requests are sent both as raw lines and through RemoteUtil. Each successful case then
 * calls awaitRun, which waits for the expected argument line in stubdata/tfactl.pl.calls and for
 * no thread named TFADbUtlRunnerThread to remain, then checks that both databases were indexed.
 * The last test covers the FAILED answer for an unlisted host and for a local TLS peer that resets
 * the connection mid-exchange.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.handlers.TFAQueryLucene;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.SocketManager;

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
		// These two records, db1 and db2, are what awaitRun later expects TFAQueryLucene.fetchDBs
		// to return, hence its size of 2.
		FileUtils.write(new File(home, "stubdata/availability_db_instance.json"), "[" + DbUtlIndexTest.instance("db1", null) + ","
				+ DbUtlIndexTest.instance("db2", null) + "]", "UTF-8");
		// Only localhost is listed and written before storeHosts, so a remote call with no
		// explicit host list reaches this same service.
		FileUtils.write(new File(home, "hosts"), "localhost\n", "UTF-8");
		TFAHost.storeHosts();
		// The catalog must be read before any request, because member ids such as db_instance are
		// looked up in it; an id that is not in it, like nosuch, is answered with FAILED.
		assertTrue(TFADbUtlScheduleManager.readCatalog());
	}

	@AfterClass
	public static void stopService() throws Exception {
		TestService.stop();
	}

	/** Waits until the stand-in was called with these arguments and the runner has ended. */
	private static void awaitRun(String args) throws Exception {
		// Polls every 100 ms for at most 300 rounds (about 30 s) until the file holds the exact
		// argument line and no runner thread is alive. The asserts after the loop then fail if the
		// time ran out.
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
		// The payload after the handler name is "<member id>_sep_<command>"; here the id is
		// db_instance and the command runs the copied tfactl.pl with perl.
		String cmd = Properties.perlexe + " " + home + "/bin/tfactl.pl availability db_instance byhand";
		// The reply is checked at once; whether the command actually ran is checked separately by
		// awaitRun.
		assertEquals(Arrays.asList("SUCCESS", "DONE"), TestService.send("peer:dduruntfahandler:db_instance_sep_" + cmd));
		awaitRun("availability db_instance byhand");

		List<String> reply = TestService.send("peer:dduruntfahandler:nosuch_sep_none");
		assertEquals("FAILED: unknown member id nosuch", reply.get(0));
	}

	@Test
	public void remoteUtilToAPeerOfTheHostsFileGetsSuccess() throws Exception {
		// With no host list given, the peers come from the stored hosts file, so the only target
		// is the local service. The call returns whichever of the two tokens passed in applies.
		String cmd = Properties.perlexe + " " + home + "/bin/tfactl.pl availability db_instance remote";
		StringWriter echo = new StringWriter();
		assertEquals("SUCCESS", RemoteUtil.performActionsInRemoteNodes("db_instance_sep_" + cmd, new PrintWriter(echo),
				"dduruntfahandler", "SUCCESS", "FAILED", false));
		awaitRun("availability db_instance remote");
	}

	@Test
	public void memberCommandWritingMuchToStderrStillRuns() throws Exception {
		File script = new File(home, "noisy.sh");
		// The script writes 10000 lines to stderr before exec'ing the same tfactl.pl call, so the
		// test passes only if that output does not stall the child before it reaches the recorded
		// call.
		FileUtils.write(script, "#!/bin/sh\nyes 'progress on stderr' | head -n 10000 >&2\nexec " + Properties.perlexe + " " + home
				+ "/bin/tfactl.pl availability db_instance noisy\n", "UTF-8");
		// Made executable so the script path alone can be sent as the command.
		script.setExecutable(true);
		assertEquals(Arrays.asList("SUCCESS", "DONE"), TestService.send("peer:dduruntfahandler:db_instance_sep_" + script));
		awaitRun("availability db_instance noisy");
	}

	@Test
	public void remoteUtilAnswersFailedForAnUnknownHostOrAPeerThatResetsTheConnection() throws Exception {
		PrintWriter echo = new PrintWriter(new StringWriter());
		// A host list naming a host that cannot be reached must yield the FAILED token passed in,
		// rather than an exception.
		assertEquals("FAILED", RemoteUtil.performActionsInRemoteNodes("pdb_sep_none", echo, "dduruntfahandler", "SUCCESS", "FAILED", false,
				Arrays.asList("nosuchhost")));

		// Builds a server-side TLS context from the service's own server.jks, which also holds the
		// client certificate, so the client's handshake can get under way.
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(new File(home, "server.jks"))) {
			ks.load(in, TestService.PW.toCharArray());
		}
		KeyManagerFactory kmf = SocketManager.getSystemSpecificKeyManager();
		kmf.init(ks, TestService.PW.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Kept so the finally block restores the real service port for the other tests.
		int port = Global.getSocketPort();
		// Port 0 picks a free loopback port; 5 is the backlog.
		try (ServerSocket peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket raw = peer.accept()) {
					// Wraps the accepted plain socket as a server-mode TLS socket. Reading one
					// byte drives the handshake until the client has sent data.
					SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(raw, null, raw.getPort(), false);
					ssl.setUseClientMode(false);
					ssl.getInputStream().read();
					// Linger on with a timeout of 0 makes the close at the end of the try send a
					// reset instead of a normal close; RemoteUtil must turn that into FAILED.
					raw.setSoLinger(true, 0);
				} catch (Exception e) {
				}
			}).start();
			// Pointing the global port at this listener sends the request meant for localhost to
			// the resetting peer instead.
			Global.setSocketPort(peer.getLocalPort());
			assertEquals("FAILED", RemoteUtil.performActionsInRemoteNodes("pdb_sep_none", echo, "dduruntfahandler", "SUCCESS", "FAILED", false));
		} finally {
			Global.setSocketPort(port);
		}
	}
}
