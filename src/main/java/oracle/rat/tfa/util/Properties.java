/*
 * Holds the daemon's process-wide settings in static fields shared by all threads without locking.
 * setHome derives every path from one home directory and must run before any logging, config or
 * keystore use. loadSocketSettings later fills the TLS and port fields from the config loaded in
 * Global. The class also writes the port files, reports certificate validity from
 * serverCertExpDate (which it reads but never sets), and restarts the daemon through a shell that
 * waits for this process to exit.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import oracle.rat.tfa.TFAMain;
import oracle.rat.tfa.analysis.Globals.Global;

/**
 * The static settings of the daemon's home: where its config, store, output, resources and logs
 * are, and who runs it.
 */
public class Properties {

	private static final Properties instance = new Properties();

	public static String tfaHome;
	public static String outputDir;
	public static File dbHome;
	public static String resourcesDir;
	public static String configPropertiesFile;
	public static String rconfigPropertiesFile;
	public static String logFile;
	public static String traceFile;
	/**
	 * Both are read once at class load, so they reflect the JVM's user and operating system rather
	 * than the home.
	 */
	public static String daemonOwner = System.getProperty("user.name");
	public static String platform = System.getProperty("os.name");

	public static Properties getInstance() {
		return instance;
	}

	/**
	 * Points every setting at the home directory, creating the directories the daemon writes to.
	 */
	public static void setHome(String home) {
		// Made absolute so later paths do not depend on the working directory; for example, home
		// "tfa" run from /opt gives /opt/tfa/output and /opt/tfa/tfa.log.
		tfaHome = new File(home).getAbsolutePath();
		outputDir = tfaHome + File.separator + "output";
		dbHome = new File(tfaHome, "db");
		resourcesDir = tfaHome + File.separator + "resources";
		configPropertiesFile = tfaHome + File.separator + "config.properties";
		rconfigPropertiesFile = tfaHome + File.separator + "rconfig.properties";
		logFile = tfaHome + File.separator + "tfa.log";
		traceFile = tfaHome + File.separator + "tfa_trace.log";
		// Only the output and db directories are created here, and the results of mkdirs are not
		// checked.
		new File(outputDir).mkdirs();
		dbHome.mkdirs();
	}

	public static boolean isWindows() {
		return platform.toLowerCase().startsWith("windows");
	}

	public static String tfaVersion = "1.0";
	/** The server keystore of the home: the server key, and the client certificate as trusted. */
	public static String keyStore;
	/** The client keystore of the home: the client key, and the server certificate as trusted. */
	public static String trustStore;
	public static String serverKeyStorePassword;
	public static String serverTrustStorePassword;
	public static String trustStorePassword;
	/** The cipher suite of the config key cipherSuite, used when the server socket supports it. */
	public static String cipherSuite;
	public static String defaultCipherSuite = "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384";
	/** True to listen on the host's address on the configured port; false for a free loopback port. */
	public static boolean publicIp;
	public static String envType;
	public static Date serverCertExpDate;
	public static Date serverCertValidFrom;
	private static String socketPort;
	private static boolean keystoresUpdated;

	/**
	 * Sets the keystores of the home and the socket settings from the config: keyStorePassword
	 * (the password of both keystores, written into the home's config by start.sh), publicIp,
	 * port and cipherSuite.
	 */
	public static void loadSocketSettings() {
		// Must run after setHome; with tfaHome still null, string concatenation yields paths such
		// as "null/server.jks".
		keyStore = tfaHome + File.separator + "server.jks";
		trustStore = tfaHome + File.separator + "client.jks";
		// All three password fields take the single keyStorePassword value, which is null when the
		// config lacks that key.
		serverKeyStorePassword = serverTrustStorePassword = trustStorePassword = Global.get("keyStorePassword");
		// parseBoolean gives false for a missing key or for any text other than "true" in any
		// case.
		publicIp = Boolean.parseBoolean(Global.get("publicIp"));
		socketPort = Global.get("port") == null ? "0" : Global.get("port");
		cipherSuite = Global.get("cipherSuite");
	}

	/**
	 * The port of the command service: the config key port (0 when it is missing) until the
	 * service has bound its socket, then the port it listens on.
	 */
	public static String getSocketPort() {
		return socketPort;
	}

	public static void setSocketPort(String port) {
		socketPort = port;
	}

	/**
	 * Writes the port the daemon listens on to the port file of the home.
	 */
	public void writePortToFile(int port) {
		writeFile(tfaHome + File.separator + "port.txt", port + "\n");
	}

	/**
	 * Writes the port of each host, one host=port line each, to the port mapping file of the home.
	 */
	public static void writePortMappingToFile(Map<String, Integer> portMapping) {
		// Lines follow the map's own iteration order, and an empty map leaves the file empty.
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, Integer> entry : portMapping.entrySet()) {
			text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		writeFile(tfaHome + File.separator + "portmapping.txt", text.toString());
	}

	private static void writeFile(String file, String text) {
		// FileOutputStream truncates an existing file; a failure is printed through Output and not
		// rethrown, so callers carry on.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			Output.print("Could not write " + file + ": " + e.getMessage());
		}
	}

	/**
	 * Marks the keystores as changed since they were last loaded.
	 */
	public static void setKeystoresUpdated(boolean updated) {
		keystoresUpdated = updated;
	}

	/**
	 * "FAIL - Certificate ..." once the certificate of the keystore ("server") has ended,
	 * "WARNING - Certificate ..." within 30 days of its end, else "OK - Certificate ...".
	 */
	public static String getCertValidityStatus(String which) {
		// The which argument only labels the message; the date checked is always
		// serverCertExpDate.
		Date end = serverCertExpDate;
		if (end == null) {
			return "OK - Certificate of " + which + " not loaded";
		}
		// The 30L keeps the product in long arithmetic, since 30 days is 2,592,000,000 ms, beyond
		// int range. An end 10 days away gives WARNING; one 40 days away gives OK.
		long left = end.getTime() - System.currentTimeMillis();
		if (left <= 0) {
			return "FAIL - Certificate of " + which + " expired on " + end;
		} else if (left < 30L * 24 * 3600 * 1000) {
			return "WARNING - Certificate of " + which + " expires on " + end;
		}
		return "OK - Certificate of " + which + " valid until " + end;
	}

	/**
	 * Starts a new daemon on the same home once this one has ended, then ends this one.
	 */
	public static void restartTFA() throws IOException {
		Output.print("Restarting TFA");
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// With sh -c, the trailing arguments become $0 (java), $1 (classpath) and $2 (home). The
		// script polls once a second while kill -0 still finds this PID, then execs the same java
		// on TFAMain with the home. Because of /bin/sh, this path runs only where a POSIX shell
		// exists.
		new ProcessBuilder("/bin/sh", "-c", "while kill -0 " + ProcessHandle.current().pid()
				+ " 2>/dev/null; do sleep 1; done; exec \"$0\" -cp \"$1\" " + TFAMain.class.getName() + " \"$2\"",
				java, System.getProperty("java.class.path"), tfaHome).inheritIO().start();
		// Exiting ends the shell's wait loop so the new daemon starts; System.exit does not kill
		// the child process.
		System.exit(0);
	}

	/**
	 * The current time, as log lines show it.
	 */
	public static String getLogTime() {
		return Utilities.getDateTime();
	}

	/** The perl that runs the home's perl scripts (bin/tfactl.pl). */
	public static String perlexe = "perl";

	/** The time zone id of the dates in the collection summaries; null for the JVM's own. */
	public static String timezone;

	/**
	 * The cluster-ware (CRS) home, from the config key crsHome; null when it is not set.
	 */
	public String getCRSHome() {
		return Global.get("crsHome");
	}

	/**
	 * The name of the cluster, from the config key clusterName; null when it is not set.
	 */
	public static String getClusterName() {
		return Global.get("clusterName");
	}

	/**
	 * The build id of the daemon: the time its classes were built, as yyyyMMddHHmmss.
	 */
	public static String getTFABuildID() {
		try {
			// The code source location is the classes directory or jar, and its modification time
			// is reported in the local zone. Any failure, such as a missing code source, gives
			// "unknown".
			File classes = new File(TFAMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new Date(classes.lastModified()));
		} catch (Exception e) {
			return "unknown";
		}
	}
}
