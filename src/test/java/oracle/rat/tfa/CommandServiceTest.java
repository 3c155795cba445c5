package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import objectstore.ObjectStore;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.Utilities;

public class CommandServiceTest {

	private static final String PW = "testpass";
	private static File home;
	private static ConnectionAcceptor acceptor;
	private static int port;

	@BeforeClass
	public static void startService() throws Exception {
		home = TestHome.make("keyStorePassword=" + PW);
		for (String side : new String[] { "server", "client", "stranger" }) {
			keytool("-genkeypair", "-storetype", "JKS", "-keystore", side + ".jks", "-keypass", PW, "-alias", side,
					"-keyalg", "RSA", "-dname", "CN=" + side);
			keytool("-exportcert", "-rfc", "-keystore", side + ".jks", "-alias", side, "-file", side + ".cer");
		}
		keytool("-importcert", "-noprompt", "-keystore", "server.jks", "-alias", "client", "-file", "client.cer");
		keytool("-importcert", "-noprompt", "-keystore", "client.jks", "-alias", "server", "-file", "server.cer");
		keytool("-importcert", "-noprompt", "-keystore", "stranger.jks", "-alias", "server", "-file", "server.cer");
		Properties.loadSocketSettings();
		acceptor = new ConnectionAcceptor();
		acceptor.start();
		File portFile = new File(home, "port.txt");
		for (int i = 0; i < 100 && !portFile.exists(); i++) {
			Thread.sleep(100);
		}
		port = Integer.parseInt(new String(Files.readAllBytes(portFile.toPath())).trim());
	}

	@AfterClass
	public static void stopService() throws Exception {
		acceptor.stopThread();
		acceptor.join(10000);
		DbManager.close();
	}

	private static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/keytool");
		cmd.addAll(Arrays.asList(args));
		cmd.addAll(Arrays.asList("-storepass", PW));
		Process p = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor());
	}

	/** Sends one line with the client keystore and returns the reply lines. */
	private static List<String> send(String line) throws Exception {
		List<String> reply = new ArrayList<String>();
		try (SSLSocket socket = SocketManager.getSecureSocketConnection("127.0.0.1", port, Properties.trustStore,
				Properties.trustStorePassword)) {
			new PrintWriter(socket.getOutputStream(), true).println(line);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			for (String l = in.readLine(); l != null; l = in.readLine()) {
				reply.add(l);
			}
		}
		return reply;
	}

	@Test
	public void blackoutAddPrintDelete() throws Exception {
		assertEquals(Arrays.asList("Blackout added", "DONE"),
				send("h1:blackout:add CRS crsd ORA-600,ORA-7445 now 2h false patching the node"));
		List<String> print = send("h1:blackout:print");
		assertEquals(3, print.size());
		assertTrue(print.get(0).matches("CRS!CRSD!ORA-(600|7445)!.*!false!patching the node"));
		assertTrue(print.get(1).matches("CRS!CRSD!ORA-(600|7445)!.*!false!patching the node"));

		assertEquals(Arrays.asList("Blackout deleted", "DONE"), send("h1:blackout:delete CRS crsd ORA-600"));
		print = send("h1:blackout:print");
		assertEquals(2, print.size());
		assertTrue(print.get(0).startsWith("CRS!CRSD!ORA-7445!"));
	}

	@Test
	public void configSetGetPrintAndReadAgainAtStart() throws Exception {
		assertEquals(Arrays.asList("Config set : testKey=7", "DONE"), send("h1:config:set testKey 7"));
		assertEquals(Arrays.asList("7", "DONE"), send("h1:config:get testKey"));
		List<String> all = send("h1:config:print all");
		assertTrue(all.get(0).matches("host=[^!]+!tfaversion=.*!chaAutocollect=false"));

		RGlobal.kvInt.clear();
		RGlobal.load();
		assertEquals(Arrays.asList("host=" + new Host().getHostname() + "!testKey=7", "DONE"),
				send("h1:config:print testKey"));
	}

	@Test
	public void clientWithoutTrustedCertificateIsRefused() throws Exception {
		assertNull(SocketManager.getSecureSocketConnection("127.0.0.1", port,
				new File(home, "stranger.jks").getPath(), PW));
	}

	@Test
	public void wrongCommandsAnswerOneErrorLineAndDone() throws Exception {
		List<String> reply = send("h1:blackout:add CRS crsd");
		assertEquals(2, reply.size());
		assertTrue(reply.get(0).startsWith("Usage : blackout add"));
		reply = send("h1:blackout:add CRS crsd ORA-600 now soon false r");
		assertEquals(2, reply.size());
		assertTrue(reply.get(0).startsWith("Wrong time"));
		assertEquals(Arrays.asList("Unknown action : nosuch", "DONE"), send("h1:nosuch:x"));
		assertEquals("DONE", send("h1:config:set k").get(1));
	}

	@Test
	public void uploadStatusAndPurgeOfUploads() throws Exception {
		Utilities.updateConfigPropertiesFile("oss.secure.upload", "true");
		File storeDir = Files.createTempDirectory("objstore").toFile();
		new File(storeDir, "b").mkdir();
		HttpServer server = ObjectStore.start(storeDir, 0);
		try {
			File file = new File(home, "one.zip");
			Files.write(file.toPath(), "data one".getBytes());
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/b/one.zip";
			assertEquals(Arrays.asList("Upload started : " + file, "DONE"), send("h1:upload:u1 " + file + " PAR " + url));
			List<String> status = send("h1:uploadstatus:u1");
			for (int i = 0; i < 100 && status.size() < 3; i++) {
				Thread.sleep(100);
				status = send("h1:uploadstatus:u1");
			}
			assertTrue(status.get(0), status.get(0).startsWith("u1!PAR!one.zip!200!UPLOADED!"));
			assertEquals(Arrays.asList("Uploaded : true", "DONE"), status.subList(1, 3));
			assertEquals("data one", new String(Files.readAllBytes(new File(storeDir, "b/one.zip").toPath())));

			assertEquals(Arrays.asList("Removed : 0", "DONE"), send("h1:purgeuploads:3600"));
			Thread.sleep(1100);
			assertEquals(Arrays.asList("Removed : 1", "DONE"), send("h1:purgeuploads:0"));
			assertEquals(Arrays.asList("DONE"), send("h1:uploadstatus"));
		} finally {
			server.stop(0);
		}
	}
}
