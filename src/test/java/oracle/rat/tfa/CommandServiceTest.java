/*
 * Drives one shared command service through its socket protocol and checks the reply lines. The
 * service is started once for the class in a prepared home and stopped after all tests. Each test
 * sends "host:action:arguments" lines through TestService.send, and every reply ends with a "DONE"
 * line. Tests change shared state (the config file, the static RGlobal and Global settings,
 * Properties.serverCertExpDate), so each one either sets the values it checks or restores what it
 * changed.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import objectstore.ObjectStore;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.Utilities;

public class CommandServiceTest {

	/**
	 * Home directory returned by TestService.start; it holds the stranger.jks key store and the
	 * files the upload test writes.
	 */
	private static File home;

	@BeforeClass
	public static void startService() throws Exception {
		// The name given here matches the stranger.jks key store that the refused-client test
		// later reads from this home.
		home = TestService.start("stranger");
	}

	@AfterClass
	public static void stopService() throws Exception {
		TestService.stop();
	}

	@Test
	public void blackoutAddPrintDelete() throws Exception {
		// One add with a comma list of two events gives one printed row per event; crsd is printed
		// upper-cased, and the words after the boolean form one reason field.
		assertEquals(Arrays.asList("Blackout added", "DONE"),
				TestService.send("h1:blackout:add CRS crsd ORA-600,ORA-7445 now 2h false patching the node"));
		List<String> print = TestService.send("h1:blackout:print");
		// Two blackout rows plus the closing DONE line.
		assertEquals(3, print.size());
		// Row order is not fixed, so both rows are matched against either event.
		assertTrue(print.get(0).matches("CRS!CRSD!ORA-(600|7445)!.*!false!patching the node"));
		assertTrue(print.get(1).matches("CRS!CRSD!ORA-(600|7445)!.*!false!patching the node"));

		// Deleting ORA-600 alone leaves only the ORA-7445 row, so print returns one row plus DONE.
		assertEquals(Arrays.asList("Blackout deleted", "DONE"), TestService.send("h1:blackout:delete CRS crsd ORA-600"));
		print = TestService.send("h1:blackout:print");
		assertEquals(2, print.size());
		assertTrue(print.get(0).startsWith("CRS!CRSD!ORA-7445!"));
	}

	@Test
	public void configSetGetPrintAndReadAgainAtStart() throws Exception {
		assertEquals(Arrays.asList("Config set : testKey=7", "DONE"), TestService.send("h1:config:set testKey 7"));
		assertEquals(Arrays.asList("7", "DONE"), TestService.send("h1:config:get testKey"));
		List<String> all = TestService.send("h1:config:print all");
		// "print all" answers with one line of every key joined by "!", starting with host and
		// ending with chaAutocollect.
		assertTrue(all.get(0).matches("host=[^!]+!tfaversion=.*!chaAutocollect=false"));

		// Clearing the in-memory values and reloading shows that the set value was stored and is
		// read back at start, not just kept in memory.
		RGlobal.kvInt.clear();
		RGlobal.load();
		assertEquals(Arrays.asList("host=" + new Host().getHostname() + "!testKey=7", "DONE"),
				TestService.send("h1:config:print testKey"));
	}

	@Test
	public void configSetWinsOverTheConfigFileAndABadValueKeepsTheEarlierOne() throws Exception {
		// The address is written to the config file first and then set over the socket; after
		// Global.load rereads the file, the set value must still win.
		Utilities.updateConfigPropertiesFile("notificationAddress", "file@example.com");
		TestService.send("h1:config:set tfaIpsPoolSize 7");
		TestService.send("h1:config:set notificationAddress set@example.com");
		assertTrue(TestService.send("h1:config:print all").get(0).contains("!tfaIpsPoolSize=7!"));
		assertEquals("set@example.com", Global.notificationAddress);

		// "abc" cannot be read as an int, but the reply still ends with DONE and get keeps
		// returning the earlier 7.
		assertEquals("DONE", TestService.send("h1:config:set tfaIpsPoolSize abc int").get(1));
		assertEquals(Arrays.asList("7", "DONE"), TestService.send("h1:config:get tfaIpsPoolSize"));
		RGlobal.kvStr.clear();
		RGlobal.load();
		Global.load();
		assertEquals("set@example.com", Global.notificationAddress);
	}

	@Test
	public void clientWithoutTrustedCertificateIsRefused() throws Exception {
		// A null connection means the handshake was refused because the certificate in
		// stranger.jks is not trusted by the service.
		assertNull(SocketManager.getSecureSocketConnection("127.0.0.1", Global.getSocketPort(),
				new File(home, "stranger.jks").getPath(), TestService.PW));
	}

	@Test
	public void connectionIsClosedAtOnceWhileTheServerCertificateHasExpired() throws Exception {
		// Date(0) is far in the past, so the certificate counts as expired; the finally block puts
		// the real date back for later tests.
		Date end = Properties.serverCertExpDate;
		Properties.serverCertExpDate = new Date(0);
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Global.getSocketPort())) {
			// The read loop ends only at end of stream, so a server that kept the connection open
			// would fail the test with a timeout after 10 s instead of hanging.
			socket.setSoTimeout(10000);
			InputStream in = socket.getInputStream();
			while (in.read() != -1) {
			}
		} finally {
			Properties.serverCertExpDate = end;
		}
	}

	@Test
	public void wrongCommandsAnswerOneErrorLineAndDone() throws Exception {
		// Too few arguments gives one usage line plus DONE.
		List<String> reply = TestService.send("h1:blackout:add CRS crsd");
		assertEquals(2, reply.size());
		assertTrue(reply.get(0).startsWith("Usage : blackout add"));
		// "soon" cannot be read as a time, so the reply is one error line plus DONE.
		reply = TestService.send("h1:blackout:add CRS crsd ORA-600 now soon false r");
		assertEquals(2, reply.size());
		assertTrue(reply.get(0).startsWith("Wrong time"));
		assertEquals(Arrays.asList("Unknown action : nosuch", "DONE"), TestService.send("h1:nosuch:x"));
		// A set with a key but no value still ends with DONE.
		assertEquals("DONE", TestService.send("h1:config:set k").get(1));
	}

	@Test
	public void uploadStatusAndPurgeOfUploads() throws Exception {
		Utilities.updateConfigPropertiesFile("oss.secure.upload", "true");
		File storeDir = Files.createTempDirectory("objstore").toFile();
		// The "b" directory must exist because the upload URL path /b/one.zip lands in
		// storeDir/b/one.zip. Port 0 picks a free port, which is read back from getAddress.
		new File(storeDir, "b").mkdir();
		HttpServer server = ObjectStore.start(storeDir, 0);
		try {
			File file = new File(home, "one.zip");
			Files.write(file.toPath(), "data one".getBytes());
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/b/one.zip";
			assertEquals(Arrays.asList("Upload started : " + file, "DONE"), TestService.send("h1:upload:u1 " + file + " PAR " + url));
			List<String> status = TestService.send("h1:uploadstatus:u1");
			// Polls up to 100 times at 100 ms (about 10 s) until the status has three lines: the
			// upload row, "Uploaded : true" and DONE.
			for (int i = 0; i < 100 && status.size() < 3; i++) {
				Thread.sleep(100);
				status = TestService.send("h1:uploadstatus:u1");
			}
			assertTrue(status.get(0), status.get(0).startsWith("u1!PAR!one.zip!200!UPLOADED!"));
			assertEquals(Arrays.asList("Uploaded : true", "DONE"), status.subList(1, 3));
			assertEquals("data one", new String(Files.readAllBytes(new File(storeDir, "b/one.zip").toPath())));

			// A fresh upload is younger than 3600, so nothing is removed; after sleeping just over
			// a second, purging at age 0 removes it.
			assertEquals(Arrays.asList("Removed : 0", "DONE"), TestService.send("h1:purgeuploads:3600"));
			Thread.sleep(1100);
			assertEquals(Arrays.asList("Removed : 1", "DONE"), TestService.send("h1:purgeuploads:0"));
			// After the purge, a status query without an id lists nothing.
			assertEquals(Arrays.asList("DONE"), TestService.send("h1:uploadstatus"));
		} finally {
			server.stop(0);
		}
	}
}
