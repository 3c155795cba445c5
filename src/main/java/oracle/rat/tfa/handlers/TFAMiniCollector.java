/*
 * Gathers a small set of diagnostic files for one alert type into a collection directory, running
 * as its own thread. run looks up the collection settings for the type and hands off to one
 * collector. Each collector finds its sources (incident records, trace directories from the
 * directory mappings, fixed log paths, or an external script) and passes files through
 * addFileToCollection. That method skips paths already in the shared processedFiles set, then
 * either copies the file or trims it by size. The setters for OS alerts, file systems, backup
 * alerts, database, SID, home and owner must be called before start for the collectors that read
 * them.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.type.MiniCollection;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.xml.MiniCollectionXMLReader;

public class TFAMiniCollector extends Thread{
	/**
	 * Copied from the constructor argument. Each map is read by the keys source_path, tracefile
	 * and incidentfile.
	 */
	private List<HashMap<String, String>> incidents = new ArrayList<HashMap<String, String>>();
	private String location;
	private MiniCollection collectionType;
	private String type;
	private Set<String> osAlerts;
	private Set<String>	fileSystems;
	private Set<String>	backupAlerts;
	/**
	 * The caller supplies this set and may share it between collectors. Absolute paths are added
	 * to it, so a file already collected under any type is not copied again.
	 */
	private Set<String> processedFiles;
	private String database;
	private String  oracleSid;
	private String	oracleHome;
	private String	dbOwner;
	
	/**
	 * A path matching any of these patterns is copied whole, whatever its size.
	 */
	private static List<String> noTrimPatterns = new ArrayList<String>();
	/**
	 * The separator is quoted so that a backslash separator is not read as a regex escape.
	 */
	private static String fileSep = Pattern.quote(File.separator);
	
	static {
		// Exempts everything under var/opt/oracle/log/<any name>/obkup from trimming; .*? lets any
		// database directory match.
		noTrimPatterns.add(fileSep+"var"+fileSep+"opt"+fileSep+"oracle"+fileSep+"log"+fileSep+".*?"+fileSep+"obkup");
	}
	/**
	 * A null incident list leaves the list empty. database starts as the empty string, so
	 * getTraceDirectory only matches mappings with an empty database unless setDatabase is called.
	 */
	public TFAMiniCollector(List<HashMap<String, String>> incidents, String location,
			String type, Set<String> processedFiles) {
		if(incidents!=null) this.incidents.addAll(incidents);
		this.location = location;
		this.type = type;
		this.database = "";
		this.processedFiles = processedFiles;
	}

	@Override
	public void run() {
		// Every collector reads getMaxLogSize, getTime and getLines from this object. A type
		// missing from the XML stops here, and a known type that is not in the chain below does
		// nothing.
		collectionType = MiniCollectionXMLReader.getInstance().getMiniCollections().get(type);
		if(collectionType ==null ){
			Output.printTrace("MiniCollector '"+type+"' does not exist!", 1);
			return;
		}
		if(type.equals("ERRORS")){
			collectErrors();
		}else if(type.equals("OS")){
			collectOS();
		}else if(type.equals("CRS") || type.equals("ASM") || type.equals("RDBMS")){
			collectAvailability();
		}else if(type.equals("DYNAMIC")){
			collectDynamicEvents();
		}else if(type.equals("DBBACKUP")){
			collectDbBackup();
		}else if(type.equals("SERVICE")){
			collectService();
		}
	}

	private void addFileToCollection(String fileName, String location) {
		addFileToCollection(new File(fileName),location);
	}

	private void addFileToCollection(File f, String location) {
		String filename = f.getAbsolutePath();
		Output.printTrace("Adding File: "+filename,3);
		if((f != null) && (f.exists() && !f.isDirectory())){
			// The path is marked as processed before copying, so a later failed copy still counts
			// the file as done.
			if (!processedFiles.add(filename)){
				Output.print("File: "+filename+" was already processed");
				return;
			}
			// Dividing by 1024 as longs first drops any partial kilobyte. For example, 5,767,168
			// bytes gives 5632 KB, which is 5.5 MB.
			double sizeMB = (f.length()/1024L) / 1024.0;
			Output.printTrace("SizeMB: "+sizeMB +" against "+collectionType.getMaxLogSize()+" MB" ,3);
			boolean trim = true;
			for( String pattern : noTrimPatterns ){
				try {
					Pattern p = Pattern.compile(pattern);
					Matcher patMatcher = p.matcher(f.getAbsolutePath());
					if( patMatcher.find() ) {
						trim = false;
						break;
					}
				}catch(PatternSyntaxException e ) 
				{
					e.printStackTrace();
				}
			}
			// Trims only when no exemption matched, the limit is positive, and the size is
			// strictly over it. With a limit of 5, a 5.5 MB file is trimmed and a 5.0 MB file is
			// copied. A limit of 0 or less turns trimming off.
			if( trim && collectionType.getMaxLogSize() > 0 && Double.compare(sizeMB, collectionType.getMaxLogSize())>0
				) {
				trimFile(f, location);
			}
			else {
				Output.printTrace("Copying file"+filename+" to "+ location,1);
				// The copy keeps the source file name inside the target directory.
				FileHelper.copy(filename, location + File.separator + f.getName(),"1");
			}
		}else{
			Output.print("File"+filename+"does not exist");
		}
	}

	/**
	 * Writes the last getLines() newline-terminated segments to location, replacing .trc with
	 * .trim in the name. Other names keep their name. Bytes are read one at a time from the end
	 * and cast to char. Each segment starts with the newline that precedes it, and the file's
	 * final newline counts as one segment. For "a\nb\nc\n" with 2 lines, this writes "\nc\n".
	 */
	private void trimFile(File f, String location) {
		Output.printTrace("Triming file :"+f.getAbsolutePath(),3);
		RandomAccessFile raf = null;
		PrintWriter pw = null;
		try {
			raf = new RandomAccessFile(f,"r");
			String filename = f.getName().replace(".trc", ".trim");
			pw = new PrintWriter(new FileWriter(location+File.separator+filename));
			Integer count = 0;
			Long p = 0L;
			long len= f.length();
			// Index of the last byte; the backward loop starts here.
			len = len-1;
			Long fp = len;
			char ch;
			StringBuilder strBuild = new StringBuilder();
			List<String> tail = new ArrayList<String>();
			raf.seek(len);
			// Read backwards from the end of the file one line at a time; the lines are written in
			// file order once read.
			for(p=fp; p >=0; p--){
				raf.seek(p);
				ch = (char) raf.read();
				strBuild.append(ch);
				if(ch=='\n'){
					String s = strBuild.reverse().toString();
					tail.add(0, s);
					count++;
					strBuild =new StringBuilder();
					// Stops after the requested count. When the loop stops here the builder is
					// empty, so the insert below adds nothing.
					if(count==collectionType.getLines()) break;
				}
			}
			// The text before the file's first newline is still here when the start was reached.
			tail.add(0, strBuild.reverse().toString());
			tail.forEach(pw::print);
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				if( raf != null )  raf.close();
				if( pw != null ) pw.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies only the files directly in dir that were modified within the last getTime() minutes.
	 * With a time of 30 at 10:00, the cutoff is 09:30. Files ending in .trm or starting with
	 * crsctl are skipped. Subdirectories are not entered.
	 */
	private void addFilesInDirectory(String dir, String location) {
		File f = new File(dir);
		if(f.exists() && f.isDirectory()){
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, -collectionType.getTime());
			final long lastModifiedTime = cal.getTime().getTime();
			File[] listOfFiles = f.listFiles((File file)-> 
				file.lastModified() >= lastModifiedTime && 
				!file.getName().endsWith(".trm") && 
				!file.getName().startsWith("crsctl")
			);
			for( File file : listOfFiles ){
				if(file.exists() && file.isFile()){
					addFileToCollection(file,location);
				}
			}
		}
	}

	/**
	 * Returns the first mapping whose path ends in "trace", contains diag/<type in lower case>
	 * (for example diag/rdbms for RDBMS), and whose database equals this.database.
	 */
	private Optional<DirectoryMappingType> getTraceDirectory(String typeStr) {
		Vector<DirectoryMappingType> directories = DirectoryMappings.getInstance().getDirectories();
		String dirType = "diag"+File.separator+typeStr.toLowerCase();
		return	directories.stream().filter(dir->{
			return dir.directoryPath.endsWith("trace") && dir.directoryPath.contains(dirType) && dir.database.equals(this.database);
		}).findFirst();
	}

	/**
	 * Returns at once when there are no backup alerts. Otherwise it runs up to two RMAN history
	 * reports as sysdba, using the SID, home and owner from the setters. It then adds the fixed
	 * DCS logs, the bkup_api log and the recent files from the obkup directory.
	 */
	private void collectDbBackup() {
		LogFile.writeLog("Processing Mini Collection for DbBackup DB:"+this.database);
		if( backupAlerts == null || backupAlerts.size() <= 0 ) return;
		String rootLoc = File.separator+"opt"+File.separator+"oracle"+File.separator+"dcs"+File.separator+"log"+File.separator;
		String bkupApi = File.separator+"var"+File.separator+"opt"+File.separator+"oracle"+File.separator+"bkup_api"+File.separator+"log"+File.separator+"bkup_api.log";
		String obkupDir = File.separator+"var"+File.separator+"opt"+File.separator+"oracle"+File.separator+"log"+File.separator+database+File.separator+"obkup";
		(new File(this.location + File.separator+type)).mkdir();
		String content ="";
		if( backupAlerts.contains("arcbackupmissing") ) {
			String fileName = this.location + File.separator+ type + File.separator+ database+"_ARC_BACKUP_HISTORY";
			// Archivelog backup sessions from the last 2 days. The text holds the two-character
			// sequences backslash-n and backslash-dollar rather than real newlines, and runSql
			// receives it as written.
			String sql = "set linesize 145;\\n" + 
					"rem\\n" + 
					"break on session_recid skip 1\\n" + 
					"col session_recid heading 'SESSION|RECID';\\n" + 
					"col days_since format 99.99 heading 'DAYS|SINCE';\\n" + 
					"col elapsed format 9,999 heading 'TIME|TAKEN';\\n" + 
					"col operation format a38;\\n" + 
					"rem\\n" + 
					"select a.session_recid,\\n" + 
					"LPAD(' ', 2 *row_LEVEL - 1)||operation operation,\\n" + 
					"object_type,\\n" + 
					" sysdate-start_time days_since,\\n" + 
					"to_char(start_time,'yyyy-mm-dd hh24:mi:ss') start_time,\\n" + 
					"to_char(end_time,'yyyy-mm-dd hh24:mi:ss') end_time,\\n" + 
					"(end_time - start_time)*60*60*24 elapsed,\\n" + 
					"status\\n" + 
					"from v\\$rman_status a,(select distinct session_recid \\n" + 
					"from v\\$rman_status \\n" + 
					"where operation = 'BACKUP'\\n" + 
					" and object_type = 'ARCHIVELOG' ) b \\n" + 
					"where a.session_recid = b.session_recid\\n" + 
					"and a.start_time > sysdate-2\\n" + 
					"order by a.session_recid,a.stamp;\\n";
			try {
				// This report is written even when the query returns empty text. A write failure
				// is only traced, and any other failure prints a stack trace and leaves no file.
				content = TFADbUtlHelper.runSql(getOracleHome(), getOracleSid(), sql, "sysdba", getDbOwner());
				Files.write(Paths.get(fileName), content.getBytes());
			} catch (IOException e) {
				Output.printTrace("Unable to create file "+fileName , 1);
			}catch(Exception e1) {
				e1.printStackTrace();
			}
		}
		if( backupAlerts.contains("cdbbackupmissing") ) {
			String fileName = this.location + File.separator+ type + File.separator+ database+"_CDB_BACKUP_HISTORY";
			// Same report for the object types starting with DB over the last 3 days.
			String sql = "set linesize 145;\\n" + 
					"rem\\n" + 
					"break on session_recid skip 1\\n" + 
					"col session_recid heading 'SESSION|RECID';\\n" + 
					"col days_since format 99.99 heading 'DAYS|SINCE';\\n" + 
					"col elapsed format 9,999 heading 'TIME|TAKEN';\\n" + 
					"col operation format a38;\\n" + 
					"rem\\n" + 
					"select a.session_recid,\\n" + 
					"LPAD(' ', 2 *row_LEVEL - 1)||operation operation,\\n" + 
					"object_type,\\n" + 
					" sysdate-start_time days_since,\\n" + 
					"to_char(start_time,'yyyy-mm-dd hh24:mi:ss') start_time,\\n" + 
					"to_char(end_time,'yyyy-mm-dd hh24:mi:ss') end_time,\\n" + 
					"(end_time - start_time)*60*60*24 elapsed,\\n" + 
					"status\\n" + 
					"from v\\$rman_status a,(select distinct session_recid \\n" + 
					"from v\\$rman_status \\n" + 
					"where operation = 'BACKUP'\\n" + 
					" and object_type like 'DB%' ) b \\n" + 
					"where a.session_recid = b.session_recid\\n" + 
					"and a.start_time > sysdate-3\\n" + 
					"order by a.session_recid,a.stamp;\\n";
			try {
				content = TFADbUtlHelper.runSql(getOracleHome(), getOracleSid(), sql, "sysdba", getDbOwner());
				// Unlike the archivelog report, an empty result writes no file here.
				if( !content.equals("") ) Files.write(Paths.get(fileName), content.getBytes());
			} catch (IOException e) {
				Output.printTrace("Unable to create file "+fileName , 1);
			}catch(Exception e1) {
				e1.printStackTrace();
			}
		}
		addFileToCollection(rootLoc+"dcs-agent.log", this.location + File.separator+type);
		addFileToCollection(rootLoc+"dcs-admin.log", this.location + File.separator+type);
		addFileToCollection(rootLoc+"dcsagent-stderr.log", this.location + File.separator+type);
		addFileToCollection(rootLoc+"dcsagent-stdout.log", this.location + File.separator+type);
		addFileToCollection(bkupApi, this.location + File.separator+type);
		// Paths in the obkup directory match noTrimPatterns, so these files are copied in full.
		addFilesInDirectory(obkupDir, this.location + File.separator+type);
	}
	
	/**
	 * For each incident, adds up to three paths that exist. fileSet removes repeats within this
	 * call, and processedFiles removes repeats across collectors. The type directory is created
	 * only when there are incidents.
	 */
	private void collectErrors() {
		LogFile.writeLog("Processing Mini Collection for Errors DB:"+this.database);
		Set<String> fileSet = new HashSet<String>();
		if( incidents.size() > 0 ) {
			(new File(this.location + File.separator+type)).mkdir();
			incidents.forEach( inc-> {
				if(inc.get("source_path") != null && new File(inc.get("source_path")).exists() && fileSet.add(inc.get("source_path")) )   addFileToCollection(inc.get("source_path"), this.location + File.separator+type);
				if(inc.get("tracefile") != null && new File(inc.get("tracefile")).exists() && fileSet.add(inc.get("tracefile")) )  addFileToCollection(inc.get("tracefile"), this.location + File.separator+type);
				if(inc.get("incidentfile") != null && new File(inc.get("incidentfile")).exists() && fileSet.add(inc.get("incidentfile")) )  addFileToCollection(inc.get("incidentfile"), this.location + File.separator+type);
			});
		}
	}
	/**
	 * Builds one Perl command line and runs it with a 30 second limit. osAlerts must be set before
	 * run, and fileSystems as well when "disk" is present. Alerts other than disk, memory and cpu
	 * are ignored. Output goes to location itself, not to a type subdirectory.
	 */
	private void collectOS() {
		StringBuilder cmdBuilder = new StringBuilder();
		cmdBuilder.append(Properties.perlexe + " " +Properties.tfaHome+File.separator+"bin"+File.separator+"scripts"+File.separator+"osminicollect.pl");
		osAlerts.forEach(alert->{
			if( alert.equals("disk") ) {
				cmdBuilder.append(" -disks ");
				if( fileSystems.size()>0  ) {
					fileSystems.forEach( fs->{
						cmdBuilder.append(fs).append(",");
					});
					// Removes the trailing comma. For disk with {/u01,/tmp}, this gives " -disks
					// /u01,/tmp", in the set's iteration order.
					cmdBuilder.deleteCharAt(cmdBuilder.length()-1);
				}
			}else if( alert.equals("memory") ) {
				cmdBuilder.append(" -memory");
			}else if( alert.equals("cpu") ) {
				cmdBuilder.append(" -cpu");
			}
		});
		cmdBuilder.append(" -collectiondir ").append(this.location);
		cmdBuilder.append(" -hostname ").append(Global.myhostname);
		cmdBuilder.append(" -minutes ").append(this.collectionType.getTime());
		cmdBuilder.append(" -lines ").append(this.collectionType.getLines());
		Output.printTrace("Executing command " + cmdBuilder.toString(), 3);
		ExecUtil.execCommand(cmdBuilder.toString(), 30, TimeUnit.SECONDS);
	}
	
	/**
	 * Same as collectErrors, but source_path may hold several comma-separated paths. Each path is
	 * checked for existence on its own.
	 */
	private void collectDynamicEvents() {
		LogFile.writeLog("Processing Mini Collection for DYNAMIC Incident");
		Set<String> fileSet = new HashSet<String>();
		if( incidents.size() > 0 ) {
			(new File(this.location + File.separator+type)).mkdir();			
			incidents.forEach( inc-> {
				if(inc.get("source_path")!=null){
					Arrays.asList(inc.get("source_path").split(",")).forEach((filePath)->{
						if(new File(filePath).exists() && fileSet.add(filePath)) addFileToCollection(filePath, this.location + File.separator+type);
					});
				}				
			});
		}
	}
	
	/**
	 * Copies the alert log for CRS, ASM or RDBMS from the matching trace directory, then the
	 * recently modified files there. processedFiles keeps the alert log from being copied twice
	 * when it is also recent.
	 */
	private void collectAvailability() {
		LogFile.writeLog("Processing Mini Collection for Availability: "+this.type);
		Optional<DirectoryMappingType> dir =getTraceDirectory(this.type);
		if(dir.isPresent()) {
			Output.printTrace("Mini Collection for Dir: " + dir.get().directoryPath,3);		
			File dirFile = new File(dir.get().directoryPath);
			if(dirFile.exists() && dirFile.isDirectory()){
				(new File(this.location + File.separator+type)).mkdir();
				String alertLog = dirFile.getAbsolutePath()+File.separator+"alert";
				if(this.type.equals("CRS")){
					// CRS uses alert.log. ASM and RDBMS use alert_<instance>.log, for example
					// alert_orcl1.log.
					alertLog += ".log";
				}else if(type.equals("ASM") || type.equals("RDBMS")) {
					alertLog += "_"+dir.get().instance+".log";
				}
				addFileToCollection(alertLog, this.location + File.separator+type);
				addFilesInDirectory(dirFile.getAbsolutePath(), this.location + File.separator+type);
			}
		}else {
			Output.printTrace("No Trace dir for Mini Collector Availability: " + this.type,3);
		}
	}
	
	/**
	 * Uses the RDBMS trace directory and collects only its alert_<instance>.log. Unlike
	 * collectAvailability, it logs nothing when no directory is found.
	 */
	private void collectService() {
		Optional<DirectoryMappingType> dir =getTraceDirectory("RDBMS");
		if(dir.isPresent()) {
			Output.printTrace("Mini Collection for Dir: " + dir.get().directoryPath,3);		
			File dirFile = new File(dir.get().directoryPath);
			if(dirFile.exists() && dirFile.isDirectory()){
				(new File(this.location + File.separator+type)).mkdir();
				String alertLog = dirFile.getAbsolutePath()+File.separator+"alert";
				alertLog += "_"+dir.get().instance+".log";
				addFileToCollection(alertLog, this.location + File.separator+type);
			}
		}
		
	}

	public Set<String> getOsAlerts() {
		return osAlerts;
	}

	public void setOsAlerts(Set<String> osAlerts) {
		this.osAlerts = osAlerts;
	}

	public Set<String> getFileSystems() {
		return fileSystems;
	}

	public void setFileSystems(Set<String> fileSystems) {
		this.fileSystems = fileSystems;
	}

	public String getDatabase() {
		return database;
	}

	/**
	 * Selects the trace directory mapping and names the obkup directory and the backup report
	 * files, so set it before start.
	 */
	public void setDatabase(String database) {
		this.database = database;
	}

	public Set<String> getBackupAlerts() {
		return backupAlerts;
	}

	public void setBackupAlerts(Set<String> backupAlerts) {
		this.backupAlerts = backupAlerts;
	}

	/**
	 * The SID, home and owner are used only by the backup history queries in collectDbBackup.
	 */
	public String getOracleSid() {
		return oracleSid;
	}

	public void setOracleSid(String oracleSid) {
		this.oracleSid = oracleSid;
	}
	
	public String getDbOwner() {
		return dbOwner;
	}

	public void setDbOwner(String dbOwner) {
		this.dbOwner = dbOwner;
	}

	public String getOracleHome() {
		return oracleHome;
	}

	public void setOracleHome(String oracleHome) {
		this.oracleHome = oracleHome;
	}

}
