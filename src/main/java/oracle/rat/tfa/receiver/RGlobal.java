/*
 * Keeps the runtime settings in three concurrent maps, one for each type. load() fills them at
 * start from the rconfig properties file by sending every entry through setProperty, which works
 * out the type of any value that comes without a declared type. setProperty keeps each key in one
 * map only, and get reads the maps in the order string, int, boolean and returns the value as
 * text. The maps are public and static, so any thread may read them directly.
 */
package oracle.rat.tfa.receiver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Output;

/**
 * The runtime settings, by type: strings, integers and booleans. They are kept in the rconfig
 * properties file of the home and read from it at start.
 */
public class RGlobal {

	public static Map<String, String> kvStr = new ConcurrentHashMap<String, String>();
	public static Map<String, Integer> kvInt = new ConcurrentHashMap<String, Integer>();
	public static Map<String, Boolean> kvBool = new ConcurrentHashMap<String, Boolean>();

	/**
	 * Stores a setting in the map of its type: "int", "boolean" or "string". A null type is taken
	 * from the value: an integer, true or false, else a string.
	 */
	public static void setProperty(String key, String value, String type) {
		if (type == null) {
			// Worked cases: "42" and "-7" become int, and "TRUE" becomes boolean. "1234567890" has
			// ten digits and stays a string, because only values of up to nine digits are taken as
			// int, and those always fit.
			type = value.matches("-?\\d{1,9}") ? "int" : value.matches("(?i)true|false") ? "boolean" : "string";
		}
		// An int that does not parse throws here, before the key's earlier value is removed.
		Integer intValue = type.equalsIgnoreCase("int") ? Integer.valueOf(value.trim()) : null;
		// Clearing all three maps means a key that changes type, say from "5" to "yes", leaves no
		// stale value behind in the map of its old type.
		kvStr.remove(key);
		kvInt.remove(key);
		kvBool.remove(key);
		if (intValue != null) {
			kvInt.put(key, intValue);
		} else if (type.equalsIgnoreCase("boolean")) {
			kvBool.put(key, Boolean.valueOf(value.trim()));
		} else {
			kvStr.put(key, value);
		}
	}

	/**
	 * The value of a runtime setting as text, or null when none is set.
	 */
	public static String get(String key) {
		// The first map holding the key wins, in the order string, int, boolean. A boolean comes
		// back as "true" or "false", and an int in plain decimal.
		Object value = kvStr.containsKey(key) ? kvStr.get(key) : kvInt.containsKey(key) ? kvInt.get(key) : kvBool.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * Reads every setting of the rconfig properties file, each typed from its value.
	 */
	public static void load() {
		java.util.Properties props = new java.util.Properties();
		try (InputStream in = new FileInputStream(Properties.rconfigPropertiesFile)) {
			props.load(in);
		} catch (IOException e) {
			// A missing or unreadable file is only traced. The loop below then sees an empty
			// property set and changes nothing.
			Output.printTrace("Could not read " + Properties.rconfigPropertiesFile + ": " + e.getMessage(), 1);
		}
		for (String key : props.stringPropertyNames()) {
			setProperty(key, props.getProperty(key), null);
		}
	}
}
