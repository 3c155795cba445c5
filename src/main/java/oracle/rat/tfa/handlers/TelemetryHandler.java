package oracle.rat.tfa.handlers;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIncidentTypeList;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class TelemetryHandler {
	/**
	 * Compact 17-digit stamp, year through milliseconds. It builds the telemetry collection id and
	 * the from/to bounds of the event queries, and getIncidents uses it to parse event timestamps,
	 * so those timestamps must be stored in this same form.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	/**
	 * Readable form for the snapshot's own timestamp, INCIDENT_TIME and the CSTATE TIME values.
	 */
	private static DateFormat customFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Parses the start_time of db_backup records. A start_time in any other form throws
	 * ParseException, which is not caught inside the backup loop and ends the whole snapshot in
	 * the outer catch.
	 */
	private static DateFormat bkupFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Minute of the hour only, so the JSON and zip file names cycle through sixty names and repeat
	 * every hour; this is why an existing file of the same name is deleted before each write.
	 */
	private static DateFormat minFormat = new SimpleDateFormat("mm");
	/**
	 * Read once when the class loads; it prefixes the crsctl and cemutlo command paths, so a
	 * change to the property takes effect only after a restart.
	 */
	private static String crsHome = Properties.getInstance().getCRSHome();
	/**
	 * When this is null or empty, generateJson runs cemutlo on every call to get the cluster name
	 * instead.
	 */
	private static String clusterName = Properties.getClusterName();
	/**
	 * Event records chosen for collection by getIncidents. After each getIncidents call the caller
	 * hands the list to a collector or leaves it, and it is cleared before the next section that
	 * fills it.
	 */
	private static List<HashMap<String,String>> incidents = null;
	/**
	 * Collector threads started during the current call; all of them are passed to
	 * TFAZipMiniCollection at the end.
	 */
	private static List<Thread> workers = null;
	/**
	 * Per-call map holding hostname, hostnamelong and, through addEventsToMetadata, the events
	 * that triggered collections; the zip builder receives it.
	 */
	private static HashMap<String,Object> metadata = null;
	/**
	 * Last online flag per target, keyed "CRS", "ASM", an instance SID, or "SERVICE:<db>:<node>".
	 * It survives between calls so a collection starts when a target is first seen offline (or
	 * when no earlier status exists) and not again while it stays offline.
	 */
	private static HashMap<String,Boolean> availabilityStatus = new HashMap<String,Boolean>();
	/**
	 * Last backup value per "<metric>:<dbUniqueName>". checkDbBackupThreshold counts a hit only
	 * when the current value differs from this stored one.
	 */
	private static HashMap<String, Integer> backUpPrevStatus = new HashMap<String, Integer>();
	/**
	 * Rising-edge trackers keyed "cpu", "memory" and "disk"; entries are created on the first
	 * generateJson call and then reused, so their status flags persist.
	 */
	private static HashMap<String, MetricStatus> metricStatus = new HashMap<String, MetricStatus>();
	
    /**
     * Builds the snapshot, writes it to the JSON file, and returns "JsonFile to generate "
     * followed by the file path, or followed by the text null when building or writing failed.
     * Every exception inside is caught and logged, so the caller never sees one and must check the
     * returned text.
     */
    public static String generateJson() 
    {
    	// Starts as the literal "null" so a failure before the path is known still yields the
    	// failure marker in the return text.
    	String jsonFile = "null";
    	
    	// Created only when absent; replacing them on each call would reset their status flags and
    	// make isTriggering fire on every call instead of once per rising edge.
    	if (!metricStatus.containsKey("cpu"))
    		metricStatus.put("cpu", new MetricStatus());
    	if (!metricStatus.containsKey("memory"))
    		metricStatus.put("memory", new MetricStatus());
    	if (!metricStatus.containsKey("disk"))
    		metricStatus.put("disk", new MetricStatus());
    		
		try {		
	    	
	    	// dateStamp and minuteStamp come from the same instant, so the collection id and the
	    	// file names agree on the minute.
	    	Date currentDate = Calendar.getInstance().getTime();
	    	String dateStamp = dateFormat.format(currentDate);
	    	String minuteStamp = minFormat.format(currentDate);
	    	String backupDate="";
	    	
	    	// The event window is the last minute: endTs is now and startTs is now minus one
	    	// minute. For a call at 10:05:30.000 the window runs from 10:04:30.000 to
	    	// 10:05:30.000, so consecutive calls a minute apart cover adjacent windows.
	    	Date additionalMinuteStamp = Calendar.getInstance().getTime();

            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.MINUTE, -1);
            Date secondDate = cal.getTime();
	    	
	    	String endTs = dateFormat.format(additionalMinuteStamp);
	    	String startTs = dateFormat.format(secondDate);
	    	
	    	// Resets the shared per-call state; getIncidents and addEventsToMetadata write into
	    	// these fields, so this must run before either is called.
	    	incidents = new ArrayList<HashMap<String,String>>();
	    	workers = new ArrayList<Thread>();
	    	metadata = new HashMap<String,Object>();
	    	// One set shared by every collector started in this call; each TFAMiniCollector
	    	// receives the same instance.
	    	HashSet<String> processedFiles = new HashSet<String>();
	    	// Turns true when any collector is started and decides at the end whether a zip is
	    	// built or the host directory is removed.
	    	boolean isIncidents = false;
	    	// Set just before the first collector of this call starts and passed to the zip
	    	// builder; later collectors leave it unchanged.
	    	Date firstCollectionTime = null;
	    	
	    	// The host's short name is appended below, giving "telemetry_" plus the 17-digit stamp
	    	// plus the host name as both the directory name and the collection id.
	    	String telemetryCollectIdTS = "telemetry_" + dateStamp;
	    	String telemetryHostNm = "";
	    	String collectionId = "";
	    	String incIden = "";
	    	String server = "";
	    	String alertLevel = "";
	    	Object timestamp = null;
	    	Object host = null;
	    	String tstamp = null;
	    	  
			IMCache m_imcache = IMCache.getInstance();
	        String tfaRepositoryLocation = RepositoryManager.getInstance().getDirectory();
	        // The JSON file, the zip and the per-host collection directory all live under the
	        // repository's suptools/ddu/user_root directory.
	        jsonFile = tfaRepositoryLocation+File.separator + "suptools" + File.separator + "ddu" + File.separator + "user_root" + File.separator +
	        		"telemetry_" + minuteStamp + ".json";
	        String targetDir = tfaRepositoryLocation+File.separator + "suptools" + File.separator + "ddu" + File.separator + "user_root" + File.separator;
	        String targetZip = targetDir+File.separator+"telemetry_" + minuteStamp + ".zip" ;
	        		
			String alertandInc = "";
			String backupstatus ="";
			String hostname = "";
			String servicenm = "";
			String solution = "" ;
			String domain = "";
			Set<String> osAlerts = new HashSet<String>();
			Set<String> fileSystem = new HashSet<String>();
			Set<String> dbbackup = new HashSet<String>();
			
			// Expired blackouts are dropped first so every getReason and getReasonByTarget call
			// below sees only current ones.
			Blackout.removeExpired();
			
			boolean blackout = false;
			// A non-empty "ALL" reason marks every node entry in Node_Status as blacked out; other
			// sections look up their own targets.
			String reason = Blackout.getReason("ALL");
			if (reason.length() > 0)
				blackout = true;

			Output.printTrace("TelemetryHandler entry (" + new Date() + ") for " + jsonFile, 3);

			// Available Hosts in TFA
			HashMap<String, String> commands = new HashMap<String, String>();
			
			// Short host names known to TFA; they drive the node, listener and service loops.
			List<String> hostNames = TFAHost.getHostsInTFA();
			
			HashMap<String, String> telemetryNodeName = new HashMap<String, String>();
			
			// Both commands run in one execCmds call and their output is read back under the same
			// keys; the crsctl output is parsed later in the CRS section.
			commands.put("hostnamelong", HandlersUtil.getCommandLocation("hostname"));
			commands.put("crsonline", crsHome + "/bin/crsctl check crs");
			
			HashMap<String, String> res = HandlersUtil.execCmds(commands);
			
			String hostnamelong = res.get("hostnamelong"); 
	    	// The short name is the text before the first dot; with no dot it is the whole name
	    	// and domain stays empty.
	    	hostname = hostnamelong.split("\\.")[0];
	    	
			if (hostnamelong.indexOf(".") != -1) {
	    		domain = hostnamelong.substring(hostnamelong.indexOf(".")+1);
	    	}
	    	
			// The directory is created now so collectors can write into it; it is deleted at the
			// end when no collection starts.
			String hostTelemetryCollectID = telemetryCollectIdTS+hostname;
			String hostTelemetryHome = targetDir+hostTelemetryCollectID;
			File hostTelemetryHomeF = new File(hostTelemetryHome);
			hostTelemetryHomeF.mkdir();
			
	    	metadata.put("hostname", hostname);
	    	metadata.put("hostnamelong", hostnamelong);
	    	
	    	// Maps each short TFA host name to a long name using this host's domain. With
	    	// hostnamelong "node1.dom", host "node2" maps to "node2.dom"; with no domain the name
	    	// maps to itself. Later lookups for services and listeners report nodes through this
	    	// map.
	    	ListIterator<String> itr = hostNames.listIterator();
	    	
			while (itr.hasNext()) {
				String hn = itr.next();
				
				if (domain != null && domain.length() > 0) {
					telemetryNodeName.put(hn, hn + "." + domain);
				} else {
					telemetryNodeName.put(hn, hn);
				}
			}
			
			// Availability Global Start --------------------------------------------------------

	    	JsonBuilderFactory factory = Json.createBuilderFactory(null);
	    	JsonObjectBuilder obBuilder = factory.createObjectBuilder();
			JsonObjectBuilder hostsObjBuilder = null;

			// The top-level hostname is the long name, while index queries below mostly filter on
			// the short name.
			obBuilder.add("hostname", hostnamelong);
			obBuilder.add("timestamp", customFormat.format(currentDate));	    	

			// Uses the configured cluster name when present; otherwise asks cemutlo on each call.
			if (clusterName != null && clusterName.length() > 0) {
				obBuilder.add("clustername", clusterName);
			}
			else {
				HashMap<String, String> clusterCommands = new HashMap<String, String>();
				clusterCommands.put("clustername", crsHome + "/bin/cemutlo -n");
				obBuilder.add("clustername", HandlersUtil.execCmds(clusterCommands).get("clustername"));
			}
			
			// Get online/offline node status for hosts in the cluster
			JsonArrayBuilder hostsArr = factory.createArrayBuilder();
			// Each node gets one ping; any output line containing ", 0% packet loss" makes it
			// ONLINE. The required comma before the 0 keeps a line reporting 100% packet loss from
			// matching.
			for (String node : hostNames)  
			{ 
				HashMap<String, String> nodeCommands = new HashMap<String, String>();
				hostsObjBuilder = factory.createObjectBuilder();
				hostsObjBuilder.add("node", telemetryNodeName.get(node));
				// Nodes are pinged by their short name, while the JSON reports the long name from
				// telemetryNodeName.
				nodeCommands.put("nodestatus", HandlersUtil.getCommandLocation("ping") + " -c 1 " + node);
				HashMap<String, String> nodeRes = HandlersUtil.execCmds(nodeCommands);
				
				Matcher matcher = null;

				int cnt = 0;
				
				// cnt only acts as a found flag; it stays 0 when no line matches, including when
				// the ping output is empty.
				for (String line : nodeRes.get("nodestatus").split("\\r?\\n")) {
					matcher = Pattern.compile(".*, 0% packet loss.*").matcher(line);

					if (matcher.find()) {cnt = 1;}
				}
				// Each node entry carries the same cluster-wide "ALL" blackout flag and reason
				// computed above.
				if (cnt != 0) hostsObjBuilder.add("status", "ONLINE");
				else hostsObjBuilder.add("status", "OFFLINE");
				hostsObjBuilder.add("BLACKOUT", blackout);
				hostsObjBuilder.add("BLACKOUT_COMMENT", reason);

				hostsArr.add(hostsObjBuilder);
			}
			
			obBuilder.add("Node_Status", hostsArr); //Node Status
			
			// CRS Availability Logic with Incidents ------------------------------------------
			JsonObjectBuilder crsBuilHostGroup = factory.createObjectBuilder();	    	    

			boolean crsBlackout = false;
			// The CRS blackout is looked up by target type and name "CRS"; when set it suppresses
			// the CRS availability collection below but not the CRS entry itself.
			String crsBlackoutReason = Blackout.getReasonByTarget("CRS", "CRS");
			if (crsBlackoutReason.length() > 0) {
				crsBlackout = true;
			}

			boolean crsOnline = false;
			Matcher matcher = null;

			
			// crsOnline becomes true only when a single output line contains all four message
			// codes in this order; the output is split by line first, so each line is tested on
			// its own.
			for (String line : res.get("crsonline").split("\\r?\\n")) {
				matcher = Pattern.compile("CRS-4638.*CRS-4537.*CRS-4529.*CRS-4533.*").matcher(line);

				if (matcher.find()) {
					crsOnline = true;
				}
			}
			
			
			if(crsOnline == true) {
				crsBuilHostGroup.add("STATUS", "ONLINE");
			} else {
				crsBuilHostGroup.add("STATUS", "OFFLINE");
			}

			crsBuilHostGroup.add("BLACKOUT", crsBlackout);
			crsBuilHostGroup.add("BLACKOUT_COMMENT", crsBlackoutReason);
								
			JsonArrayBuilder crsIncidentBuilderGroup = factory.createArrayBuilder();
	
			// Query template of field/value pairs for getIndexEntry: data type, host, component
			// and the one-minute from/to window carry values, and the remaining fields are listed
			// with empty values.
			String crsIncidentDetails [][] = {
					{"data_type","event"},
					{"hostname",hostname},
					{"component","CRS"},
					{"from",startTs},
					{"to",endTs},
					{"name",""},
					{"content",""},
					{"source",""},
					{"timestamp", ""},
					{"source_path",""},
					{"alertlevel",""},
					{"collectionid",""},
					{"tracefile",""}
			};
	
			// getIncidents returns the same array builder with entries added. The CRS events it
			// also appends to incidents are not given to a collector; the list is cleared before
			// the next section that collects from it.
			crsBuilHostGroup.add("INCIDENTS", getIncidents(crsIncidentDetails, crsIncidentBuilderGroup, factory, "CRS"));  // CRS Group

			
			obBuilder.add("CRS", crsBuilHostGroup);
			
			// A CRS collection needs CRS offline and not blacked out, and either no stored status
			// or a stored online status. For two offline calls in a row the first starts a
			// collection and the second finds false stored and skips it.
			if(!crsBlackout && !crsOnline) {
				Output.printTrace("Possible Mini Collection Required for CRS Availability Issue: ", 3);
				
				if (!availabilityStatus.containsKey("CRS") || 
						(availabilityStatus.containsKey("CRS") && availabilityStatus.get("CRS").booleanValue() != crsOnline) 
						) 
				{
					LogFile.writeLog("Adding Mini Collection for CRS Availability Issue: ");
					TFAMiniCollector tfamc = new TFAMiniCollector(null,hostTelemetryHome,"CRS",processedFiles);
					
					if (firstCollectionTime == null)
						firstCollectionTime = Calendar.getInstance().getTime();
					
					tfamc.start();
					workers.add(tfamc);
					isIncidents = true;				
				}
				Output.printTrace("Mini COllection for CRS not done due to no change in status: ", 3);
			}
			// The status is stored after the decision so the next call compares against this
			// call's result; this runs whether or not the collection started.
			availabilityStatus.put("CRS", crsOnline);
			Output.printTrace("Availability Status for CRS: " + availabilityStatus.get("CRS").toString(), 3);
				
			// ASM Availability Logic with Incidents ---------------------------------------------		
			 	
			JsonArrayBuilder asmBuilArrGroup = factory.createArrayBuilder();
			JsonObjectBuilder asmBuilObjGroup = factory.createObjectBuilder();	    	    
			String asmServId = "";
			
			String oracleSid = "";
			boolean asmOnline = false;	
			
			boolean targetBlackout = false;
			String asmBlackoutReason = Blackout.getReasonByTarget("ASM", "ASM");
			if (asmBlackoutReason.length() > 0) {
				targetBlackout = true;
			}
			
			String asmInstDetails[][] = {
					{"data_type", "asm_instance"}, 
					{"hostname", hostname}, 
					{"oracle_sid", ""},
					{"target", ""},
					{"state_details", ""},
					{"internal_state",""}
					};
			
			// Only the first asm_instance record for this host is used (limit 1); when none exists
			// the whole ASM section, including disk groups and ASM events, is skipped and ASM is
			// an empty array.
			List<HashMap<String, String>> asmArray = TFADbUtlHelper.getIndexEntry(asmInstDetails, true, 1, m_imcache, new CaseInsensitiveWhitespaceAnalyzer(), true);
			
			if (asmArray != null && asmArray.size() != 0) {						
				HashMap<String, String> asm = asmArray.get(0);
				
				oracleSid = asm.get("oracle_sid");
				// Any target other than exactly "OFFLINE" counts as online, including an empty
				// value.
				asmOnline = !asm.get("target").equals("OFFLINE");
				asmBuilObjGroup.add("INSTANCE", oracleSid);
				asmBuilObjGroup.add("STATUS", asm.get("target"));
				asmBuilObjGroup.add("STATE_DETAILS", asm.get("state_details"));
				asmBuilObjGroup.add("INTERNAL_STATE", asm.get("internal_state"));
				asmBuilObjGroup.add("BLACKOUT", targetBlackout);
				asmBuilObjGroup.add("BLACKOUT_COMMENT", asmBlackoutReason);
												
				// ASM collections also require CRS online, so an ASM outage during a CRS outage is
				// covered by the CRS collection only.
				if(!targetBlackout && !asmOnline && crsOnline) {	
					Output.printTrace("Possible Mini Collection Required for ASM Availability Issue: ",3);
					
					if(!availabilityStatus.containsKey("ASM") || 
							availabilityStatus.get("ASM").booleanValue() != asmOnline) {
					LogFile.writeLog("Adding Mini Collection for ASM Availability Issue: ");
					TFAMiniCollector tfamc = new TFAMiniCollector(null,hostTelemetryHome,"ASM", processedFiles);
					
					if (firstCollectionTime == null)
						firstCollectionTime = Calendar.getInstance().getTime();
					
					tfamc.start();
					workers.add(tfamc);
					isIncidents=true;
					}
				}
				// The ASM status is stored only when an ASM record exists, so a missing record
				// keeps the previous value for the next call.
				availabilityStatus.put("ASM", asmOnline);
				Output.printTrace("Availability Status for ASM: " + availabilityStatus.get("ASM").toString(), 3);

				JsonArrayBuilder asmDgBuilArrGroup = factory.createArrayBuilder();

				// Up to 1000 disk group records for this host; duplicates by name are reduced
				// below.
				String asmDgDetails[][] = {
						{"data_type", "asm_diskgroup"}, 
						{"hostname", hostname}, 
						{"name", ""},
						{"target", ""},
						{"internal_state", ""},
						{"pct_used",""}
				};

				List<HashMap<String, String>> asmDgArray = 
						TFADbUtlHelper.getIndexEntry(asmDgDetails, true, 1000, m_imcache, new CaseInsensitiveWhitespaceAnalyzer(), true);

				double usedPct = 0.0D;
				HashMap<String, String > asmDgKey = new HashMap<String, String>(); 
				HashMap<String, String> asmDgList  = new HashMap<String, String>(); 

				// targetBlackout is reset and looked up per disk group so each entry carries its
				// own flag.
				for (HashMap<String, String> asmDg : asmDgArray) {
					String asmDgName = asmDg.get("name");

					targetBlackout = false;
					String asmBlackoutReasonByName = Blackout.getReasonByTarget("ASMDG", asmDgName);
					if (asmBlackoutReasonByName.length() > 0) {
						targetBlackout = true;
					}
					
					// USED_PERCENT is -1 when pct_used is missing or not a number;
					// Double.parseDouble throws on null as well as on bad text.
					usedPct = -1;
					String asmDgPct = asmDg.get("pct_used");

					try {
						usedPct = Double.parseDouble(asmDgPct);
					} catch (Exception exp) {
						usedPct = -1;
					}
					// Only the first record of each disk group name is reported; later records
					// with the same name are ignored.
					if (!asmDgKey.containsKey(asmDgName)) {
						asmDgKey.put(asmDgName,"inc");

						JsonObjectBuilder asmDgBuilObjGroup = factory.createObjectBuilder();
						asmDgBuilObjGroup.add("NAME", asmDgName);
						asmDgBuilObjGroup.add("STATUS", asmDg.get("target"));
						asmDgBuilObjGroup.add("INTERNAL_STATE", asmDg.get("internal_state"));
						asmDgBuilObjGroup.add("USED_PERCENT", usedPct);
						asmDgBuilObjGroup.add("BLACKOUT", targetBlackout);
						asmDgBuilObjGroup.add("BLACKOUT_COMMENT", asmBlackoutReasonByName);

						asmDgBuilArrGroup.add(asmDgBuilObjGroup);
					}
				}

				asmBuilObjGroup.add("DISKGROUPS", asmDgBuilArrGroup);

				// Drops the CRS events left from the CRS section so the ASM collection receives
				// only ASM events.
				incidents.clear();
				
				JsonArrayBuilder asmIncidentBuilderGroup = factory.createArrayBuilder();
		
				String asmIncidentDetails [][] = {
						{"data_type","event"},
						{"hostname",hostname},
						{"component","ASM"},
						{"instance", oracleSid},
						{"from",startTs},
						{"to",endTs},
						{"name",""},
						{"content",""},
						{"source",""},
						{"timestamp", ""},
						{"alertlevel",""},
						{"collectionid",""},
						{"source_path",""},
						{"tracefile",""}
				};
		
				asmBuilObjGroup.add("INCIDENTS", getIncidents(asmIncidentDetails, asmIncidentBuilderGroup, factory, "ASM"));  // ASM Incdient Group


				// ASM events start an "ERRORS" collection only while CRS is online; the events are
				// also copied into metadata and the list is cleared for the database section.
				if(incidents.size() > 0 && crsOnline) {

					LogFile.writeLog("Adding Mini Collection for ASM Incidents: ");
					TFAMiniCollector tfamc = new TFAMiniCollector(incidents, hostTelemetryHome,"ERRORS", processedFiles);

					if (firstCollectionTime == null)
						firstCollectionTime = Calendar.getInstance().getTime();

					tfamc.start();
					workers.add(tfamc);
					addEventsToMetadata(incidents);
					incidents.clear();
					isIncidents=true;
				}

				asmBuilArrGroup.add(asmBuilObjGroup); 
			}
			// Holds one ASM object or none, depending on whether an asm_instance record was found.
			obBuilder.add("ASM", asmBuilArrGroup);

			JsonArrayBuilder lsnrBuilArrGroup = factory.createArrayBuilder();
			JsonObjectBuilder lsnrBuilObjGroup = factory.createObjectBuilder();	  
			
			boolean lsnrOnline = false;
			
			List<String[][]> typeList = new ArrayList<String[][]>();
			
			// Four listener resource types are queried together through the list overload of
			// getIndexEntry, with the host left empty so records from every node are returned.
			String listenerDetails[][] = {
					{"data_type", "crs_resource"}, 
					{"hostname", ""}, 
					{"type", "ora.listener.type"},
					{"name", ""}
				};
			
			String listenerASMDetails[][] = {
					{"data_type", "crs_resource"}, 
					{"hostname", ""}, 
					{"type", "ora.asm_listener.type"},
					{"name", ""}
				};
			
			String listenerSCANDetails[][] = {
					{"data_type", "crs_resource"}, 
					{"hostname", ""}, 
					{"type", "ora.scan_listener.type"},
					{"name", ""}
				};
			
			String listenerLeafDetails[][] = {
					{"data_type", "crs_resource"}, 
					{"hostname", ""}, 
					{"type", "ora.leaf_listener.type"},
					{"name", ""}
				};
			
			typeList.add(listenerDetails);
			typeList.add(listenerASMDetails);
			typeList.add(listenerSCANDetails);
			typeList.add(listenerLeafDetails);
			
			// Listener resources across all nodes, up to 1000; each name is reported once below.
			List<HashMap<String, String>> lsnrArray = TFADbUtlHelper.getIndexEntry(typeList, true, 1000, m_imcache, new CaseInsensitiveWhitespaceAnalyzer(), true);
			
			HashMap<String, String > lsnrList = new HashMap<String, String>();
			
			// A fresh object builder per record; only the first record of each listener name is
			// added to LSNR.
			for (HashMap<String, String> lsnr : lsnrArray) {
				lsnrBuilObjGroup = factory.createObjectBuilder();

				String lsnrName = lsnr.get("name");
				String lsnrType = lsnr.get("type");
				
				if (!lsnrList.containsKey(lsnrName)){
					lsnrList.put(lsnrName, "inc");
					
					targetBlackout = false;
					String lsnrBlackoutReason = Blackout.getReasonByTarget("LISTENER", lsnrName);
					if (lsnrBlackoutReason.length() > 0) {
						targetBlackout = true;
					}
					
					lsnrBuilObjGroup.add("NAME", lsnr.get("name"));
					lsnrBuilObjGroup.add("BLACKOUT", targetBlackout);
					lsnrBuilObjGroup.add("BLACKOUT_COMMENT", lsnrBlackoutReason);
					
					JsonArrayBuilder lsnrStatusBuilArrGroup = factory.createArrayBuilder();
					
					// For each TFA host a separate lookup fetches that node's target state for
					// this listener name and type.
					for (String hn : hostNames){
						JsonObjectBuilder lsnrStatusBuilObjGroup = factory.createObjectBuilder();
						
						String listenerDetails2[][] = {
							{"data_type", "crs_resource"}, 
							{"hostname", hn}, 
							{"type", lsnrType},
							{"name", lsnrName},
							{"target",""}
						};
						
						// Limit 1: only the first matching record per host gives that node's
						// STATUS.
						List<HashMap<String, String>> lsnrArray2 = TFADbUtlHelper.getIndexEntry(listenerDetails2, true, 1, m_imcache, new CaseInsensitiveWhitespaceAnalyzer(), true);
						
						// Hosts without a record are left out, so the STATUS array lists only
						// nodes where the listener resource exists.
						if (lsnrArray2 == null || lsnrArray2.size() == 0) continue;
						
						HashMap<String, String> lsnr2 = lsnrArray2.get(0);
						
						lsnrStatusBuilObjGroup.add("NODE", telemetryNodeName.get(hn));
						String lsnrStatus = lsnr2.get("target");
						lsnrStatusBuilObjGroup.add("STATUS", lsnrStatus);

						lsnrStatusBuilArrGroup.add(lsnrStatusBuilObjGroup);
					}
					lsnrBuilObjGroup.add("STATUS", lsnrStatusBuilArrGroup);
					lsnrBuilArrGroup.add(lsnrBuilObjGroup);
					
				}
			}
					
			obBuilder.add("LSNR", lsnrBuilArrGroup);
			
			// DATABASE ONLINE/OFFLINE with backup,incident, etc --------------------------------			
			JsonArrayBuilder dbBuilArrGroup = factory.createArrayBuilder();
			
			// db_instance records on this host; each database is reported once, keyed by
			// db_unique_name.
			String dbInstDetailsGroup[][]= {
					{"data_type", "db_instance"}, 
					{"hostname", hostname}, 
					{"oracle_sid",""},
					{"acl", ""},
					{"state_details",""},
					{"cardinality_id",""},
					{"db_name",""},
					{"db_unique_name",""}
					};
			
			List<HashMap<String, String>> dbArrayGroup = 
					TFADbUtlHelper.getIndexEntry(dbInstDetailsGroup, true, 1000, m_imcache, new CaseInsensitiveWhitespaceAnalyzer(), true);
			String dbUniqueName = "";
			String dbName ="";
			String dbAcl="";
			String dbHome="";
			String dbInstKey = "";
			oracleSid="";
			boolean onlineFound = false;
			String instanceState = "";
			String dbSid = "";
			double fraPctUsed = -1.0;
			int connect = -1;
			int countOnline = 0;
			int countTotal = 0;
			String cardinalityId = "";
			HashMap<String, String> dbKey = new HashMap<String, String>(); 
			HashMap<String, String> dbInstKeyList = new HashMap<String, String>();
			// Run through runSql for each local online instance; the trimmed output must equal
			// OPEN for the instance to count as connected.
			String statement = "select status from v\\$instance;";
			
			// Per-record values are reset here because the variables are declared outside the loop
			// and would otherwise carry over from the previous database.
			for (HashMap<String, String> db : dbArrayGroup) {
				countOnline = 0;
				countTotal = 0;
				connect = 0;
				dbUniqueName = db.get("db_unique_name");
				dbName = db.get("db_name");
				dbSid = db.get("oracle_sid");
				dbAcl = db.get("acl");
				dbHome = db.get("state_details");
				fraPctUsed = -1;
				int isrunning = -1;
				connect = -1;
				cardinalityId = db.get("cardinality_id");
				// Later records with an already seen db_unique_name are skipped entirely, so their
				// SID, owner and home are not used.
				if (!dbKey.containsKey(dbUniqueName)) {
					dbKey.put(dbUniqueName,"inc");
					
					// Keeps only the owner from the acl text, e.g. "owner:dbuser:rwx,..." gives
					// "dbuser". With no match the full acl is kept; a null acl throws inside the
					// try and becomes "".
					Pattern pattern = Pattern.compile("owner:(\\w+):.*");
					try {
						matcher = pattern.matcher(dbAcl);
						if (matcher.find()) {
							dbAcl = matcher.group(1);
						}	
					} catch (Exception exp) {
						dbAcl = "";
					}
					
					// Extracts the home path from state_details, e.g. "Open,HOME=/u01/db" gives
					// "/u01/db". With no match the whole text stays, and the directory check below
					// then fails unless that text names an existing directory.
					pattern = Pattern.compile("\\S+,HOME=(.*)");
					try {
						matcher = pattern.matcher(dbHome);
						if(matcher.find()){
							dbHome = matcher.group(1);
						}	
					} catch (Exception exp) {
						dbHome = "";
					}

					JsonObjectBuilder dbBuilObjGroup = factory.createObjectBuilder();
					// An empty or null db_name falls back to the unique name, which is also the
					// name used for the DATABASE blackout lookups.
					if (dbName == null || (dbName != null && dbName.length() == 0)) dbName = dbUniqueName;
						
					targetBlackout = false;
					String dbBlackoutReason = Blackout.getReasonByTarget("DATABASE", dbName);
					if (dbBlackoutReason.length() > 0) {
						targetBlackout = true;
					}

					dbBuilObjGroup.add("DB_NAME", dbName);
					dbBuilObjGroup.add("DB_UNIQUE_NAME", dbUniqueName);		
					dbBuilObjGroup.add("BLACKOUT", targetBlackout);
					dbBuilObjGroup.add("BLACKOUT_COMMENT", dbBlackoutReason);

					JsonArrayBuilder dbInstBuilArrGroup = factory.createArrayBuilder();
					// Get Instanace for this database
					
					String dbInstArrGroup[][]= {
							{"data_type", "db_instance"}, 
							{"hostname", ""}, 
							{"db_unique_name", dbUniqueName},
							{"target", ""},
							{"state", ""},
							{"state_details", ""},
							{"target_server", ""},
							{"cardinality_id",""},
							{"oracle_sid",""}
							};
					
					// All instances of this database across every host (hostname left empty), up
					// to 1000.
					List<HashMap<String, String>> dbInstArray = 
							TFADbUtlHelper.getIndexEntry(dbInstArrGroup, true, 1000, m_imcache, new CaseInsensitiveWhitespaceAnalyzer(), true);

					HashMap<String, String> instHosts = new HashMap<String, String>();
					oracleSid="";
					dbInstKey = "";
					onlineFound = false;
					instanceState = "";

					// dbInstKeyList lives outside the database loop, so an instance key seen for
					// one database is never reported again in this call.
					for (HashMap<String, String>dbi :  dbInstArray) {
						// The key joins unique name and cardinality id, e.g. "db1_2", so two
						// records for the same instance slot are reported once.
						dbInstKey = dbUniqueName + "_" + dbi.get("cardinality_id");
						String instance = dbi.get("oracle_sid");
						String instanceHost = dbi.get("hostname");
						Output.printTrace("Host from db_instance record:" + instanceHost + " Hostname :" + hostname,3);
						if (!dbInstKeyList.containsKey(dbInstKey)) {
							dbInstKeyList.put(dbInstKey,"inc");
							
							// Any state containing ONLINE or INTERMEDIATE, case-insensitive, is
							// reported ONLINE; everything else is OFFLINE. "ONLINE on node2"
							// becomes ONLINE and "OFFLINE" becomes OFFLINE, since it does not
							// contain the word ONLINE.
							instanceState = dbi.get("state");
							matcher = Pattern.compile(Pattern.quote("ONLINE"), Pattern.CASE_INSENSITIVE).matcher(instanceState);
							onlineFound = false;
							if (matcher.find())  {
								instanceState = "ONLINE";
								onlineFound = true;
							} else {
								matcher = Pattern.compile(Pattern.quote("INTERMEDIATE"), Pattern.CASE_INSENSITIVE).matcher(instanceState);
								if (matcher.find())
									instanceState = "ONLINE";
								else 
									instanceState = "OFFLINE";
							}

							JsonObjectBuilder dbInstBuilObjGroup = factory.createObjectBuilder();
							
							dbInstBuilObjGroup.add("NAME", instance);
							dbInstBuilObjGroup.add("TARGET", dbi.get("target"));
							dbInstBuilObjGroup.add("STATUS", instanceState);
							dbInstBuilObjGroup.add("STATE_DETAILS", dbi.get("state_details"));
							dbInstBuilObjGroup.add("TARGET_SERVER", dbi.get("target_server"));

							// countTotal counts each distinct instance on any host, while
							// countOnline below counts only ONLINE instances on this host, so
							// ONLINE_INSTANCES can be lower than the number of instances that are
							// up.
							countTotal++;
							
							boolean dbOnline = false;
							// CONNECT is added once and then re-added on some paths;
							// JsonObjectBuilder replaces an existing name, so the last add wins.
							// Remote ONLINE instances keep 1 without any SQL check.
							if (instanceState.equalsIgnoreCase("ONLINE")) {
								isrunning = 1;
								dbOnline = true;
								dbInstBuilObjGroup.add("CONNECT", isrunning);

								if (instanceHost.equals(hostname)) {
									countOnline++;

									// A local instance whose home is empty, missing or not a
									// directory gets CONNECT 0 without running SQL, yet it has
									// already been counted in countOnline.
									if (dbHome.equals("") || ((new File(dbHome)).exists() == false) || ((new File(dbHome)).isDirectory() == false))
									{
										isrunning = 0;
										dbOnline=false;
										dbInstBuilObjGroup.add("CONNECT", isrunning);
									}
									else
									{
										// If we cannot get the status then, consider this down.
										if (instanceHost.equals(hostname)) {
											try {
													// The status query runs as sysdba under the
													// extracted owner; any exception is treated as not
													// connected.
													String isOnlineOutput = TFADbUtlHelper.runSql(dbHome, dbSid, statement, "sysdba", dbAcl); 
													isOnlineOutput = isOnlineOutput.trim();
													Output.printTrace("Output from SQL checking instance status : \"" + isOnlineOutput + "\"", 3);

													// Only the text OPEN, in any case, counts as
													// running; "MOUNTED" or an empty result gives
													// CONNECT 0.
													if (isOnlineOutput.equalsIgnoreCase("OPEN")) {
														isrunning = 1;
														isOnlineOutput="";
														dbInstBuilObjGroup.add("CONNECT", isrunning);
														dbOnline = true;
													} else {
														isrunning=0;
														dbOnline=false;
														dbInstBuilObjGroup.add("CONNECT", isrunning);
													}
												}
												catch (Exception ex) {
													// A failed status query marks the instance down and
													// logs it; processing continues with the next
													// instance.
													isrunning = 0;
													dbOnline=false;
													dbInstBuilObjGroup.add("CONNECT", isrunning);

													Output.print("Exception getting status of instance " + dbSid +  " : " + ex.toString());
												}

										} else {
											isrunning = 1;
											dbOnline = true;
											dbInstBuilObjGroup.add("CONNECT", isrunning);
										}
									} 
								}
							} else {
								isrunning = 0;
								dbOnline = false;
								dbInstBuilObjGroup.add("CONNECT", isrunning);
							}

							// Instance blackout uses the database-level name, so blacking out a
							// database covers all of its instances.
							targetBlackout = false;
							String instBlackoutReason = Blackout.getReasonByTarget("DATABASE", dbName);
							if (instBlackoutReason.length() > 0) {
								targetBlackout = true;
							}
							
							// A collection for this database starts only for a local instance that
							// is down while CRS is up and the database is not blacked out, and
							// only when no status is stored for the SID or the stored one was
							// online.
							if(!targetBlackout && !dbOnline && crsOnline && instanceHost.equals(hostname)) {
								Output.printTrace("Possible Mini Collection Required for DB INST"+instance+" Availability Issue: ",3);
								if (availabilityStatus.containsKey(instance)) {
									Output.printTrace("dbOnline: "+ dbOnline + "Availability Status: " + availabilityStatus.get(instance).toString(), 3);
								}
								if (!availabilityStatus.containsKey(instance) ||
										(!availabilityStatus.get(instance).equals( dbOnline))
									)
								{
									LogFile.writeLog("Adding Mini Collection  for DB INST "+instance+" Availability Issue: ");
									TFAMiniCollector tfamc = new TFAMiniCollector(null, hostTelemetryHome,"RDBMS", processedFiles);
									if (firstCollectionTime == null)
										firstCollectionTime = Calendar.getInstance().getTime();
									tfamc.setDatabase(dbUniqueName);
									tfamc.start();
									workers.add(tfamc);
									isIncidents=true;
								}		
							}
							// The status is stored for every instance, local or remote, keyed by
							// SID; remote ones never start collections because of the hostname
							// test above.
							availabilityStatus.put(instance, dbOnline);
							Output.printTrace("Availability Status for DB INST: " + instance + " ONline: " + dbOnline, 3);

							dbInstBuilObjGroup.add("BLACKOUT", targetBlackout);
							dbInstBuilObjGroup.add("BLACKOUT_COMMENT", instBlackoutReason);
							
							dbInstBuilArrGroup.add(dbInstBuilObjGroup);
						}
				
					}

					dbBuilObjGroup.add("ONLINE_INSTANCES", countOnline); 
					dbBuilObjGroup.add("TOTAL_INSTANCES", countTotal); 

					dbBuilObjGroup.add("INSTANCE", dbInstBuilArrGroup); 

					// connect becomes 0 when no local instance is online; the FRA step below may
					// overwrite it, so CONNECTION reflects the FRA query outcome when that query
					// runs.
					if (countOnline ==0) {
						connect = 0;
					}
					
					// process incidents next
					
					incidents.clear();
					JsonArrayBuilder dbIncidentBuilderGroup = factory.createArrayBuilder();

					String dbIncidentDetails [][] = {
							{"data_type","event"},
							{"hostname",hostname},
							{"component","RDBMS"},
							{"database", dbUniqueName}, 
							{"from",startTs},
							{"to",endTs},
							{"name",""},
							{"content",""},
							{"source",""},
							{"timestamp", ""},
							{"alertlevel",""},
							{"instance",""},
							{"collectionid",""},
							{"source_path",""},
							{"tracefile",""}
					};

					// Events are filtered by component RDBMS and this db_unique_name within the
					// one-minute window.
					dbBuilObjGroup.add("INCIDENTS", getIncidents(dbIncidentDetails, dbIncidentBuilderGroup, factory, "DATABASE"));  // Database Incindent Entries


					// Database events start an "ERRORS" collection only while CRS is online; the
					// list is cleared afterwards so the next database starts empty.
					if(incidents.size() > 0 && crsOnline) {
						LogFile.writeLog("Adding Mini Collection for DB " + dbUniqueName + " Incidents ");
						TFAMiniCollector tfamc = new TFAMiniCollector(incidents, hostTelemetryHome, "ERRORS", processedFiles);
						if (firstCollectionTime == null)
							firstCollectionTime = Calendar.getInstance().getTime();
						tfamc.start();
						workers.add(tfamc);
						addEventsToMetadata(incidents);
						isIncidents=true;
						incidents.clear();
					}

					// PLUGGABLE ObjectBuilder output, and Tablespace of CDB, 			

					JsonArrayBuilder dbPlugTbsSpaceBuilArrGroup = factory.createArrayBuilder();
					// Names of this database's PDBs; the tablespace loop uses them to decide
					// whether a tablespace belongs to a PDB or to the container.
					ArrayList<String> pdbNameList = new ArrayList<String>();
					JsonObjectBuilder dbPlugTbsSpaceBuilObjGroup = factory.createObjectBuilder();
					JsonArrayBuilder pdbObjStatusArrGroup = factory.createArrayBuilder();	   

					String pdbDetails[][] = {
							{"data_type","pdb"},
							{"hostname", hostname},
							{"container_name", dbUniqueName}
					};

					// PDB records whose container_name equals the unique name; a null result
					// leaves the PDB STATUS array empty.
					List<HashMap<String, String>> pdbArray = TFADbUtlHelper.getIndexEntry(pdbDetails, true, 1000, m_imcache, new CaseInsensitiveWhitespaceAnalyzer(), true);
					
					if (pdbArray != null) {
						pdbArray.forEach(pdb ->
						{
							JsonObjectBuilder pdbObjStatusBuilObjGroup = factory.createObjectBuilder();
							pdbNameList.add(pdb.get("name"));
							pdbObjStatusBuilObjGroup.add("PDB_NAME", pdb.get("name"));
							pdbObjStatusBuilObjGroup.add("STATE", pdb.get("state_details"));
							pdbObjStatusBuilObjGroup.add("PDB_BACKUP_STATUS", pdb.get("backup_status"));

							pdbObjStatusArrGroup.add(pdbObjStatusBuilObjGroup);
						}
						);
					}		

					alertandInc = "";

					// Tablespaces are filtered by dbName (db_name or its fallback), not by the
					// unique name used for PDBs.
					String pdbtbsDetails[][] = {
							{"data_type", "db_tablespace"}, 
							{"hostname", hostname}, 
							{"db_name", dbName}

					};

					// Note the two tablespace arrays differ only in case:
					// dbPlugtbsSpaceBuilArrGroup collects PDB tablespaces and
					// dbPlugTbsSpaceBuilArrGroup collects container tablespaces.
					List<HashMap<String, String>> pdbtbsArray = TFADbUtlHelper.getIndexEntry(pdbtbsDetails, true, 1000, m_imcache, new CaseInsensitiveWhitespaceAnalyzer(), true);
					JsonArrayBuilder dbPlugtbsSpaceBuilArrGroup = factory.createArrayBuilder();

					// Add the tablespace utilization of CDB and all the Pluggable DBs to "tablespace" section
					if (pdbtbsArray != null) {
						String finalDbName = dbName;
						// Each tablespace record goes to PDB_TABLESPACES when its pdb_name is a
						// known PDB, otherwise to CDB_TABLESPACES under its plain tablespace name.
						pdbtbsArray.forEach(pdbt ->
						{
							String tbsDbName = pdbt.get("db_name");
							JsonObjectBuilder dbPlugtbsSpaceBuilObjGroup = factory.createObjectBuilder();

							if (pdbNameList.contains(pdbt.get("pdb_name"))) 
							{	
								String pdb_name = pdbt.get("pdb_name");
								// Names PDB tablespaces as "pdb:tablespace", e.g. PDB1 and USERS
								// give "PDB1:USERS"; a pdb_name of "-1" is reported without the
								// tablespace part.
								if(!pdb_name.equals("-1")) {
									pdb_name = pdb_name + ":" + pdbt.get("tablespace");
								}

								dbPlugtbsSpaceBuilObjGroup.add("TBS_NAME", pdb_name);

								String used_pct = pdbt.get("used_pct");
								double usedPct2=-1;
								try {
									usedPct2 = Double.parseDouble(used_pct);
								} catch (NumberFormatException exp) {
									usedPct2 = -1;
								}

								dbPlugtbsSpaceBuilObjGroup.add("USED_PERCENT", usedPct2);
								dbPlugtbsSpaceBuilArrGroup.add(dbPlugtbsSpaceBuilObjGroup);	   
							} 
							else 
							{
								// Container tablespaces are reported by tablespace name only,
								// without any prefix.
								JsonObjectBuilder cdbTbsSpaceBuilObjGroup = factory.createObjectBuilder();

								cdbTbsSpaceBuilObjGroup.add("TBS_NAME", pdbt.get("tablespace"));

								String used_pct = pdbt.get("used_pct");
								double usedPct2=-1;

								// an unparsable used_pct (e.g. NAN) is reported as -1
								try {
									usedPct2 = Double.parseDouble(used_pct);
								} catch (NumberFormatException exp) {
									usedPct2 = -1;
								}

								cdbTbsSpaceBuilObjGroup.add("USED_PERCENT", usedPct2);
								dbPlugTbsSpaceBuilArrGroup.add(cdbTbsSpaceBuilObjGroup);	   
							}
						}		
						);
					}		

					// INSTANCE is the SID from the outer db_instance record of this database, not
					// one from the instance loop.
					dbPlugTbsSpaceBuilObjGroup.add("INSTANCE", dbSid);

					dbPlugTbsSpaceBuilObjGroup.add("STATUS", pdbObjStatusArrGroup);  
					dbPlugTbsSpaceBuilObjGroup.add("PDB_TABLESPACES", dbPlugtbsSpaceBuilArrGroup); 
					dbBuilObjGroup.add("PLUGGABLE_DBS", dbPlugTbsSpaceBuilObjGroup);

					// The PDB tablespace array sits inside PLUGGABLE_DBS while the container array
					// is a direct field of the database entry.
					dbBuilObjGroup.add("CDB_TABLESPACES", dbPlugTbsSpaceBuilArrGroup);

					// Without a usable home the FRA query is skipped: FRA_USED_PCT is -1 and
					// CONNECTION is 0.
					if (dbHome.equals("") || ((new File(dbHome)).exists() == false) || ((new File(dbHome)).isDirectory() == false))
					{
						fraPctUsed = -1;
						connect = 0;
					} else {
						// Space used as a percentage of the limit, rounded to two decimals; runSql
						// receives the text as written, backslash included.
						String statement2="select round(space_used*100/space_limit,2) from v\\$recovery_file_dest;";
						try{
							String sval = TFADbUtlHelper.runSql(dbHome, dbSid, statement2, "sysdba", dbAcl); 
							Output.printTrace("Output from FRA SQL : " + sval, 3);

							if (sval.toLowerCase().contains("no rows selected")) {
								fraPctUsed = -1;
							} else {
								// Takes the number after leading whitespace, e.g. output "
								// 42.17" gives 42.17. If parsing fails the NumberFormatException
								// catch keeps -1 and skips connect = 1, so CONNECTION stays 0 or
								// -1 from earlier.
								sval = TFADbUtlHelper.getFirstGroup("\\s+(\\d*\\.?\\d*)", sval);	
								fraPctUsed = Double.parseDouble(sval);
							}
							connect = 1;
						} catch (NumberFormatException exp) {
							fraPctUsed = -1;
						}	catch (Exception exp) {
							fraPctUsed = -1; // reset
							connect = 0;
							Output.print("Exception when trying to get FRA_USED_PCT :" + exp.toString());
						}
					}

					dbBuilObjGroup.add("FRA_USED_PCT", fraPctUsed);

					// DB_BACKUP check for status and start time to find if backup failed/succeeded or did not happen.

					String dbBackupDetails[][] = {
							{"data_type", "db_backup"}, 
							{"hostname", hostname},
							{"db_name", dbName}
					};

					List<HashMap<String, String>> dbBackupArray = TFADbUtlHelper.getIndexEntry(dbBackupDetails, true, 1000, m_imcache, new CaseInsensitiveWhitespaceAnalyzer(), true);

					// -1 means not determined. The flags are overwritten by each matching record,
					// so the last ARCHIVELOG and the last DB-type record returned decide the
					// values.
					int cdbbackupstatus = -1;
					int cdbbackuprunning = -1;
					int cdbbackupmissing = -1;
					int arcbackupstatus = -1;
					int arcbackuprunning = -1;
					int arcbackupmissing = -1;

					if (dbBackupArray != null) {

						String finalDbName2 = dbName;
						// A record with a null type throws here and ends the whole snapshot in the
						// outer catch.
						for (HashMap<String, String> dbb : dbBackupArray) {
							String dbBackup = dbb.get("db_name");
							String starttime = dbb.get("start_time");
							String status = dbb.get("status");
							String type = dbb.get("type");

							// ARCHIVELOG backups use a one-hour window: a start older than one
							// hour gives missing 0, a newer one gives missing 1, and the status
							// branch below may override it.
							if(type.equalsIgnoreCase("ARCHIVELOG")) {	
								// Status: RUNNING, COMPLETED, FAILED
								Date bkupStartDate = bkupFormat.parse(starttime);
								cal = Calendar.getInstance();
								cal.add(Calendar.HOUR, -1);
								Date dateBeforeOneHour = cal.getTime();
								Output.printTrace("Backup Check : ARCH : Started : " + bkupStartDate + " Check : " + dateBeforeOneHour ,3);

								// Worked case: a COMPLETED archive-log backup started three hours
								// ago leaves status 1, running 1, missing 0.
								if(bkupStartDate.before(dateBeforeOneHour)) {
									arcbackupmissing = 0;
								} else {
									arcbackupmissing = 1;
								}
								
								// RUNNING gives status 1, running 0 and forces missing 1;
								// COMPLETED gives 1/1 and keeps missing; FAILED gives 0/1 and
								// keeps missing; any other status resets all three to -1.
								if (status.equalsIgnoreCase("RUNNING")) {
									arcbackupstatus = 1;
									arcbackuprunning = 0;
									arcbackupmissing = 1;
								} else if (status.equalsIgnoreCase("COMPLETED")) {
									arcbackupstatus = 1;
									arcbackuprunning = 1;
								} else if (status.equalsIgnoreCase("FAILED")) {
									arcbackupstatus = 0;
									arcbackuprunning = 1;
								} else {
									arcbackupstatus = -1;
									arcbackuprunning = -1;
									arcbackupmissing = -1;
								}

							}
							
							// Any type containing "DB", case-insensitive, is treated as a database
							// backup with a one-day window; "ARCHIVELOG" does not contain it, so a
							// record is never counted twice.
							if(type.toUpperCase().contains("DB")) {		
								// Status: RUNNING, COMPLETED, FAILED
								Date bkupStartDate = bkupFormat.parse(starttime);
								cal = Calendar.getInstance();
								cal.add(Calendar.DATE, -1);
								Date dateBeforeOneDay = cal.getTime();
								
								Output.printTrace("Backup Check : DB : Started : " + bkupStartDate + " Check : " + dateBeforeOneDay ,3);

								// Same window rule as the archive-log check but one day long, e.g.
								// a start 30 hours ago gives missing 0.
								if(bkupStartDate.before(dateBeforeOneDay)) {
									cdbbackupmissing = 0;
								} else {
									cdbbackupmissing = 1;
								}

								// Same mapping as archive logs, except FAILED also forces missing
								// 1.
								if (status.equalsIgnoreCase("RUNNING")) {
									cdbbackupstatus = 1;
									cdbbackuprunning = 0;
									cdbbackupmissing = 1;
								} else if (status.equalsIgnoreCase("COMPLETED")) {
									cdbbackupstatus = 1;
									cdbbackuprunning = 1;
								} else if (status.equalsIgnoreCase("FAILED")) {
									cdbbackupstatus = 0;
									cdbbackuprunning = 1;
									cdbbackupmissing = 1;
								} else {
									cdbbackupstatus = -1;
									cdbbackuprunning = -1;
									cdbbackupmissing = -1;
								}
							}

						}
					}
					
					// Cleared per database so each backup collection gets only this database's
					// crossed checks; all four checks run on every call to keep their counters and
					// previous values current.
					dbbackup.clear();
					checkDbBackupThreshold(dbUniqueName, "cdbbackupstatus", cdbbackupstatus, dbbackup);
					checkDbBackupThreshold(dbUniqueName, "cdbbackupmissing", cdbbackupmissing, dbbackup);
					checkDbBackupThreshold(dbUniqueName, "arcbackupstatus", arcbackupstatus, dbbackup);
					checkDbBackupThreshold(dbUniqueName, "arcbackupmissing", arcbackupmissing, dbbackup);
					
					// A backup collection starts when at least one check crossed its sample count
					// and CRS is online; the collector gets the alert names, database, home, owner
					// and SID.
					if (dbbackup.size() > 0 && crsOnline) {
						TFAMiniCollector tfamc = new TFAMiniCollector(null,hostTelemetryHome,"DBBACKUP",processedFiles);
						if (firstCollectionTime == null)
							firstCollectionTime = Calendar.getInstance().getTime();
						tfamc.setBackupAlerts(dbbackup);
						tfamc.setDatabase(dbUniqueName);
						tfamc.setOracleHome(dbHome);
						tfamc.setDbOwner(dbAcl);
						tfamc.setOracleSid(dbSid);
						tfamc.start();
						workers.add(tfamc);
						isIncidents=true;
					}
					
					dbBuilObjGroup.add("CDB_BACKUP_STATUS", cdbbackupstatus);
					dbBuilObjGroup.add("CDB_BACKUP_RUNNING", cdbbackuprunning);
					dbBuilObjGroup.add("CDB_BACKUP_MISSING", cdbbackupmissing);
					dbBuilObjGroup.add("ARC_BACKUP_STATUS", arcbackupstatus);
					dbBuilObjGroup.add("ARC_BACKUP_RUNNING", arcbackuprunning);
					dbBuilObjGroup.add("ARC_BACKUP_MISSING", arcbackupmissing);
					dbBuilObjGroup.add("CONNECTION", connect); // value can be 1,0,-1 for true, false, not determined
					
					dbBuilArrGroup.add(dbBuilObjGroup);

				}	
			}
			
			obBuilder.add("DATABASE", dbBuilArrGroup);
			
			// SERVICE Availability ------------------------------------------			
			JsonArrayBuilder servicesBuilArrGroup = factory.createArrayBuilder();

			boolean serBlackout = false;
			String serviceDatabase = "";

			// Service resources from all nodes (hostname empty), up to 1000; each service name is
			// reported once.
			String serviceDetails[][] = {{"data_type", "crs_resource"}, {"hostname", ""}, {"type", "ora.service.type"}, {"name", ""}, {"state", ""}, {"internal_state", ""}};

			List<HashMap<String, String>> serviceArray = TFADbUtlHelper.getIndexEntry(serviceDetails, true, 1000, m_imcache, new CaseInsensitiveWhitespaceAnalyzer(), true);
			
			HashMap<String, String > serviceList = new HashMap<String, String>();

			// servicenm is a method-level variable, so its value after this loop is the last
			// service name seen.
			for (HashMap<String, String> s : serviceArray) {
				servicenm = s.get("name");
				// The database is the first dotted part after "ora.", e.g. "ora.db1.app.svc" gives
				// "db1".
				serviceDatabase = TFADbUtlHelper.getFirstGroup("ora\\.(\\w+)\\..*", servicenm);
				
				if (!serviceList.containsKey(servicenm)){
					serviceList.put(servicenm, "inc");

					serBlackout = false;
					String serviceBlackoutReason = Blackout.getReasonByTarget("SERVICE", servicenm);
					if (serviceBlackoutReason.length() > 0) {
						serBlackout = true;
					}
					
					JsonObjectBuilder ser = factory.createObjectBuilder();
					ser.add("NAME", servicenm);
					ser.add("DATABASE", serviceDatabase);
					ser.add("BLACKOUT", serBlackout);
					ser.add("BLACKOUT_COMMENT", serviceBlackoutReason);

					JsonArrayBuilder serStatArrGroup = factory.createArrayBuilder();

					// For each TFA host, every record of this service on that host adds one
					// NODE/STATE pair, so a node can appear more than once or not at all.
					for (String hn : hostNames){
						JsonObjectBuilder serStat = factory.createObjectBuilder();
						
						String serviceDetailsForStat[][] = {{"data_type", "crs_resource"}, {"hostname", hn}, {"type", "ora.service.type"}, {"name", servicenm}, {"state", ""}, {"internal_state", ""}};

						// serviceDetailsForStat filters on this host and service name, unlike the
						// cluster-wide query above.
						List<HashMap<String, String>> serviceArrayForStat = TFADbUtlHelper.getIndexEntry(serviceDetailsForStat, true, 1000, m_imcache, new CaseInsensitiveWhitespaceAnalyzer(), true);

						for (HashMap<String, String> slist2 : serviceArrayForStat) {
							String serState = slist2.get("state");
					
							boolean serOnline = false;
							int serConnect=1;
							
							// Any state containing ONLINE, case-insensitive, is ONLINE; everything
							// else, including INTERMEDIATE, is OFFLINE, unlike the instance rule.
							matcher = Pattern.compile(Pattern.quote("ONLINE"), Pattern.CASE_INSENSITIVE).matcher(serState);

							if (matcher.find())  {
								serState = "ONLINE";
								serOnline = true;
							} else {
								serState = "OFFLINE";
							}
							
							// The key names database and node, e.g. "SERVICE:db1:node1.dom";
							// services of the same database on the same node share one key.
							String serviceKey = "SERVICE"+":"+serviceDatabase+":"+telemetryNodeName.get(hn);
							
							// Only offline, non-blacked-out entries for this node's long name
							// start a collection, and only when the stored status is missing or
							// was online.
							if(!serBlackout && serState.equalsIgnoreCase("OFFLINE") && telemetryNodeName.get(hn).equals(Global.myhostname)) {
								Output.printTrace("Possible Mini Collection Required for Service: " + serviceKey,3);

								if(!availabilityStatus.containsKey(serviceKey)  ||
										(availabilityStatus.containsKey(serviceKey) && availabilityStatus.get(serviceKey).booleanValue() != serOnline)
								) {
									LogFile.writeLog("Adding Mini Collection for Service: " + serviceKey);
									TFAMiniCollector tfamc = new TFAMiniCollector(null,hostTelemetryHome,"SERVICE", processedFiles);
									
									if (firstCollectionTime == null)
										firstCollectionTime = Calendar.getInstance().getTime();
									
									tfamc.setDatabase(serviceDatabase);
									tfamc.start();
									workers.add(tfamc);
									isIncidents=true;
								}
							}
							// Stored for every node's entry, so the last record processed for a
							// given key wins.
							availabilityStatus.put(serviceKey, serOnline);
							Output.printTrace("Availability Status for Service: " + serviceKey + " state: " + serOnline, 3);
							
							serStat.add("NODE", telemetryNodeName.get(hn));
							serStat.add("STATE", serState);
							serStatArrGroup.add(serStat);
						}
					}
					ser.add("STATUS", serStatArrGroup);
					servicesBuilArrGroup.add(ser);
				}
			}
			
			obBuilder.add("SERVICE", servicesBuilArrGroup);
			
			// OS_UTILIZATION -- CPU Status -- 
			
			JsonArrayBuilder diskDetailsBuilArrGroup = factory.createArrayBuilder();	   

			String serverDetailsForDiskFields[] = {"data_type", "server_disk"};
			String serverDetailsForDisk[][] ={serverDetailsForDiskFields, {"hostname", hostname}, {"timestamp",""}};
			
			// Newest server_disk record for this host (limit 1) supplies the sample timestamp.
			List<HashMap<String, String>> serverDetailsForDiskArray = TFADbUtlHelper.getIndexEntry(serverDetailsForDisk, true, 1);

			String diskHost;
			// When the short name finds nothing, the long name is tried and, if used, it filters
			// the detail query too; a null result keeps the short name without a retry.
			if(serverDetailsForDiskArray != null && serverDetailsForDiskArray.size() == 0) {
				diskHost = hostnamelong;
				serverDetailsForDisk[1][1] = diskHost;
				serverDetailsForDiskArray = TFADbUtlHelper.getIndexEntry(serverDetailsForDisk, true, 1);
			} else {
				diskHost = hostname;
			}
		
			if (serverDetailsForDiskArray != null && serverDetailsForDiskArray.size() != 0) {
				HashMap<String, String > serverDetailsForDiskSingleEntry = serverDetailsForDiskArray.get(0);
				timestamp = serverDetailsForDiskSingleEntry.get("timestamp");

				String serverDetailsFieldsDisk[] = {"data_type", "server_disk"};
				// All filesystem rows stored at exactly that timestamp (from and to equal), so
				// rows from the same sample are reported together.
				String serverDetailsDisk[][] ={serverDetailsFieldsDisk, {"hostname", diskHost}, {"from", (String)timestamp}, {"to", (String)timestamp}, {"filesystem", ""}, {"used_percent",""}, {"mountpoint",""}};

				List<HashMap<String, String>> serverDiskArray = TFADbUtlHelper.getIndexEntry(serverDetailsDisk, true, 1000);

				boolean startAdding = false;
				
				int diskTripCount = 0;
				
				// targetBlackout and reason are reused from earlier sections and reassigned for
				// each filesystem.
				for (HashMap<String, String> diskDetail : serverDiskArray) {
					targetBlackout = false;
					
					String filesystemname = diskDetail.get("filesystem");
					reason = Blackout.getReasonByTarget("OS", filesystemname);
					
					if (reason.length() > 0) {
						targetBlackout = true;
					}

					long utilPct = -1;
					
					try {
						// The percent sign is stripped, e.g. "87%" gives 87; null or non-numeric
						// values become -1 and never exceed the threshold.
						utilPct = Long.parseLong(diskDetail.get("used_percent").replace("%", ""));
					} catch (NumberFormatException exp) {
						utilPct = -1;
					}

					// Strictly greater than the threshold; each mountpoint over it is passed to
					// the OS collector through fileSystem.
					if (Long.compare(utilPct, Global.getDiskThreshold()) > 0) {
						startAdding = true;
						diskTripCount ++;
						
			    		fileSystem.add(diskDetail.get("mountpoint"));
					}

					JsonObjectBuilder diskDetailsBuilObjGroup = factory.createObjectBuilder();	   
					diskDetailsBuilObjGroup.add("Disk_Name", diskDetail.get("filesystem"));
					diskDetailsBuilObjGroup.add("MOUNT_POINT", diskDetail.get("mountpoint"));
					diskDetailsBuilObjGroup.add("USED_PERCENT", utilPct);
					
					diskDetailsBuilObjGroup.add("BLACKOUT", targetBlackout);
					diskDetailsBuilObjGroup.add("BLACKOUT_COMMENT", reason);

					diskDetailsBuilArrGroup.add(diskDetailsBuilObjGroup);
				}
				
				int hitCount = -1;
		
				// Disk uses the same consecutive-sample rule as checkCpuThreshold, with one
				// counter for all filesystems. targetBlackout here holds the value set for the last
				// filesystem in the loop.
				if (startAdding && !targetBlackout) {
					hitCount = Global.thresholdCounters.get("disk");
					hitCount++;
					// With a sample count of 2, two consecutive calls with any filesystem over the
					// threshold set "disk" true and reset the counter to 0.
					if (hitCount >= Global.getDiskSamples()) {
						metricStatus.get("disk").setMetricStatus("disk", true);
						hitCount = 0;
					}
					Global.thresholdCounters.put("disk", hitCount);
				}
				else {
					Global.thresholdCounters.put("disk", 0);
					metricStatus.get("disk").setMetricStatus("disk", false);
				}
	
		    	// isTriggering is true only on the first call after the disk flag turns on, so a
		    	// lasting disk problem adds "disk" to osAlerts once.
		    	if (metricStatus.get("disk").isTriggering()) {
		    		Output.printTrace("Adding disk to minicollection", 3);
		    		osAlerts.add("disk");
		    	}
				
				// Disk_Status is left out of the snapshot entirely when no disk sample is found.
				obBuilder.add("Disk_Status", diskDetailsBuilArrGroup);
			} 
			
			JsonObjectBuilder cpuOSBuil = factory.createObjectBuilder();	 
			
			// get CPU factors from SERVER_CPU
			
			String servrCPUDetailsForFields[] = {"data_type", "server_cpu"};	 
			String servrCPUDetails[][] ={servrCPUDetailsForFields, {"hostname", hostname}, {"pct_user",""}, {"pct_sys",""}, {"pct_wio",""}, {"pct_idle",""}, {"run_queue_size",""}, {"load_average",""}};
			
			long cpuUsed = -1L;
			long cpuSys = -1L;
			long cpuIOWait = -1L;
			long cpuIDLE =-1L;
			long cpuRunQueue = -1L;
			
			// Latest server_cpu record for this host; the CPU fields in OS_UTILIZATION are absent
			// when none exists.
			List<HashMap<String, String>> servrCPUArray = TFADbUtlHelper.getIndexEntry(servrCPUDetails, true, 1);

			double loadAvgOneMin = -1.0;
			double loadAvgFiveMin = -1.0;
			double loadAvgFifteenMin = -1.0;
			String loadAvg = null;
			
			String cpuHost;
			// Same short-then-long host name fallback as for disks; cpuHost is also the host used
			// for the memory query.
			if(servrCPUArray != null && servrCPUArray.size() == 0) {
				cpuHost = hostnamelong;
				servrCPUDetails[1][1] = cpuHost;
				servrCPUArray = TFADbUtlHelper.getIndexEntry(servrCPUDetails, true, 1);
			} else {
				cpuHost = hostname;
			}

			if (servrCPUArray != null && servrCPUArray.size()!= 0) {
				HashMap<String, String> servrCpuRec = servrCPUArray.get(0);
				
				loadAvg = servrCpuRec.get("load_average");
				
				Output.printTrace("LoadAvg Record From Lucene:" + loadAvg, 3);
				
				// Load averages must split into exactly three comma-separated parts, e.g. "1.20,
				// 0.95, 0.80"; otherwise all three stay -1. Double.parseDouble ignores surrounding
				// spaces, so the spaces after the commas do not matter.
				if (loadAvg != null && loadAvg.length() > 0) {
					loadAvg.replace(" ", "");
					Output.printTrace("LoadAvg Record From Lucene Spaces Removed:" + loadAvg, 3);
					
					String loadAvgArr[] = loadAvg.split(",");
					Output.printTrace("Split " + loadAvgArr.length + " Records from loadAvg:" + loadAvg, 3);
					if (loadAvgArr.length == 3) {
						try {
							loadAvgOneMin = Double.parseDouble(loadAvgArr[0]);
						} catch (NumberFormatException exp) {
							loadAvgOneMin = -1.0;
						}
						
						Output.printTrace("loadAvgOneMin: " + loadAvgOneMin, 3);
						
						try {
							loadAvgFiveMin = Double.parseDouble(loadAvgArr[1]);
						} catch (NumberFormatException exp) {
							loadAvgFiveMin = -1.0;
						}
						
						Output.printTrace("loadAvgFiveMin: " + loadAvgFiveMin, 3);
						
						try {
							loadAvgFifteenMin = Double.parseDouble(loadAvgArr[2]);
						} catch (NumberFormatException exp) {
							loadAvgFifteenMin = -1.0;
						}
						
						Output.printTrace("loadAvgFifteenMin: " + loadAvgFifteenMin, 3);
					}
				}
				
				
				// CPU percentages are parsed as whole numbers, so a value like "12.5" fails and is
				// reported as -1.
				cpuUsed = -1L;
		    	String cpuUsedStr =  servrCpuRec.get("pct_user");
		    	try {
		    		cpuUsed = Long.parseLong(cpuUsedStr);
		       	} catch (NumberFormatException exp) {
		    		cpuUsed = -1L;
		       	}
				
		       	cpuSys = -1L;
		    	String cpuSysStr =  servrCpuRec.get("pct_sys");
		    	try {
		    		cpuSys = Long.parseLong(cpuSysStr);
		       	} catch (NumberFormatException exp) {
		    		cpuSys = -1L;
		       	}
				
		       	cpuIOWait = -1L;
		    	String cpuIOStr =  servrCpuRec.get("pct_wio");
		    	try {
		    		cpuIOWait = Long.parseLong(cpuIOStr);
		       	} catch (NumberFormatException exp) {
		    		cpuIOWait = -1L;
		       	}
				
		       	cpuIDLE = -1L;
		    	String cpuIDLEStr =  servrCpuRec.get("pct_idle");
		    	try {
		    		cpuIDLE = Long.parseLong(cpuIDLEStr);
		       	} catch (NumberFormatException exp) {
		       		cpuIDLE = -1L;
		       	}
		    	
		    	// User, system and I/O wait alert above their thresholds and idle alerts below its
		    	// own; all four flags sit under the single "cpu" tracker. A -1 idle value counts
		    	// as below any positive threshold.
		    	checkCpuThreshold(cpuUsed, "cpuusr", osAlerts, "gt");
		    	checkCpuThreshold(cpuSys, "cpusys", osAlerts, "gt");
		    	checkCpuThreshold(cpuIOWait, "cpuio", osAlerts, "gt");
		    	checkCpuThreshold(cpuIDLE, "cpuidle", osAlerts, "lt");
		    
		    	Output.printTrace(metricStatus.get("cpu").toString(),3);
		    	
		    	// "cpu" joins osAlerts only on the call where any CPU flag first turns on.
		    	if (metricStatus.get("cpu").isTriggering()) {
		    		osAlerts.add("cpu");
		    		Output.printTrace("Adding cpu to miniCollection", 3);
		    	}
		    	
		    	cpuOSBuil.add("CPU_USR", cpuUsed);
		       	cpuOSBuil.add("CPU_SYS", cpuSys);
		       	cpuOSBuil.add("CPU_IOWAIT", cpuIOWait);
		       	cpuOSBuil.add("CPU_IDLE", cpuIDLE);
		       	
		       	
		       	cpuRunQueue = -1L;
		       	try {
		       		cpuRunQueue = Long.parseLong(servrCpuRec.get("run_queue_size"));
		       	} catch (NumberFormatException exp) {
		       		cpuRunQueue = -1L;
		       	}
			
		       	cpuOSBuil.add("RUN_QUEUE_SIZE", cpuRunQueue);
		       	cpuOSBuil.add("LOAD_AVG_1MIN", loadAvgOneMin);
		       	cpuOSBuil.add("LOAD_AVG_5MIN", loadAvgFiveMin);
		       	cpuOSBuil.add("LOAD_AVG_15MIN", loadAvgFifteenMin);
			}
			
			// get Memory factors from SERVER_MEMORY
			
			String servrMemoryDetailsForFields[] = {"data_type", "server_memory"};	 
			// Uses cpuHost, so it follows the CPU lookup's host choice rather than doing its own
			// fallback.
			String servrMemoryDetails[][] ={servrMemoryDetailsForFields, {"hostname", cpuHost}, {"total_memory",""}, {"free_memory",""}, {"swap_total",""}, {"swap_free",""}};
			
			double memTotal = -1.0;
			double memFree = -1.0;
			double swapTotal = -1.0;
			double swapFree = -1.0;
			
			String memTotalStr;
			String memFreeStr;
			String swapTotalStr;
			String swapFreeStr;
			
			double memUtilPct = -1.0;
			double swapUtilPct = -1.0;
			
			List<HashMap<String, String>> servrMemoryArray = TFADbUtlHelper.getIndexEntry(servrMemoryDetails, true, 1);

			if (servrMemoryArray != null && servrMemoryArray.size()!= 0) {
				HashMap<String, String> servrMemoryRec = servrMemoryArray.get(0);
				
				memTotal = -1.0;
				memTotalStr = servrMemoryRec.get("total_memory");
				// Values are stored with a " kB" suffix, e.g. "16384000 kB", which is removed
				// before parsing; a null value throws and ends the snapshot in the outer catch.
				memTotalStr = memTotalStr.replace(" kB" ,"");
		       	try {
		       		memTotal = Double.parseDouble(memTotalStr);
		       	} catch (NumberFormatException exp) {
		       		memTotal = -1.0;
		       	}		
		       	
		       	memFree = -1.0;
		       	
				memFreeStr =  servrMemoryRec.get("free_memory");
				memFreeStr = memFreeStr.replace(" kB" ,"");
		       	try {
		       		memFree = Double.parseDouble(memFreeStr);
		       	} catch (NumberFormatException exp) {
		       		memFree = -1.0;
		       	}		
		       	
		       	swapTotal = -1.0;
		       	
		       	swapTotalStr = servrMemoryRec.get("swap_total");
		    		       	
		       	swapTotalStr = swapTotalStr.replace(" kB","");
		       	
		       	try {
		       		swapTotal = Double.parseDouble(swapTotalStr);
		       	} catch (NumberFormatException exp) {
		       		swapTotal = -1.0;
		       	}		
		       			       	
		       	swapFree = -1.0;
		       	swapFreeStr = servrMemoryRec.get("swap_free");
		       	swapFreeStr = swapFreeStr.replace(" kB","");
		       	
		       	try {
		       		swapFree = Double.parseDouble(swapFreeStr);
		       	} catch (NumberFormatException exp) {
		       		swapFree = -1.0;
		       	}		
		       	
		       	// Percent used rounded to two decimals: total 16000 and free 4000 give 75.0. A
		       	// zero total gives NaN, which Math.round turns into 0, so the result is 0.0.
		       	memUtilPct = Math.round(((memTotal - memFree)/memTotal)*10000.0)/100.0;
		       	swapUtilPct = Math.round(((swapTotal - swapFree)/swapTotal)*10000.0)/100.0;
		       	
		       	// Utilisation percentages alert when above threshold; free memory, swap total and
		       	// swap free alert when below, so a system without swap meets the swap-total
		       	// condition on every call.
		       	checkMemThreshold(memUtilPct, "memutl", osAlerts, "gt");
		    	checkMemThreshold(memFree, "memfree", osAlerts, "lt");
		    	checkMemThreshold(swapTotal, "memswaptotal", osAlerts, "lt");
		    	checkMemThreshold(swapFree, "memswapfree", osAlerts, "lt");
		    	checkMemThreshold(swapUtilPct, "memswaputl", osAlerts, "gt");
		    		    	
		    	Output.printTrace(metricStatus.get("memory").toString(),3);
		    	
		    	if (metricStatus.get("memory").isTriggering()) {
		    		osAlerts.add("memory");
		    		Output.printTrace("Adding memory to miniCollection", 3);
		    	}
		    			    	
		       	cpuOSBuil.add("MEM_TOTAL_KB", memTotal);
		       	cpuOSBuil.add("MEM_FREE_KB", memFree);
		       	cpuOSBuil.add("MEM_USED_PERCENT", memUtilPct);
		       	cpuOSBuil.add("MEM_SWAP_TOTAL_KB", swapTotal);
		       	cpuOSBuil.add("MEM_SWAP_FREE_KB", swapFree);
		       	cpuOSBuil.add("MEM_SWAP_USED_PERCENT", swapUtilPct);
		    	
			}
			
			
			boolean osBlackout = false;
			// The OS-level blackout blocks the OS collection entirely, while disk entries above
			// carry their own per-filesystem blackout.
			String osBlackoutReason = Blackout.getReason("OS");
			if (osBlackoutReason.length() > 0) {
				osBlackout = true;
			}

			cpuOSBuil.add("BLACKOUT", osBlackout);
			cpuOSBuil.add("BLACKOUT_COMMENT", osBlackoutReason);
			
			obBuilder.add("OS_UTILIZATION", cpuOSBuil);
			
			// perform CPU/OS mini collection here

		    if (!osBlackout) {
				// One OS collection covers every CPU, memory and disk alert raised this call, with
				// the over-threshold mountpoints attached.
				if(osAlerts.size() > 0) {
					TFAMiniCollector tfamc = new TFAMiniCollector(null,hostTelemetryHome,"OS", processedFiles);
					
					if (firstCollectionTime == null)
						firstCollectionTime = Calendar.getInstance().getTime();
					
					tfamc.setOsAlerts(osAlerts);
					tfamc.setFileSystems(fileSystem);
					tfamc.start();
					workers.add(tfamc);
					isIncidents=true;
				}
				
		    } 
				
			// Clears leftovers so the dynamic collection receives only component events from this
			// section.
			incidents.clear();
			JsonArrayBuilder otherComponentBuilArrGroup = factory.createArrayBuilder();
			// Each listed component is queried across all hosts, and its entries accumulate into
			// one INCIDENTS array.
			ArrayList<String> componentList = new ArrayList<String>();
			componentList.add("dbaasapi");
			componentList.add("CHA");
			componentList.add("ATP");
			componentList.add("RHPFPE");
			
			for (String component : componentList) {

				Output.printTrace("Checking for Dynamic incidents for component: " + component, 3);
				// More fields than the mapped queries request, because dynamic entries report
				// target, value, tag and the database, instance and PDB details.
				String indexSearchDetails [][] = {
						{"data_type","event"},
						{"hostname",""},
						{"component", component},
						{"from",startTs},
						{"to",endTs},
						{"name",""},
						{"content",""},
						{"source",""},
						{"timestamp", ""},
						{"source_path",""},
						{"source_type",""},
						{"alertlevel",""},
						{"database",""},
						{"instance",""},
						{"pdbname",""},
						{"t2target",""},
						{"t2value",""},
						{"t2tag",""},
						{"collectionid",""}
				};

				// getIncidents returns the same builder it was given, so this assignment keeps the
				// accumulating array.
				otherComponentBuilArrGroup = getIncidents(indexSearchDetails, otherComponentBuilArrGroup, factory, "DYN");  //  Component Incidents 
			}

			// getIncidents never adds CHA or RHPFPE events to the list, so only the other
			// components can start this collection.
			if (incidents.size() > 0) {
				Output.printTrace("Dynamic Incidents requring Mini Collection Found: " + incidents.size(), 3);
				TFAMiniCollector tfamc = new TFAMiniCollector(incidents,hostTelemetryHome,"DYNAMIC", processedFiles);

				if (firstCollectionTime == null)
					firstCollectionTime = Calendar.getInstance().getTime();

				tfamc.start();
				workers.add(tfamc);
				addEventsToMetadata(incidents);
				incidents.clear();
				isIncidents=true;
			}
			else
			{
				Output.printTrace("No Dynamic Incidents requring Mini Collection Found", 3);
			}


			obBuilder.add("INCIDENTS", otherComponentBuilArrGroup);
			
			JsonArrayBuilder cstateBuilArrGroup = factory.createArrayBuilder();
			
			JsonObjectBuilder cstateBuilObjGroup = factory.createObjectBuilder();	 

			// Every cstate record, up to 1000, with no host or time filter; the transaction id
			// below decides which are new.
			List<HashMap<String,String>> cstateDetails1= TFADbUtlHelper.getIndexEntry(new String[][]{
					{"data_type","cstate"}
				}, true, 1000, m_imcache, new CaseInsensitiveWhitespaceAnalyzer(), true);
			
			// A zero lastCstateTxn means it has not been loaded in this process; it is restored
			// from this host's cstate_reported record, trying the short name and then the long
			// name.
			if (Global.lastCstateTxn == 0) {
				Output.printTrace("Retreiving date for last cstate sent to telemetry from Lucene", 3);
				String cstateReportedDetails[][] = {{"data_type","cstate_reported"},
						{"hostname",hostname},{"id",""}};
				 
				List<HashMap<String, String>> lastCstateArray = TFADbUtlHelper.getIndexEntry(cstateReportedDetails, true, 1);		
				
				if (lastCstateArray != null && lastCstateArray.size()==0) {
					Output.printTrace("Trying again with Long Hostname", 3);
					cstateReportedDetails[1][1] = hostnamelong;
					lastCstateArray = TFADbUtlHelper.getIndexEntry(cstateReportedDetails, true, 1);	
				}
	
				if (lastCstateArray != null && lastCstateArray.size() != 0) {
					Output.printTrace("Retreived Record for last Cstate Inxdexed", 3);
					HashMap<String, String> rec = lastCstateArray.get(0);
					String lastTxn = rec.get("id");
					if (lastTxn == null)
						lastTxn = "0";
					Output.printTrace("Last Cstate Inxdexed: " + lastTxn, 3);
					// The stored id only raises the in-memory value, never lowers it.
					if (Integer.valueOf(lastTxn) > Global.lastCstateTxn) {
						Output.printTrace("Reseting Global.lastCstateTxn to : " +Integer.valueOf(lastTxn), 3);
						Global.lastCstateTxn = Integer.valueOf(lastTxn);
					}
					else
					{
						Output.printTrace("Last Cstate record " + lastTxn + " less than Global " + Global.lastCstateTxn, 3);
					}
				}
			} else {
				Output.printTrace("lastCstateTxn from Global: " + Global.lastCstateTxn, 3);
			}
			
			if (cstateDetails1 != null) {
					
				// Records are handled in the order returned; each with an id above lastCstateTxn
				// is reported and raises it, so a record returned after a higher id is skipped as
				// already reported.
				cstateDetails1.forEach(cst ->
				{
					String cstateTxn = cst.get("id");
					String msg = cst.get("msg"); //string
					String object = cst.get("object"); //string
					// ts is in seconds and is multiplied by 1000 for Date; a missing or
					// non-numeric ts throws and ends the snapshot in the outer catch.
					long timestampL = Long.valueOf(cst.get("ts")); //long
					String status = cst.get("status");
					String err = cst.get("err");
					String outputfile = cst.get("outputfile");
					String errmsg = cst.get("errmsg");
					String patchnum = cst.get("patchnum");
					String patch_homes = cst.get("patch_homes");
					String action = cst.get("action");
					String operation = cst.get("operation");
					String logfile = cst.get("logfile");
					String module = cst.get("module");
					
					if (Integer.valueOf(cstateTxn) > Global.lastCstateTxn) {
						Output.printTrace("TXN: " + cstateTxn + " Added to telemtry", 3);
						
						cstateBuilObjGroup.add("TXN_ID", cstateTxn);
						cstateBuilObjGroup.add("MODULE", module);
						cstateBuilObjGroup.add("OBJECT", object);
						cstateBuilObjGroup.add("ACTION", action);
						cstateBuilObjGroup.add("OPERATION", operation);
						cstateBuilObjGroup.add("ERRMSG", errmsg);
						cstateBuilObjGroup.add("MESSAGE", msg);
						cstateBuilObjGroup.add("LOGFILE", logfile);
						cstateBuilObjGroup.add("STATUS", status);
						Date date = new Date(timestampL*1000L);
						cstateBuilObjGroup.add("TIME", customFormat.format(date));
		
						cstateBuilArrGroup.add(cstateBuilObjGroup);
						
						Global.lastCstateTxn = Integer.valueOf(cstateTxn);
						
					} else {
						Output.printTrace("TXN: " + cstateTxn + " Not Added to telemetry - Already reported", 3);
					}
				});
			}
		
			obBuilder.add("CSTATE", cstateBuilArrGroup);
			
			// record the last reported cstate id in the index
			HashMap<String, String> cstateRecentRecord = new HashMap<String, String>();
			// Persists the highest reported id so a restart does not resend earlier cstate
			// records.
			cstateRecentRecord.put("data_type", "cstate_reported");
			cstateRecentRecord.put("timestamp", dateStamp);
			cstateRecentRecord.put("hostname", Global.myhostname);
			cstateRecentRecord.put("id", String.valueOf(Global.lastCstateTxn));
			List<String> keyList = new ArrayList<String>();
			keyList.add("timestamp");
			keyList.add("id");
			
			try {
				// The copy without timestamp and id identifies this host's existing
				// cstate_reported record, which is deleted before the new one is indexed, keeping
				// one such record per host.
				HashMap<String, String> cloneMap = new HashMap<String, String>(cstateRecentRecord);
				keyList.forEach(k -> 
				{
					String value = cloneMap.remove(k);
				});

				if (TFADbUtlHelper.existsIndexEntry(cloneMap)) {
					List<HashMap<String, String>> res2 = TFADbUtlHelper.getIndexEntry(cloneMap, false, 1);
					TFADbUtlHelper.deleteDocument(res2.get(0));
				}
				// Indexing failures are traced only; the in-memory lastCstateTxn still holds the
				// value.
				if (TFADbUtlHelper.indexFields(cstateRecentRecord) == true)
				{
					Output.printTrace("Record indexed: " + cstateRecentRecord.toString(), 3);
				} else {
					Output.printTrace("Unable to index record : " + cstateRecentRecord.toString(), 3);
				}
			}
			catch (Exception e) 
			{
				Output.printTrace("Exception while indexing record" + cstateRecentRecord.toString() + " " + e.toString() , 1);
			}

			// The zip is built only when at least one collection was started. It receives the
			// worker threads, the accumulated metadata, and firstCollectionTime, the time of the first
			// collection in this run.
			if (isIncidents) {
				obBuilder.add("telemetrycollectionid", hostTelemetryCollectID);

				try {
					// An older zip of the same minute name from an earlier hour is removed before
					// the zip builder starts.
					Files.deleteIfExists(new File(targetZip).toPath());
					// The zip builder runs as its own thread and receives the collector threads,
					// so generateJson returns without waiting for collections or zipping.
					TFAZipMiniCollection mzip = new TFAZipMiniCollection(workers, hostTelemetryHome, targetZip, metadata, firstCollectionTime, hostTelemetryCollectID);
					mzip.start();
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
			else
			{
				// An empty collection id tells the snapshot reader that no collection was made.
				obBuilder.add("telemetrycollectionid", "");
				// File.delete removes a directory only when it is empty, so anything left inside
				// keeps the directory.
				hostTelemetryHomeF.delete(); // remove empty collection directory
			}
					
			// The snapshot is built after all sections, so a failure in any earlier section leaves
			// no JSON file from this call.
			JsonObject jsObj = obBuilder.build();
			
			try {
				// A failed delete is logged, and writing is still attempted.
				Files.deleteIfExists(new File(jsonFile).toPath());
			} catch(Exception exp) {
				LogFile.writeLog("TelemetryHandler Exception new file, delete if exists ... " + exp.getMessage());
				exp.printStackTrace(); 
			}
			
			// A failed write turns the returned path into "null" while any zip already started is
			// left running.
			if (JSONUtil.writeJson(jsObj, jsonFile) == false)
				jsonFile = "null";
			
		} catch (Exception exp) {
			// Any exception from the sections above lands here, so no JSON file is written and the
			// return text ends in null.
			LogFile.writeLog("TelemetryHandler Exception ... " + exp.getMessage());
			exp.printStackTrace();
			jsonFile = "null";
		}
		Output.printTrace("TelemetryHandler done (" + new Date() + ") for " + jsonFile,3);
		return ("JsonFile to generate " + jsonFile);
    }
    
	/**
	 * Fetches up to 1000 event records matching details, adds one JSON entry per event to
	 * incidentsArr and returns that same builder. Events whose content carries an incident-file
	 * pointer are not listed; they attach the file path to the previous listed event. DYN events
	 * take their type and severity from the record itself; others are mapped through
	 * Global.dbUtlIncidentTypeList. Events that are not blacked out and not from CHA or RHPFPE are
	 * also appended to the static incidents list.
	 */
	private static JsonArrayBuilder getIncidents(String details[][], JsonArrayBuilder incidentsArr, JsonBuilderFactory factory, String type) {

		String database ="";
		String instance="";
		String pdbname="";
		String incident="";
		String name = "";
		String component = "";
		String incidentfile = "";
		String components = "";
		String content = "";
		String error = "";
		String etype = "";
		String collectionID = "";
		String target = "";
		String value = "";
		String tag = "";
		String source_path="";
		String homename="";
		String sourcetype="";
		
		// previousRecord is the same map that was appended to incidents, so an incident file set
		// on it later is seen by whoever holds that list.
		HashMap<String, String >previousRecord = null;
		
		// A null result from getIndexEntry would throw in the loop and end the snapshot in
		// generateJson's catch.
		List<HashMap<String, String>> incidentsList = TFADbUtlHelper.getIndexEntry(details, true, 1000);
		
		for (HashMap<String, String> incidentsEntry : incidentsList) {
			Output.printTrace("Processing returned event Fields: " + incidentsEntry, 3);
			JsonObjectBuilder incidentsObj = factory.createObjectBuilder();
			incidentfile = "";
		
			// Names are uppercased before the type-map and blackout lookups, so keys in those
			// tables must use uppercase names.
			name = incidentsEntry.get("name").toUpperCase();
			component = incidentsEntry.get("component");
			content = incidentsEntry.get("content"); 
			String host = incidentsEntry.get("hostname"); 
			database = incidentsEntry.get("database");
			instance = incidentsEntry.get("instance"); 
			pdbname = incidentsEntry.get("pdbname"); 
			target = incidentsEntry.get("t2target");
			value = incidentsEntry.get("t2value");
			tag = incidentsEntry.get("t2tag");
			source_path = incidentsEntry.get("source_path");
			sourcetype = incidentsEntry.get("source_type");
			
			String alertlevel = incidentsEntry.get("alertlevel");
			String collectionid = incidentsEntry.get("collectionid");
			String timestamp = incidentsEntry.get("timestamp");

			// The pointer check is case-insensitive and needs no colon, while the extraction below
			// is case-sensitive and needs one.
			Pattern pattern2 = Pattern.compile(Pattern.quote("Incident details in"), Pattern.CASE_INSENSITIVE);
			Matcher matcher2 = pattern2.matcher(content);				
			if (matcher2.find()) {
				// the incident file is attached to the previous event of the same time, component and instance
				if (previousRecord != null) {
					// The pointer attaches only when timestamp, component and instance all match
					// the previous listed event.
					String prevTime = previousRecord.get("timestamp");
					if (prevTime.equals(timestamp)) {
						if(previousRecord.get("component").equals(component) && 
								(previousRecord.get("instance").equals(incidentsEntry.get("instance")))) {
							String incidentFile = "";
							// Example: "Incident details in: /tmp/inc_1.trc" stores
							// "/tmp/inc_1.trc" as incidentfile on the previous event.
							Pattern pattern = Pattern.compile("Incident details in: (.*)");
							Matcher matcher = pattern.matcher(content);
							if(matcher.find()){
								incidentFile = matcher.group(1);
								Output.printTrace("Adding incident file to previous event " + incidentFile, 3);
								previousRecord.put("incidentfile",incidentFile.trim());
							}
						}
					}
				}
			}
			else
			{
				// Events without a component are listed as "UNK", which also selects the fallback
				// type mapping.
				if (component == null || (component != null && component.length() == 0)) {
					component = "UNK";
				}

				// INSTANCE is included only for RDBMS events that have an instance value.
				if(component != null && component.equalsIgnoreCase("RDBMS") && incidentsEntry.get("instance") != null) {
					incidentsObj.add("INSTANCE", incidentsEntry.get("instance"));
				} 

				incidentsObj.add("INCIDENT", content);
				
				// COLLECTION_ID is only added when the record has one, so consumers must allow it
				// to be missing.
				if (null != collectionid)
					incidentsObj.add("COLLECTION_ID", collectionid);

				try {
					// A timestamp not in the 17-digit form is logged and the entry is kept without
					// INCIDENT_TIME; a null timestamp throws a NullPointerException instead, which
					// this catch does not handle.
					Date date = dateFormat.parse(timestamp);
					
					incidentsObj.add("INCIDENT_TIME", customFormat.format(date));
				}
				catch(ParseException exp) {
					LogFile.writeLog("TelemetryHandler Exception INCIDENT TIME ... " + exp.getMessage());
					exp.printStackTrace();
				}

				String componentTmp = null;
				String errorTmp = null;
				String typeTmp = null;
				Integer severityTmp = null;
							
				if (type.equals("DYN")) {
						Output.printTrace("Processing Dynamic Incident: ", 3);
						// For dynamic events the component and error are the record's own values
						// rather than mapped ones.
						componentTmp = component;
						errorTmp = content;
						
						if (null == tag)
							typeTmp = "ERRORS." + component.toUpperCase() + "." + name.replaceAll(":", ".").toUpperCase();
						else
							typeTmp = tag;
						
						// alertlevel must be an integer; null or other text throws and ends the
						// snapshot in generateJson's catch.
						severityTmp = Integer.valueOf(alertlevel); // only set for dynamic incidents
						
						if (null != target)
							incidentsObj.add("T2TARGET",  target);
						
						if (null != value)
							incidentsObj.add("T2VALUE",  value);
						
						// The TARGET object names the host, using Global.myhostname when the
						// record has none, plus any database, instance and PDB values present.
						JsonObjectBuilder incidentTargetObj = factory.createObjectBuilder();
						
						if (null == host)
							incidentTargetObj.add("hostname", Global.myhostname);
						else
							incidentTargetObj.add("hostname",  host);

						if (null != database)
							incidentTargetObj.add("dbname",  database);
						
						if (null != instance)
							incidentTargetObj.add("instance",  instance);
						
						if (null != pdbname)
							incidentTargetObj.add("pdbname",  pdbname);
						
						// Only RHPFPE events report their home path and home type inside TARGET.
						if (component.equalsIgnoreCase("RHPFPE")) {
							// rhp home and set type
							if (null != source_path)
								incidentTargetObj.add("homepath", source_path);
							if (null != sourcetype)
								incidentTargetObj.add("home_type", sourcetype);
						}
						
						incidentsObj.add("TARGET",  incidentTargetObj);
						Output.printTrace("Component: " + componentTmp + " Error: "+ errorTmp  + " Type: " + typeTmp+ " Severity: " + severityTmp, 3);
				}
				else { // mapped incidents
						Output.printTrace("Processing Mapped Incident: ", 3);
						// Lookup order is "component:NAME", then "component:component", then
						// "UNK:UNK"; e.g. CRS with an unmapped name falls to "CRS:CRS" and then to
						// "UNK:UNK".
						String key = component+":"+name;
						TFADbUtlIncidentTypeList incidentType = Global.dbUtlIncidentTypeList.get(key);
						
						if(incidentType == null) {
							key = component+":"+component;
							
							incidentType = Global.dbUtlIncidentTypeList.get(key);
							if (incidentType == null)
								incidentType = Global.dbUtlIncidentTypeList.get("UNK:UNK");
						}
						
						// A null type here throws, so the table must contain the "UNK:UNK" entry
						// for unmapped events.
						componentTmp = incidentType.getIncComponent();
						errorTmp = incidentType.getIncError();
						typeTmp=incidentType.getIncType();
						severityTmp = incidentType.getIncSeverity();
				}
				
				boolean blackout = false;
				
				// Event blackouts are looked up by the caller's type string and the uppercased
				// name, not by component.
				String reason = Blackout.getReasonByEvent(type, name);
				if (reason.length() > 0) {
					blackout = true;
				}

				incidentsObj.add("INCIDENT_TYPE", typeTmp);
				incidentsObj.add("SEVERITY", severityTmp.intValue());
				// ACTION is always the fixed text "<action_tag>".
				incidentsObj.add("ACTION", "<action_tag>");
				
				incidentsObj.add("BLACKOUT", blackout);
				incidentsObj.add("BLACKOUT_COMMENT", reason);
				
				// componentTmp is the mapped component for mapped events, so the CHA and RHPFPE
				// exclusion follows the mapping, not the raw record.
				if (!blackout && !(componentTmp.equalsIgnoreCase("CHA") || componentTmp.equalsIgnoreCase("RHPFPE")))
					incidents.add(incidentsEntry);
				
				// Only listed events become previousRecord, so a pointer event never becomes the
				// target of the next pointer.
				previousRecord = incidentsEntry;
				incidentsArr.add(incidentsObj);
			}
		}
		
		return incidentsArr;
	}
	
	/**
	 * Appends the given events to the per-call "events" list in metadata, creating it on first
	 * use; the elements are added by reference, not copied.
	 */
	private static void addEventsToMetadata(List<HashMap<String,String>> list) {
		List<HashMap<String,String>> eventList = null;
		if (metadata.containsKey("events")) {
			eventList = (List<HashMap<String,String>>)metadata.get("events");
			eventList.addAll(list);
		}
		else {
			eventList = new ArrayList<HashMap<String,String>>();
			eventList.addAll(list);
		}
		metadata.put("events", eventList);
	}
	
	/**
	 * Counts a hit when the backup value is known, differs from the configured threshold value,
	 * and differs from the value stored for this metric and database on the previous call; after
	 * the configured number of hits the metric name is added to dbbackup. Global.thresholdCounters
	 * is keyed by metric name alone, so all databases share one counter per metric.
	 */
	private static void checkDbBackupThreshold(String dbUnique, String name, int backupStatus, Set<String> dbbackup) {
		int samples = 0;
		int threshold = 0;
		
		if (null != name)
			Output.printTrace("Checking Backup Thresholds for :" + name + " status: " + backupStatus, 3);
		
		// An unknown metric name is traced and returns without touching counters or the stored
		// previous value.
		if (name.equals("cdbbackupstatus")) {
			samples = Global.getCdbBackupSamples();
			threshold = Global.getCdbBackupStatus();
		} else if (name.equals("cdbbackupmissing")) {
			samples = Global.getCdbBackupMissingSamples();
			threshold = Global.getCdbBackupMissing();
		} else if (name.equals("arcbackupstatus")) {
			samples = Global.getArcBackupSamples();
			threshold = Global.getArcBackupStatus();
		} else if (name.equals("arcbackupmissing")) {
			samples = Global.getArcBackupMissingSamples();
			threshold = Global.getArcBackupMissing();
		} else {
			Output.printTrace("Not a valid threshold check:'" + name + "'",1);
			return;
		}
		
		Output.printTrace("samples: " + samples, 3);
		Output.printTrace("threshold: " + threshold, 3);
		
		// Worked case: threshold 1, samples 1, value 0 on the first call gives a hit, so the name
		// is added; the next call with 0 matches the stored value, resets the counter and adds
		// nothing.
		if ((backupStatus != -1) && (backupStatus != threshold) &&
				(!backUpPrevStatus.containsKey(name+":"+dbUnique) || (backUpPrevStatus.get(name+":"+dbUnique).intValue() != backupStatus))
				) {
			// The counter must already exist in Global.thresholdCounters; unboxing a missing entry
			// throws.
			int hitCount = Global.thresholdCounters.get(name);
			hitCount++;
			
			Output.printTrace("Threshold hit for " + name + " : " + backupStatus + " Times: " +
					hitCount + " Samples: " + samples, 3);
			// Reaching the sample count adds the alert and restarts counting from 0.
			if (hitCount >= samples) {
				dbbackup.add(name);
				hitCount = 0;
			}
			Global.thresholdCounters.put(name, hitCount);
		}
		else
		{
			Global.thresholdCounters.put(name, 0);
		}
		// Stored on every call, including -1 values, so the next call's change test compares with
		// the latest value.
		backUpPrevStatus.put(name+":"+dbUnique, backupStatus);
		Output.printTrace("Backup Prev Status set to name: " + name + " dbunq: " + dbUnique + " status" + backupStatus, 3);
		
	}
	
	/**
	 * Counts consecutive calls on which a CPU metric meets its comparison; reaching the sample
	 * count sets that metric's flag in the "cpu" tracker and restarts the count. Any miss resets
	 * the count and clears the flag. Example: threshold 90, samples 3, readings 95, 96, 97 give
	 * counts 1, 2, then 3, which sets the flag and resets to 0.
	 */
	private static void checkCpuThreshold(long metricValue, String name, Set<String> osAlerts, String comparison) {
		int samples = 0;
		int threshold = 0;
		
		if (name.equals("cpuusr")) {
			threshold = Global.getCpuUsrThreshold();
			samples = Global.getCpuUsrSamples();
		} else if (name.equals("cpusys")) {
			threshold = Global.getCpuSysThreshold();
			samples = Global.getCpuSysSamples();
		} else if (name.equals("cpuio")) {
			threshold = Global.getCpuIoThreshold();
			samples = Global.getCpuIoSamples();
		} else if (name.equals("cpuidle")) {
			threshold = Global.getCpuIdleThreshold();
			samples = Global.getCpuIdleSamples();
		} else {
			Output.printTrace("Not a valid threshold check:'" + name + "'",1);
			return;
		}

		// The long overload of compareThreshold is chosen because metricValue is a long; a -1
		// reading never passes "gt" but always passes "lt" against a positive threshold.
		if (compareThreshold(metricValue,threshold,comparison)) {
			int hitCount = Global.thresholdCounters.get(name);
			hitCount++;
			
			Output.printTrace("Threshold hit for " + name + " : " + threshold + " MetricValue: " + metricValue + " Times: " +
					hitCount + " Samples: " + samples + " Compare: " + comparison, 3);
			// trigger alert, else reset count for sample
			if (hitCount >= samples) {
				// for cpu its a multiple check
				metricStatus.get("cpu").setMetricStatus(name, true);
				hitCount = 0;
			}
			// After a trigger the counter starts again at 0 while the flag stays true until a
			// reading misses.
			Global.thresholdCounters.put(name, hitCount);
		}
		else
		{
			// compare failed, reset count and trigger to false
			Global.thresholdCounters.put(name, 0);
			metricStatus.get("cpu").setMetricStatus(name, false);
		}
	}
	
	/**
	 * Same consecutive-sample rule as checkCpuThreshold, applied to memory metrics and recorded
	 * under metricStatus "memory". The osAlerts parameter is not touched here. Alerts are added by
	 * the caller through isTriggering.
	 */
	private static void checkMemThreshold(double metricValue, String name, Set<String> osAlerts, String comparison) {
		int samples = 0;
		int threshold = 0;
		
		if (name.equals("memutl")) {
			threshold = Global.getMemoryUtlThreshold();
			samples = Global.getMemoryUtlSamples();
		} else if (name.equals("memfree")) {
			threshold = Global.getMemFreeThreshold();
			samples = Global.getMemFreeSamples();
		} else if (name.equals("memswaptotal")) {
			threshold = Global.getMemSwapTtlThreshold();
			samples = Global.getMemSwapTtlSamples();
		} else if (name.equals("memswapfree")) {
			threshold = Global.getMemSwapFreeThreshold();
			samples = Global.getMemSwapFreeSamples();
		} else if (name.equals("memswaputl")) {
			threshold = Global.getMemSwapUtlThreshold();
			samples = Global.getMemSwapUtlSamples();
		} else {
			Output.printTrace("Not a valid threshold check:'" + name + "'",1);
			return;
		}

		// The double overload is used here; a -1 memory reading counts as a hit for every "lt"
		// check.
		if (compareThreshold(metricValue,threshold,comparison)) {
			int hitCount = Global.thresholdCounters.get(name);
			hitCount++;
			
			Output.printTrace("Threshold hit for " + name + " : " + threshold + " MetricValue: " + metricValue + " Times: " +
					hitCount + " Samples: " + samples + " Compare: " + comparison, 3);
			// Reaching the sample count sets this metric's flag in the "memory" tracker and resets
			// the counter.
			if (hitCount >= samples) {
				metricStatus.get("memory").setMetricStatus(name, true);
				hitCount = 0;
			}
			Global.thresholdCounters.put(name, hitCount);
		}
		else
		{
			// compare failed, reset count and trigger to false
			Global.thresholdCounters.put(name, 0);
			metricStatus.get("memory").setMetricStatus(name, false);
		}
	}
	
	/**
	 * Returns whether metricValue is less than, greater than or equal to the threshold, per "lt",
	 * "gt" or "eq" in any case; any other comparison string returns false, which the callers treat
	 * as a miss.
	 */
	private static boolean compareThreshold(double metricValue, int threshold, String comparison) {
		if (comparison.equalsIgnoreCase("lt")) {
			return (Double.compare(metricValue, threshold) < 0);
		}
		else if (comparison.equalsIgnoreCase("gt")) {
			return (Double.compare(metricValue, threshold) > 0);
		}
		else if (comparison.equalsIgnoreCase("eq")) {
			return (Double.compare(metricValue, threshold) == 0);
		}
		
		return false;
	}
	
	/**
	 * Long version of the comparison, picked for CPU values; the int threshold widens to long.
	 */
	private static boolean compareThreshold(long metricValue, int threshold, String comparison) {
		if (comparison.equalsIgnoreCase("lt")) {
			return (Long.compare(metricValue, threshold) < 0);
		}
		else if (comparison.equalsIgnoreCase("gt")) {
			return (Long.compare(metricValue, threshold) > 0);
		}
		else if (comparison.equalsIgnoreCase("eq")) {
			return (Long.compare(metricValue, threshold) == 0);
		}
		
		return false;
	}
	
	/**
	 * Rising-edge detector over a set of named boolean flags: isTriggering returns true once when
	 * any flag turns on, and again only after a call in which all flags were off.
	 */
	private static class MetricStatus {
		/**
		 * Whether a trigger has already been reported since the last call in which all flags were
		 * off.
		 */
		private Boolean status;
		/**
		 * Flags by metric name; each stays as last set until the same name is set again.
		 */
		private HashMap<String, Boolean> metrics;
		
		public MetricStatus() {
			metrics = new HashMap<String, Boolean>();
			status = false;
		}
		
		public void setMetricStatus(String name, Boolean value) {
			metrics.put(name, value);
		}
		
		/**
		 * ORs all flags. With none set, status is cleared and false returned. With some set, it
		 * returns true only if status was false, then sets status. Example sequence: on, on, off,
		 * on returns true, false, false, true.
		 */
		public boolean isTriggering() {
			boolean allMetrics = false;
			
			// With no flags recorded yet the OR stays false, so a new tracker never triggers.
			for (String key : metrics.keySet()) {
				allMetrics |= metrics.get(key);
			}
			
			if (!allMetrics) {
				status = false;
				Output.printTrace("Metric Status- setting status to false", 3);
			}
			else {
				// Suppresses the result when a trigger was already reported and no all-off call
				// has happened since.
				allMetrics = allMetrics & !status;
				if (allMetrics) {
					Output.printTrace("Metric Status- setting status to true", 3);
					status = true;
				}
			}
			
			return allMetrics;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Status: ").append(status);
			
			for (String key : metrics.keySet()) {
				sb.append("\n").append(key).append(": ").append(metrics.get(key));
			}
			
			return sb.toString();
		}
		
	}
	
}
