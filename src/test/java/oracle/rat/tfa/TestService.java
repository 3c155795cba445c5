/*
 * Runs the TLS command service for tests. start makes a home with keyStorePassword set, generates
 * a key pair per side with the JDK's keytool, and imports certificates so the server trusts the
 * client and every other side trusts the server. It then loads the socket settings, starts
 * ConnectionAcceptor and waits for port.txt. send connects with the configured trust store to the
 * service port, writes one line and collects reply lines until the server closes. stop must follow
 * start to end the acceptor and close the store.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * The command service on a test home: keystores made with keytool as start.sh makes them, a
 * running ConnectionAcceptor, and a client that sends one line.
 */
public class TestService {

	public static final String PW = "testpass";

	/**
	 * One shared acceptor, so only one service runs at a time.
	 */
	private static ConnectionAcceptor acceptor;

	/**
	 * Makes a home with server.jks and client.jks (and a keystore trusting the server for each
	 * other side named), and starts the service on it.
	 */
	public static File start(String... otherSides) throws Exception {
		File home = TestHome.make("keyStorePassword=" + PW);
		// server and client are always made; other sides named by the caller follow.
		List<String> sides = new ArrayList<String>(Arrays.asList("server", "client"));
		sides.addAll(Arrays.asList(otherSides));
		for (String side : sides) {
			keytool(home, "-genkeypair", "-storetype", "JKS", "-keystore", side + ".jks", "-keypass", PW, "-alias", side,
					"-keyalg", "RSA", "-dname", "CN=" + side);
			keytool(home, "-exportcert", "-rfc", "-keystore", side + ".jks", "-alias", side, "-file", side + ".cer");
			// Every side except the server imports server.cer under alias server, so it trusts the
			// server.
			if (!side.equals("server")) {
				keytool(home, "-importcert", "-noprompt", "-keystore", side + ".jks", "-alias", "server", "-file", "server.cer");
			}
		}
		// Only the client certificate goes into server.jks; the other sides' certificates are
		// never imported there.
		keytool(home, "-importcert", "-noprompt", "-keystore", "server.jks", "-alias", "client", "-file", "client.cer");
		// Loaded after the keystores exist, so the settings read from the home can find them.
		Properties.loadSocketSettings();
		acceptor = new ConnectionAcceptor();
		acceptor.start();
		// Waits up to 10 s for port.txt and returns even if it never appears.
		for (int i = 0; i < 100 && !new File(home, "port.txt").exists(); i++) {
			Thread.sleep(100);
		}
		return home;
	}

	public static void stop() throws Exception {
		acceptor.stopThread();
		acceptor.join(10000);
		DbManager.close();
	}

	private static void keytool(File home, String... args) throws Exception {
		// Uses keytool from the running JDK, appends the store password to every command, discards
		// its output and asserts exit code 0.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool"));
		cmd.addAll(Arrays.asList(args));
		cmd.addAll(Arrays.asList("-storepass", PW));
		assertEquals(0, new ProcessBuilder(cmd).directory(home).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
	}

	/** Sends one line with the client keystore and returns the reply lines. */
	public static List<String> send(String line) throws Exception {
		List<String> reply = new ArrayList<String>();
		try (SSLSocket socket = SocketManager.getSecureSocketConnection("127.0.0.1", Global.getSocketPort(),
				Properties.trustStore, Properties.trustStorePassword)) {
			new PrintWriter(socket.getOutputStream(), true).println(line);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Reads until the server closes the connection, so every reply line is returned.
			for (String l = in.readLine(); l != null; l = in.readLine()) {
				reply.add(l);
			}
		}
		return reply;
	}
}
