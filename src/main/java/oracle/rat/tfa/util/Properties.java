package oracle.rat.tfa.util;

import java.io.File;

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
	public static String daemonOwner = System.getProperty("user.name");
	public static String platform = System.getProperty("os.name");

	public static Properties getInstance() {
		return instance;
	}

	/**
	 * Points every setting at the home directory, creating the directories the daemon writes to.
	 */
	public static void setHome(String home) {
		tfaHome = new File(home).getAbsolutePath();
		outputDir = tfaHome + File.separator + "output";
		dbHome = new File(tfaHome, "db");
		resourcesDir = tfaHome + File.separator + "resources";
		configPropertiesFile = tfaHome + File.separator + "config.properties";
		rconfigPropertiesFile = tfaHome + File.separator + "rconfig.properties";
		logFile = tfaHome + File.separator + "tfa.log";
		traceFile = tfaHome + File.separator + "tfa_trace.log";
		new File(outputDir).mkdirs();
		dbHome.mkdirs();
	}

	public static boolean isWindows() {
		return platform.toLowerCase().startsWith("windows");
	}

	/** The type of environment the daemon runs in (e.g. "ATP"), or null. */
	public static String envType;

	/** The perl that runs the home's perl scripts (bin/tfactl.pl). */
	public static String perlexe = "perl";
}
