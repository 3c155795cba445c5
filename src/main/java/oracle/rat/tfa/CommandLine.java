/*
 * Looks up one key of a home's config.properties through Utilities, for callers holding a home
 * path rather than the loaded settings.
 */
package oracle.rat.tfa;

import java.io.File;

import oracle.rat.tfa.util.Utilities;

/**
 * Reads settings of a home for the daemon's commands.
 */
public class CommandLine {

	/**
	 * The value of a key in the config file of the home, or null when it is not there.
	 */
	public static String getConfigValue(String tfaHome, String key) {
		return Utilities.getpropertyValue(key, tfaHome + File.separator + "config.properties");
	}
}
