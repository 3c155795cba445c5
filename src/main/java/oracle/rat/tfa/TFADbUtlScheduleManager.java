/*
 * Loads the DB-utility catalog and drives the members it lists. readCatalogFile parses the JSON
 * and builds every derived map locally, then assigns each to Global and to members and commands,
 * so no map is published half-filled. A stored TFADbUtlSchedule per member keeps its last run and
 * purge times across restarts. Each tick the run loop compares those times with each member's
 * interval; either the loop or runMember, called by the command service, starts a
 * TFADbUtlRunnerThread with the member's command. startScheduler reads the catalog first because
 * the loop reads members and commands.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Reads the DB-utility catalog (resources/tfadbutl_catalog.json) into the Global members that the
 * DB-utility classes read, keeps a stored TFADbUtlSchedule per member, and runs each member with an
 * interval in a TFADbUtlRunnerThread whenever it is due.
 */
public class TFADbUtlScheduleManager extends Thread {

	private static final String CATALOG_FILE = "tfadbutl_catalog.json";

	/** Seconds between two looks at the schedules. */
	private static final int TICK_SECONDS = 10;

	/** The catalog's members: profile type, time category, id, run and purge seconds. */
	private static List<TFADbUtlResourceList<String, String, String, Integer, Integer>> members = new ArrayList<TFADbUtlResourceList<String, String, String, Integer, Integer>>();

	/** The command of each member, with ${perl} and ${home} filled in. */
	private static Map<String, String> commands = new HashMap<String, String>();

	/**
	 * Reads the catalog and starts the scheduler when it was read.
	 */
	public static void startScheduler() {
		// When the catalog cannot be read no thread starts, and the failure stays in the stored
		// action.
		if (readCatalog()) {
			new TFADbUtlScheduleManager().start();
		}
	}

	/**
	 * Reads the catalog (see readCatalogFile) and stores the action "readtfactldbutlschedule" with
	 * status COMPLETE, or "FAILED-Error when reading catalog"; true when the catalog was read.
	 */
	public static boolean readCatalog() {
		// The action records the outcome of the read; its last argument is the catalog file name.
		Action action = new Action("readtfactldbutlschedule", new Host().getHostname().trim(), "TFADbUtlScheduleManager", CATALOG_FILE);
		boolean read = false;
		try {
			readCatalogFile();
			action.setStatus("COMPLETE");
			read = true;
		} catch (Exception e) {
			LogFile.writeLog("TFADbUtlScheduleManager : Error when reading catalog " + CATALOG_FILE + ": " + e);
			action.setStatus("FAILED-Error when reading catalog");
		}
		action.store();
		return read;
	}

	/**
	 * Fills Global's DB-utility members from the catalog in the home's resources and stores a
	 * schedule for each member, keeping the last run and purge times of schedules already stored.
	 */
	private static synchronized void readCatalogFile() throws IOException {
		JsonObject catalog;
		// A missing file or malformed JSON throws out of here, and readCatalog marks the action
		// FAILED.
		try (Reader in = new FileReader(new File(Properties.resourcesDir, CATALOG_FILE)); JsonReader reader = Json.createReader(in)) {
			catalog = reader.readObject();
		}
		HashMap<String, HashMap<String, String>> profMembers = new HashMap<String, HashMap<String, String>>();
		HashMap<String, TFADbUtlResourceList<String, String, String, Integer, Integer>> resTimeCat = new HashMap<String, TFADbUtlResourceList<String, String, String, Integer, Integer>>();
		List<TFADbUtlResourceList<String, String, String, Integer, Integer>> newMembers = new ArrayList<TFADbUtlResourceList<String, String, String, Integer, Integer>>();
		HashMap<String, String> newCommands = new HashMap<String, String>();
		// getString without a default throws when a member lacks a key such as id or profile,
		// which fails the whole read before anything reaches Global.
		for (JsonObject member : catalog.getJsonArray("members").getValuesAs(JsonObject.class)) {
			String id = member.getString("id");
			HashMap<String, String> profile = new HashMap<String, String>();
			for (String key : new String[] { "mode", "language", "mapping", "indexunique" }) {
				// Keys a member lacks are stored as null.
				profile.put(key, member.getString(key, null));
			}
			profMembers.put(id, profile);
			String every = member.getString("every", "");
			String purgeAfter = member.getString("purgeAfter", "");
			TFADbUtlResourceList<String, String, String, Integer, Integer> schedule = new TFADbUtlResourceList<String, String, String, Integer, Integer>(
					member.getString("profile"), every, id, toSeconds(every), toSeconds(purgeAfter));
			newMembers.add(schedule);
			// A member without a command gets "none"; the placeholders are plain text
			// replacements.
			newCommands.put(id, member.getString("command", "none").replace("${perl}", Properties.perlexe).replace("${home}", Properties.tfaHome));
			for (String dataType : strings(member.getJsonArray("dataTypes"))) {
				// Each data type points to the schedule of the member that writes it; a type named
				// by two members keeps the later one.
				resTimeCat.put(dataType, schedule);
			}
			// A schedule stored under the same profile, interval and id is reused, so its last run
			// and purge times survive a reload; only the two categories are overwritten.
			TFADbUtlSchedule stored = getStoredSchedule(schedule.getPType(), every, id);
			stored.setTimeCategory(every);
			stored.setPurgeTimeCategory(purgeAfter);
			index().put(stored);
		}
		HashMap<String, List<String>> cacheKeys = new HashMap<String, List<String>>();
		for (Map.Entry<String, JsonValue> entry : catalog.getJsonObject("cacheKeys").entrySet()) {
			cacheKeys.put(entry.getKey(), strings(entry.getValue().asJsonArray()));
		}
		HashMap<String, String> scoreChain = new HashMap<String, String>();
		JsonObject chain = catalog.getJsonObject("scoreChain");
		for (String key : chain.keySet()) {
			scoreChain.put(key, chain.getString(key));
		}
		HashMap<String, TFADbUtlIncidentTypeList> incidentTypes = new HashMap<String, TFADbUtlIncidentTypeList>();
		for (JsonObject row : catalog.getJsonArray("incidentTypes").getValuesAs(JsonObject.class)) {
			// Keyed "component:error"; e.g. component X and error Y give "X:Y".
			incidentTypes.put(row.getString("component") + ":" + row.getString("error"), new TFADbUtlIncidentTypeList(
					row.getString("component"), row.getString("error"), row.getString("type"), row.getInt("severity")));
		}
		// Assigned only after every section has parsed, so a failure part way leaves the previous
		// Global values in place, though schedules already put above stay stored.
		Global.dbUtlIncidentTypeList = incidentTypes;
		Global.dbUtlProfMembersHash = profMembers;
		Global.dbUtlResTimeCatHash = resTimeCat;
		Global.tfaDbUtlDataTypesList = strings(catalog.getJsonArray("dataTypes"));
		Global.dbUtlResourcesList = strings(catalog.getJsonArray("resources"));
		Global.dbUtlCacheKeys = cacheKeys;
		Global.dbUtlScoreHash = scoreChain;
		// The score types are the chain's keys in HashMap order, not catalog order.
		Global.tfaDbUtlScoreDataTypesList = new ArrayList<String>(scoreChain.keySet());
		members = newMembers;
		commands = newCommands;
		Output.printTrace("TFADbUtlScheduleManager read " + newMembers.size() + " members from " + CATALOG_FILE, 3);
	}

	/**
	 * The stored schedule of that profile type, time category and command id, or null.
	 */
	public static TFADbUtlSchedule getSchedule(String pType, String categoryId, String commandId) {
		// TFADbUtlSchedule.key builds the primary key from the three parts.
		return index().get(TFADbUtlSchedule.key(pType, categoryId, commandId));
	}

	/**
	 * Stores the time categories and the last purge time of a schedule.
	 */
	public static synchronized void addTFADbUtlSchedulePurgeTimeCategory(String pType, String categoryId, String commandId, String timeCategory, String purgeTimeCategory, Date lastPurge) {
		TFADbUtlSchedule schedule = getStoredSchedule(pType, categoryId, commandId);
		schedule.setTimeCategory(timeCategory);
		schedule.setPurgeTimeCategory(purgeTimeCategory);
		schedule.setScheduleLastPurge(lastPurge);
		index().put(schedule);
	}

	/**
	 * Starts the member given as "<id>_sep_<command>" in a TFADbUtlRunnerThread; the answer is
	 * "SUCCESS", or "FAILED" with the reason.
	 */
	public static String runMember(String idAndCommand) {
		// The first "_sep_" splits the text; e.g. "m1_sep_run x" gives id m1 and command "run x",
		// the +5 skipping the marker's five characters.
		int sep = idAndCommand.indexOf("_sep_");
		if (sep < 0) {
			return "FAILED: expected <id>_sep_<command>, got " + idAndCommand;
		}
		String id = idAndCommand.substring(0, sep);
		if (!Global.dbUtlProfMembersHash.containsKey(id)) {
			return "FAILED: unknown member id " + id;
		}
		new TFADbUtlRunnerThread(id, idAndCommand.substring(sep + 5)).start();
		return "SUCCESS";
	}

	/**
	 * Every few seconds, starts each member with an interval whose last run is at least that
	 * interval ago, and stores its new last run time.
	 */
	@Override
	public void run() {
		// Named so the scheduler thread can be told apart in thread dumps and traces.
		setName("TFADbUtlScheduleManager");
		while (true) {
			Date now = new Date();
			for (TFADbUtlResourceList<String, String, String, Integer, Integer> member : members) {
				// Members without an interval run only when runMember asks for them.
				if (member.getSeconds() <= 0) {
					continue;
				}
				TFADbUtlSchedule schedule = getStoredSchedule(member.getPType(), member.getCategoryId(), member.getCommandId());
				Date lastRun = schedule.getScheduleLastRun();
				// Due when never run or when at least the interval has passed; e.g. with a 900 s
				// interval a last run 900,000 ms ago is due, and multiplying by 1000L keeps the
				// product in long range.
				if (lastRun == null || now.getTime() - lastRun.getTime() >= member.getSeconds() * 1000L) {
					// The run time is stored before the runner starts, so the member is not
					// started again until a full interval later, even across a restart.
					schedule.setScheduleLastRun(now);
					index().put(schedule);
					Output.printTrace("TFADbUtlScheduleManager starting " + member.getCommandId(), 3);
					// commands is read at each start, so a catalog reload applies from the next
					// run on.
					TFADbUtlRunnerThread runner = new TFADbUtlRunnerThread(member.getCommandId(), commands.get(member.getCommandId()));
					runner.start();
					// The shell members index the availability records (db_instance) that the java
					// members after them read, so each ends before the next member starts.
					if ("shell".equals(Global.dbUtlProfMembersHash.get(member.getCommandId()).get("language"))) {
						try {
							// Joining blocks the whole loop, so other due members wait until the
							// shell member ends.
							runner.join();
						} catch (InterruptedException e) {
							// An interrupt ends the scheduler thread.
							return;
						}
					}
				}
			}
			try {
				// wait needs this object's monitor; the loop resumes after TICK_SECONDS unless
				// notified or interrupted first.
				synchronized (this) {
					wait(TICK_SECONDS * 1000L);
				}
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Looked up on every call from the store that DbManager holds.
	 */
	private static PrimaryIndex<String, TFADbUtlSchedule> index() {
		return DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFADbUtlSchedule.class);
	}

	private static TFADbUtlSchedule getStoredSchedule(String pType, String categoryId, String commandId) {
		TFADbUtlSchedule schedule = getSchedule(pType, categoryId, commandId);
		// A new schedule is not stored here; callers put it after setting its fields.
		return schedule != null ? schedule : new TFADbUtlSchedule(pType, categoryId, commandId);
	}

	private static List<String> strings(List<JsonValue> values) {
		List<String> list = new ArrayList<String>();
		for (JsonValue value : values) {
			// Each value must be a JSON string; any other type fails the cast and so the catalog
			// read.
			list.add(((JsonString) value).getString());
		}
		return list;
	}

	/**
	 * Seconds of a time category: a number with s, m, h or d (seconds without a unit); 0 when
	 * empty.
	 */
	static int toSeconds(String timeCategory) {
		String value = timeCategory.trim().toLowerCase();
		if (value.isEmpty()) {
			return 0;
		}
		// The last character picks the unit; e.g. "2h" gives index 2 and 2 × 3600 = 7200 seconds,
		// while "45" ends in a digit, gives -1 and is read as 45 seconds.
		int unit = "smhd".indexOf(value.charAt(value.length() - 1));
		int[] seconds = { 1, 60, 3600, 86400 };
		// A part that is not a number throws NumberFormatException, which fails the catalog read.
		return unit < 0 ? Integer.parseInt(value) : Integer.parseInt(value.substring(0, value.length() - 1)) * seconds[unit];
	}
}
