/*
 * Finds the local host's name, falling back to the HOSTNAME environment variable and then to
 * "localhost", and can shorten it to the part before the first dot.
 */
package oracle.rat.tfa.entity;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The local host.
 */
public class Host {

	/**
	 * The short name of the local host.
	 */
	public String getHostname() {
		String name = getLongHostname();
		int dot = name.indexOf('.');
		// dot > 0 keeps a name with no dot, or one that starts with a dot, whole. For example,
		// "node1.lab" gives "node1".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * The name of the local host with its domain, when it has one (as the hostname command gives it).
	 */
	public String getLongHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// Used when the local address cannot be resolved. If HOSTNAME is unset too, the result
			// is the literal "localhost".
			return System.getenv().getOrDefault("HOSTNAME", "localhost");
		}
	}
}
