/*
 * Reads and changes the daemon's configuration, kept in the typed in-memory maps of RGlobal and in
 * the rconfig properties file. set updates memory, then the file, then reloads Global. get answers
 * from memory only, while getFromRConfigPropertiesFile reads the file directly, so the two can
 * disagree when a file write has failed. printConfig uses get for a single key, or Global and
 * RepositoryManager for the full set, and writes one line to the caller's writer.
 */
package oracle.rat.tfa.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.receiver.RGlobal;

public class ConfigManager {
	/**
	 * The in-memory value is set first. A failed file write is only traced, so the new value still
	 * holds for this process but may not be in the file. The daemon's settings (Global) are then read
	 * again, the runtime value winning.
	 */
	public static void set(String key, String value, String type) {
		RGlobal.setProperty(key, value, type);
		updateRConfigPropertiesFile(key, value);
		Global.load();
	}

	/**
	 * The string map is searched first, then the integer map, then the boolean map, so a key
	 * stored in more than one map returns its string value. A missing key yields a message rather
	 * than null.
	 */
	public static String get(String key) {
		Output.printTrace("Conifg print requested for "+key,3);
		if (RGlobal.kvStr.containsKey(key)) {
			return RGlobal.kvStr.get(key);
		} else if (RGlobal.kvInt.containsKey(key)) {
			return String.valueOf(RGlobal.kvInt.get(key));
		} else if (RGlobal.kvBool.containsKey(key)) {
			return Boolean.toString(RGlobal.kvBool.get(key));
		}

		// printConfig detects a missing key by testing for the text "Config Parameter Not Found",
		// so changing this wording breaks that check.
		return key + "=Config Parameter Not Found";
	}
	
	/**
	 * The whole file is loaded, one key is replaced and the whole map is stored again.
	 * Properties.store rewrites the file from the map, so any comments or ordering in the original
	 * file are lost. If the file cannot be read, the exception is traced before anything is
	 * written.
	 */
	private static void updateRConfigPropertiesFile(String key, String value) {
		try {
			final java.util.Properties prop = new java.util.Properties();
			try (FileInputStream input = new FileInputStream(Properties.rconfigPropertiesFile)) {
				prop.load(input);
			}
			prop.setProperty(key, value);
			// Opening the output stream truncates the file, so the load above must finish first,
			// or every other key would be lost.
			try (FileOutputStream output = new FileOutputStream(Properties.rconfigPropertiesFile)) {
				prop.store(output, null);
			}
		} catch (final IOException e) {
			Output.printTrace("IOException while updating rconfig file: " + e.getMessage(),3);
		} catch (final Exception e) {
			Output.printTrace("Exception while updating rconfig file " + e.getMessage(),3);
		}
	}
	
	/**
	 * Returns null when the key is absent or the file cannot be opened or read. Both catch blocks
	 * only trace the error.
	 */
	public static String getFromRConfigPropertiesFile(String key) {
		String retVal = null;
		FileInputStream input = null;
		try {
			input = new FileInputStream(Properties.rconfigPropertiesFile);
			final java.util.Properties prop = new java.util.Properties();
			prop.load(input);
			retVal = prop.getProperty(key);
		} catch (final IOException e) {
			Output.printTrace("IOException while updating rconfig file: " + e.getMessage(),3);
		} catch (final Exception e) {
			Output.printTrace("Exception while updating rconfig file " + e.getMessage(),3);
		}
		finally
		{
			try
			{
				if(null != input)
				{
					input.close();
				}
			}catch (final IOException e) {
				Output.print("ConfigManager : Exception in getFromRConfigPropertiesFile while closing resources: "+e.getMessage());
			}
		}
		return retVal;
	}

	public static void printConfig(PrintWriter pw, String key) {
		final Host host = new Host();
		String hostName = host.getHostname().trim();
		String outstring = null;

		// "all" is matched regardless of case; any other value is treated as a single key and
		// passed to get twice.
		if (!key.equalsIgnoreCase("all")) {
			if (get(key).contains("Config Parameter Not Found")) {
				outstring = "Config Parameter not supported with -name flag";
			} else {
				outstring = "host=" + hostName + "!" + key + "=" + get(key);
				Output.printTrace("output=" + outstring,3);
			}
		} else {
			// Send all settings as '!'-separated key=value pairs
			String javaVersion = System.getProperty("java.version");
			// The version is cut to at most three characters, e.g. "1.8.0_292" gives "1.8" and
			// "17.0.2" gives "17.".
			javaVersion = javaVersion.substring(0, Math.min(3, javaVersion.length()));
			// maxlogSize and maxfilecollectionsize are divided by 1048576 with integer division,
			// e.g. 5242880 bytes prints 5 and 1048575 prints 0. The debug mask prints as uppercase
			// hex, e.g. 255 gives "FF".
			outstring = "host=" + hostName + "!tfaversion=" + Properties.tfaVersion + "!javaVersion=" + javaVersion + "!publicIp=" + Properties.publicIp
					+ "!firezipsinrt=" + Global.isFireZipsInRT() + "!rtscan=" + Global.isRtScanOn() + "!diskUsageMon=" + Global.isDiskUsageMonOn()
					+ "!manageLogsAutoPurge=" + Global.isManageLogsAutoPurgeOn() + "!trimmingon=" + Global.isTrimmingOn() + "!inventorytracelevel="
					+ Global.getInventorytraceLevel() + "!collectiontracelevel=" + Global.getCollectiontraceLevel() + "!scantracelevel="
					+ Global.getScantraceLevel() + "!othertracelevel=" + Global.getOthertraceLevel() + "!granulartracing=" + Global.isGranularTracing()
					+ "!debugmask=" + Long.toHexString(Global.getDebugMask()).toUpperCase() + "!currentsizemegabytes="
					+ RepositoryManager.getInstance().getCurrentSizeMegabytes() + "!maxsizemegabytes="
					+ RepositoryManager.getInstance().getMaxSizeMegabytes() + "!maxlogSize=" + (Global.getMaxLogSize() / 1048576L) + "!maxlogcount="
					+ Global.getMaxLogCount() + "!maxcorefilesize=" + Global.getMaxCoreFileSize() + "!maxcorecollectionsize="
					+ Global.getMaxCoreCollectionSize() + "!maxfilecollectionsize=" + (Global.getMaxFileCollectionSize() / 1048576L) + "!minSpaceForRTScan="
					+ Global.getMinSpaceForRTScan() + "!diskUsageMonInterval=" + Global.getDiskUsageMonInterval() + "!manageLogsAutoPurgeInterval="
					+ Global.getManageLogsAutoPurgeInterval() + "!manageLogsAutoPurgePolicyAge=" + Global.getManageLogsAutoPurgePolicyAge()
					+ "!autopurge=" + Global.isAutoPurge() + "!minfileagetopurge=" + Global.getMinFileAgeToPurge() + "!language=" + Global.getLanguage()
					+ "!encoding=" + Global.getEncoding() + "!country=" + Global.getCountry() + "!AlertLogLevel=" + Global.getAlertLogLevel()
					+ "!UserLogLevel=" + Global.getUserLogLevel() + "!BaseLogPath=" + Global.getBaseLogPath() + "!tfaIpsPoolSize="
					+ Global.getTfaIpsPoolSize() + "!tfaDbUtlPurgeAge=" + Global.getTfaDbUtlPurgeAge() + "!tfaDbUtlPurgeMode="
					+ Global.getTfaDbUtlPurgeMode() + "!tfaDbUtlPurgeThreadDelay=" + Global.getTfaDbUtlPurgeThreadDelay() + "!redact=" + Global.redact
					+ "!chaNotification=" + Global.chaNotification + "!chaAutocollect=" + Global.chaAutoCollect;
		}

		pw.println(outstring);
	}
}
