/*
 * Keeps the daemon's settings and shared runtime state as static members of Global. load reads
 * config.properties into a private Properties and copies a set of often-read values into public
 * fields. get resolves any key through the runtime settings, then the file, then the defaults, and
 * the typed getters call it on every use, so they follow RGlobal changes without a reload, while
 * the cached fields change only on load. The rest is state written by one part and read by others:
 * protocols and ports of the command service, the DB-utility catalog maps that
 * TFADbUtlScheduleManager fills, the scanner threads, and the queue of critical events with its
 * handler thread.
 */
package oracle.rat.tfa.analysis;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.io.FileUtils;

import oracle.rat.tfa.DefaultValues;
import oracle.rat.tfa.TFADbUtlIncidentTypeList;
import oracle.rat.tfa.TFADbUtlResourceList;
import oracle.rat.tfa.TFAScanningMainRT;
import oracle.rat.tfa.TrimZipHandler;
import oracle.rat.tfa.autosrdcs.SrdcEvent;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.util.Properties;

/**
 * Holder of the daemon's shared state.
 */
public class Globals {

	/**
	 * Settings read from the runtime settings (RGlobal) and the config file, where a key missing
	 * from both takes its DefaultValues.configPropertiesDefaults value, and the runtime state that
	 * the parts share.
	 */
	public static class Global {

		/**
		 * Replaced as a whole on each load, not edited in place.
		 */
		private static java.util.Properties config = new java.util.Properties();

		/**
		 * "none" until load sets it from the config.
		 */
		public static String redact = "none";
		/**
		 * Set by load from chanotification and chaautocollect; false until then.
		 */
		public static boolean chaNotification;
		public static boolean chaAutoCollect;
		/** Whether collection ids mask the host name with resources/mask_strings.xml (config key redact=mask). */
		public static boolean maskingOn;

		/**
		 * Reads the config file of the home again and refreshes the settings taken from it.
		 */
		public static synchronized void load() {
			// With no file path or an unreadable file, props stays empty and every key falls back
			// to RGlobal or the defaults.
			java.util.Properties props = new java.util.Properties();
			if (Properties.configPropertiesFile != null) {
				try (InputStream in = new FileInputStream(Properties.configPropertiesFile)) {
					props.load(in);
				} catch (IOException e) {
					System.err.println("Could not read " + Properties.configPropertiesFile + ": " + e.getMessage());
				}
			}
			config = props;
			// redact=mask, in any case, turns masking on.
			redact = get("redact");
			maskingOn = "mask".equalsIgnoreCase(redact);
			logstashHost = get("logstashHost");
			chaNotification = getBoolean("chanotification");
			chaAutoCollect = getBoolean("chaautocollect");
			// Split on commas with any spaces around them; e.g. "a , b" gives [a, b].
			restrictedProtocols = Arrays.asList(get("restrictedProtocols").split("\\s*,\\s*"));
			ossUrl = get("oss.url");
			// Writes into Properties, so a load also changes a value read from there.
			Properties.envType = get("envType");
			tfaDbUtlPurgeMode = getTfaDbUtlPurgeMode();
			tfaDbUtlPurgeAge = getTfaDbUtlPurgeAge();
			// Both flags keep the values of this load; isAllowZips and isFireZipsInRT read the
			// live config instead.
			allowZips = getBoolean("firediagcollect");
			fireZipsInRT = isFireZipsInRT();
			notificationAddress = get("notificationAddress");
			// A fresh map, so users removed from the file drop out on reload.
			userAddresses = new HashMap<String, String>();
			for (String key : props.stringPropertyNames()) {
				if (key.startsWith("notificationAddress.")) {
					// The user is the text after the prefix, e.g. notificationAddress.u1 gives u1,
					// and the address goes through get, so RGlobal can override it.
					userAddresses.put(key.substring("notificationAddress.".length()), get(key));
				}
			}
		}

		/**
		 * The value of a config key: the runtime setting (RGlobal) when one is set, else the config
		 * file's value, else its default.
		 */
		public static String get(String key) {
			// RGlobal wins even over a value in the file; it is asked twice, once to test and once
			// to read.
			String value = RGlobal.get(key) != null ? RGlobal.get(key) : config.getProperty(key);
			// A blank value counts as unset, so an empty entry falls back to the default.
			if (value == null || value.trim().isEmpty()) {
				value = DefaultValues.configPropertiesDefaults.get(key);
			}
			// Trimmed, so " 5 " reads as "5".
			return value == null ? null : value.trim();
		}

		private static int getInt(String key) {
			String value = get(key);
			// A key with no value anywhere reads as 0; a value that is not a number throws
			// NumberFormatException.
			return value == null ? 0 : Integer.parseInt(value);
		}

		private static boolean getBoolean(String key) {
			// Only "true" in any case gives true; null or any other text gives false.
			return Boolean.parseBoolean(get(key));
		}

		/**
		 * Read from the config on every call, so a level changed in RGlobal applies to the next
		 * trace without a reload.
		 */
		public static int getTraceLevel() { return getInt("traceLevel"); }
		public static int getInventorytraceLevel() { return getInt("inventorytraceLevel"); }
		public static int getCollectiontraceLevel() { return getInt("collectiontraceLevel"); }
		public static int getScantraceLevel() { return getInt("scantraceLevel"); }
		public static int getOthertraceLevel() { return getInt("othertraceLevel"); }
		public static boolean isGranularTracing() { return getBoolean("granulartracing"); }
		/**
		 * Long.decode takes hex such as 0x1F, octal with a leading 0, or decimal.
		 */
		public static long getDebugMask() { return Long.decode(get("debugmask")); }

		public static boolean isRtScanOn() { return getBoolean("rtscan"); }
		public static boolean isDiskUsageMonOn() { return getBoolean("diskUsageMon"); }
		public static boolean isManageLogsAutoPurgeOn() { return getBoolean("manageLogsAutoPurge"); }
		public static boolean isTrimmingOn() { return getBoolean("trimfiles"); }
		public static boolean isAutoPurge() { return getBoolean("autoPurge"); }
		public static boolean isInternalSearchString() { return getBoolean("internalSearchString"); }

		/** maxlogsize is in megabytes; the size is returned in bytes. */
		public static long getMaxLogSize() { return getInt("maxlogsize") * FileUtils.ONE_MB; }
		public static int getMaxLogCount() { return getInt("maxLogCount"); }
		public static int getMaxCoreFileSize() { return getInt("maxCoreFileSize"); }
		public static int getMaxCoreCollectionSize() { return getInt("maxCoreCollectionSize"); }
		/** maxFileCollectionSize is in megabytes; the size is returned in bytes. */
		public static long getMaxFileCollectionSize() { return getInt("maxFileCollectionSize") * FileUtils.ONE_MB; }
		public static int getMinSpaceForRTScan() { return getInt("minSpaceForRTScan"); }
		public static int getDiskUsageMonInterval() { return getInt("diskUsageMonInterval"); }
		public static int getManageLogsAutoPurgeInterval() { return getInt("manageLogsAutoPurgeInterval"); }
		public static String getManageLogsAutoPurgePolicyAge() { return get("manageLogsAutoPurgePolicyAge"); }
		public static int getMinFileAgeToPurge() { return getInt("minFileAgeToPurge"); }
		public static int getTfaIpsPoolSize() { return getInt("tfaIpsPoolSize"); }
		public static long getSkipScanThreshold() { return getInt("skipScanThreshold"); }
		public static long getMinTimeForAutoDiagCollection() { return getInt("minTimeForAutoDiagCollection"); }

		public static String getLanguage() { return get("language"); }
		public static String getEncoding() { return get("encoding"); }
		public static String getCountry() { return get("country"); }
		public static String getAlertLogLevel() { return get("AlertLogLevel"); }
		public static String getUserLogLevel() { return get("UserLogLevel"); }
		public static String getBaseLogPath() { return get("BaseLogPath"); }

		/**
		 * These getters read the live config, while the tfaDbUtlPurgeMode and tfaDbUtlPurgeAge
		 * fields keep the values of the last load.
		 */
		public static int getTfaDbUtlPurgeAge() { return getInt("tfaDbUtlPurgeAge"); }
		public static String getTfaDbUtlPurgeMode() { return get("tfaDbUtlPurgeMode"); }
		public static int getTfaDbUtlPurgeThreadDelay() { return getInt("tfaDbUtlPurgeThreadDelay"); }

		public static boolean isFireZipsInRT() { return getBoolean("firediagcollectRT"); }

		/** The TLS protocol of the command service's SSLContext; chosen at its start when null. */
		public static String protocol;
		/** The protocols the command service does not allow, from the config key restrictedProtocols. */
		public static List<String> restrictedProtocols;
		/** The protocols the command service's socket allows. */
		public static List<String> availableProtocols;
		/**
		 * 0 until setSocketPort is called.
		 */
		private static int socketPort;
		/**
		 * null until setPortMapping is called.
		 */
		private static Map<String, Integer> portMapping;

		/** The port of the command service. */
		public static int getSocketPort() { return socketPort; }
		public static void setSocketPort(int port) { socketPort = port; }
		/** The command service's port by host name, or null before the service has started. */
		public static Map<String, Integer> getPortMapping() { return portMapping; }
		public static void setPortMapping(Map<String, Integer> mapping) { portMapping = mapping; }

		/** The object store's URL (config key oss.url), or null when it is not set. */
		public static String ossUrl;

		/** The purge mode and age (seconds) of the DB-utility index, as the config last read gives them. */
		public static String tfaDbUtlPurgeMode;
		public static int tfaDbUtlPurgeAge;

		/** DB-utility members by command id: mode, language, mapping and indexunique, from the catalog. */
		public static Map<String, HashMap<String, String>> dbUtlProfMembersHash = new HashMap<String, HashMap<String, String>>();
		/** The data types whose index documents the purge thread expires. */
		public static List<String> tfaDbUtlDataTypesList = new ArrayList<String>();
		/** The data types purged in "resource" purge mode. */
		public static List<String> dbUtlResourcesList = new ArrayList<String>();
		/** The schedule (profile, time category, member, run and purge seconds) of each data type a member writes. */
		public static Map<String, TFADbUtlResourceList<String, String, String, Integer, Integer>> dbUtlResTimeCatHash = new HashMap<String, TFADbUtlResourceList<String, String, String, Integer, Integer>>();
		/** The fields that make an index document of a data type unique. */
		public static Map<String, List<String>> dbUtlCacheKeys = new HashMap<String, List<String>>();
		/** The score chain: each score data type to the next one, ending in "done". */
		public static Map<String, String> dbUtlScoreHash = new HashMap<String, String>();
		/** The score data types, deleted by TFADbUtlHelper.purgeCurrScore. */
		public static List<String> tfaDbUtlScoreDataTypesList = new ArrayList<String>();
		/** How many telemetry runs have been skipped since the start. */
		public static int tfaDbUtlTelemetryFirstCall = 0;

		/** The log tailing threads (DriverClassMT) by instance, or "CRS-SCAN" for the CRS alert log. */
		public static Map<String, Thread> alertLogThreadMap = new ConcurrentHashMap<String, Thread>();
		/** The running real-time scanner, set when a "startrtscan" action starts one. */
		public static TFAScanningMainRT rtScanThread;
		/**
		 * volatile, so a start or stop made on one thread is seen by a check on another.
		 */
		private static volatile boolean rtScanRunning = false;
		/** The critical events found by the scanners, waiting to be handled. */
		public static Queue<EventMapEntity> criticalEvents = new ConcurrentLinkedQueue<EventMapEntity>();
		/**
		 * Starts empty, which means no batch.
		 */
		private static String criticalEventsID = "";
		/** The host of the logstash server that events are pushed to (config key logstashHost), when one is set. */
		public static String logstashHost;

		public static boolean isRtScanRunning() { return rtScanRunning; }
		public static void setRtScanRunning(boolean running) { rtScanRunning = running; }
		/**
		 * Read once at startup by TFAMain to decide on the on-demand scan.
		 */
		public static boolean isOdScanOn() { return getBoolean("odscan"); }
		public static boolean isAllowZips() { return getBoolean("firediagcollect"); }
		/** Whether the scanners store where they stopped in each file, to go on from there. */
		public static boolean getSaveRestartPoint() { return true; }
		/** The id of the current batch of critical events; empty when there is none. */
		public static String getCriticalEventsID() { return criticalEventsID; }
		public static void setCriticalEventsID(String id) { criticalEventsID = id; }

		/**
		 * Private and used only inside the two synchronized methods below, so checks and changes
		 * of the handler happen under the class lock.
		 */
		private static Thread trimzipHandlerThread;
		/** The SRDC events of the batch being handled, by database. */
		public static Map<String, Set<SrdcEvent>> srdcBucket = new HashMap<String, Set<SrdcEvent>>();
		/** The details of the SRDC events being mailed about. */
		public static List<Map<String, Object>> autoSrdcMetadata = new ArrayList<Map<String, Object>>();
		/** Whether critical events fire collections (config key firediagcollect). */
		public static boolean allowZips;
		/** Whether the window of a collection for a recent event ends at the time it is fired (config key firediagcollectRT). */
		public static boolean fireZipsInRT;
		/** The address mailed about the events, or null (config key notificationAddress). */
		public static String notificationAddress;
		/** The address mailed about the events in the files of an OS user, by user (config keys notificationAddress.<user>). */
		public static Map<String, String> userAddresses = new HashMap<String, String>();

		/**
		 * Takes the queued critical events out of the queue, oldest first.
		 */
		public static List<EventMapEntity> getCriticalEvents() {
			List<EventMapEntity> events = new ArrayList<EventMapEntity>();
			// poll removes as it reads and stops at the first null, so each event is returned
			// once, and events added during the drain are taken too if they arrive before the
			// queue runs empty.
			for (EventMapEntity event = criticalEvents.poll(); event != null; event = criticalEvents.poll()) {
				events.add(event);
			}
			return events;
		}

		/**
		 * Registers the handler of the critical events, or clears it (null) once it has ended.
		 */
		public static synchronized void setTrimzipHandlerThread(Thread handler) {
			// Clearing with null lets the next addToCriticalEvents start a new handler.
			trimzipHandlerThread = handler;
		}

		/**
		 * Queues a critical event for handling, and starts a TrimZipHandler when none is registered.
		 */
		public static synchronized void addToCriticalEvents(EventMapEntity event) {
			// Queued before the check, so a handler started here finds the event waiting.
			criticalEvents.add(event);
			// Both steps run under the class lock, so two scanners adding at once cannot start two
			// handlers.
			if (trimzipHandlerThread == null) {
				trimzipHandlerThread = new TrimZipHandler();
				trimzipHandlerThread.start();
			}
		}
		/** The name of the local host with its domain, when it has one, written into the records that the handlers index. */
		public static String myhostname = new oracle.rat.tfa.entity.Host().getLongHostname();

		/** The last cstate transaction id reported in the telemetry; 0 until it is read back from the index. */
		public static int lastCstateTxn = 0;
		/** The consecutive over-threshold samples seen so far, by telemetry metric. */
		public static Map<String, Integer> thresholdCounters = new HashMap<String, Integer>();
		static {
			// Every metric starts at 0 so counters can be read and incremented without a null
			// check; a metric not in this list has no entry.
			for (String metric : new String[] { "disk", "cpuusr", "cpusys", "cpuio", "cpuidle", "memutl", "memfree", "memswaptotal",
					"memswapfree", "memswaputl", "cdbbackupstatus", "cdbbackupmissing", "arcbackupstatus", "arcbackupmissing" }) {
				thresholdCounters.put(metric, 0);
			}
		}
		/** The telemetry incident types by "component:NAME", from the catalog's incidentTypes; holds "UNK:UNK". */
		public static Map<String, TFADbUtlIncidentTypeList> dbUtlIncidentTypeList = new HashMap<String, TFADbUtlIncidentTypeList>();

		/** The telemetry thresholds and the number of samples in a row that make an alert. */
		public static int getDiskThreshold() { return getInt("disk.threshold"); }
		/**
		 * Each metric pairs a threshold key with a .samples key; all are read from the live config
		 * as int, 0 when unset.
		 */
		public static int getDiskSamples() { return getInt("disk.samples"); }
		public static int getCpuUsrThreshold() { return getInt("cpu.usr"); }
		public static int getCpuUsrSamples() { return getInt("cpu.usr.samples"); }
		public static int getCpuSysThreshold() { return getInt("cpu.sys"); }
		public static int getCpuSysSamples() { return getInt("cpu.sys.samples"); }
		public static int getCpuIoThreshold() { return getInt("cpu.io"); }
		public static int getCpuIoSamples() { return getInt("cpu.io.samples"); }
		public static int getCpuIdleThreshold() { return getInt("cpu.idle"); }
		public static int getCpuIdleSamples() { return getInt("cpu.idle.samples"); }
		public static int getMemoryUtlThreshold() { return getInt("mem.util"); }
		public static int getMemoryUtlSamples() { return getInt("mem.util.samples"); }
		public static int getMemFreeThreshold() { return getInt("mem.free"); }
		public static int getMemFreeSamples() { return getInt("mem.free.samples"); }
		public static int getMemSwapTtlThreshold() { return getInt("mem.swaptotal"); }
		public static int getMemSwapTtlSamples() { return getInt("mem.swaptotal.samples"); }
		public static int getMemSwapFreeThreshold() { return getInt("mem.swapfree"); }
		public static int getMemSwapFreeSamples() { return getInt("mem.swapfree.samples"); }
		public static int getMemSwapUtlThreshold() { return getInt("mem.swaputl"); }
		public static int getMemSwapUtlSamples() { return getInt("mem.swaputl.samples"); }
		/**
		 * The backup getters keep the same pattern, though their names differ from the keys; e.g.
		 * getCdbBackupSamples reads cdb.backup.samples.
		 */
		public static int getCdbBackupStatus() { return getInt("cdb.backupstatus"); }
		public static int getCdbBackupSamples() { return getInt("cdb.backup.samples"); }
		public static int getCdbBackupMissing() { return getInt("cdb.backupmissing"); }
		public static int getCdbBackupMissingSamples() { return getInt("cdb.backupmissing.samples"); }
		public static int getArcBackupStatus() { return getInt("arc.backupstatus"); }
		public static int getArcBackupSamples() { return getInt("arc.backup.samples"); }
		public static int getArcBackupMissing() { return getInt("arc.backupmissing"); }
		public static int getArcBackupMissingSamples() { return getInt("arc.backupmissing.samples"); }
	}
}
