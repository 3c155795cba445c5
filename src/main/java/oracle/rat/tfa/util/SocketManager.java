/*
 * Builds client TLS connections for the command service from one JKS file that acts as both key
 * store and trust store. The protocol comes from Global.protocol, or TLSv1.2 when that is unset.
 * Every failure is traced at level 1 and turned into a null return, so callers must check for
 * null.
 */
package oracle.rat.tfa.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * TLS sockets of the command service.
 */
public class SocketManager {

	/** Read timeout of a client socket, in milliseconds. */
	private static final int READ_TIMEOUT = 120000;

	/**
	 * The key manager factory of this JVM's default algorithm (e.g. SunX509), or null when the JVM
	 * has none.
	 */
	public static KeyManagerFactory getSystemSpecificKeyManager() {
		try {
			return KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		} catch (NoSuchAlgorithmException e) {
			Output.printTrace("No key manager: " + e.getMessage(), 1);
			return null;
		}
	}

	/**
	 * A client TLS socket connected to host:port, its handshake done, presenting the key of the
	 * given JKS keystore and trusting the certificates in it; null when the keystore cannot be
	 * read or the connection or handshake fails.
	 */
	public static SSLSocket getSecureSocketConnection(String host, int port, String trustStore, String password) {
		try {
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(trustStore)) {
				ks.load(in, password.toCharArray());
			}
			KeyManagerFactory kmf = getSystemSpecificKeyManager();
			// The same password unlocks the store and the private key inside it.
			kmf.init(ks, password.toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Because the same store is trusted, the peer's certificate must be in this file for
			// the handshake to succeed.
			tmf.init(ks);
			SSLContext context = SSLContext.getInstance(Global.protocol != null ? Global.protocol : "TLSv1.2");
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
			// A read blocks at most 120000 ms, two minutes, before throwing
			// SocketTimeoutException.
			socket.setSoTimeout(READ_TIMEOUT);
			try {
				// Handshaking here surfaces certificate errors now instead of on the first read;
				// on failure the socket is closed before the error is rethrown.
				socket.startHandshake();
			} catch (Exception e) {
				socket.close();
				throw e;
			}
			return socket;
		} catch (Exception e) {
			Output.printTrace("Could not connect to " + host + ":" + port + " : " + e, 1);
			return null;
		}
	}
}
