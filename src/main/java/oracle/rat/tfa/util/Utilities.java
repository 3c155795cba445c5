package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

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
	 * Rows of {key, value} as a map; a repeated key keeps its last value.
	 */
	public static HashMap<String, String> toMap(String[][] kv) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String[] row : kv) {
			map.put(row[0], row[1]);
		}
		return map;
	}
}
