package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * Helpers shared by the daemon's parts.
 */
public class Utilities {

	/**
	 * The value of a key in a properties file, or null when the key or the file is missing.
	 */
	public static String getpropertyValue(String key, String propsFile) {
		java.util.Properties props = new java.util.Properties();
		try (InputStream in = new FileInputStream(propsFile)) {
			props.load(in);
		} catch (IOException e) {
			Output.printTrace("Could not read " + propsFile + ": " + e.getMessage(), 3);
			return null;
		}
		return props.getProperty(key);
	}

	/**
	 * Sets a key in the config file of the home, keeping its other keys, and reloads the settings.
	 */
	public static synchronized void updateConfigPropertiesFile(String key, String value) {
		java.util.Properties props = new java.util.Properties();
		File file = new File(Properties.configPropertiesFile);
		try {
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					props.load(in);
				}
			}
			props.setProperty(key, value);
			try (OutputStream out = new FileOutputStream(file)) {
				props.store(out, null);
			}
		} catch (IOException e) {
			Output.printTrace("Could not update " + file + ": " + e.getMessage(), 1);
		}
		Global.load();
	}

	/**
	 * The current date and time, as the logs show it.
	 */
	public static String getDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	/**
	 * The instances running on this host, from their pmon processes: ora_pmon_<SID> for a
	 * database instance and asm_pmon_<SID> for an ASM instance. On Windows they are the running
	 * OracleService<SID> services, in lower case. The list is empty when none runs.
	 */
	public static List<String> getOracleInstanceList(boolean isWindows) {
		List<String> instances = new ArrayList<String>();
		String[] cmd = isWindows ? new String[] { "net", "start" } : new String[] { "ps", "-e", "-o", "args=" };
		Pattern pmon = Pattern.compile(isWindows ? "^\\s*OracleService(\\S+)\\s*$" : "^(?:ora|asm)_pmon_(\\S+)");
		try {
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = in.readLine()) != null) {
					Matcher m = pmon.matcher(line);
					String name = m.find() ? (isWindows ? m.group(1).toLowerCase() : m.group(1)) : null;
					if (name != null && !instances.contains(name)) {
						instances.add(name);
					}
				}
			}
			process.waitFor();
		} catch (IOException | InterruptedException e) {
			Output.printTrace("Could not list the running instances: " + e.getMessage(), 1);
		}
		return instances;
	}

	/**
	 * A new id for a batch of collections, from the current time.
	 */
	public String getCollectionLogId() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
