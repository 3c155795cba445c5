/*
 * Static helpers used across the daemon: reading and updating properties files, timestamps for
 * logs and ids, listing running database instances by parsing process or service listings, and
 * uploading files to object storage by running curl through /bin/sh. A config update reloads
 * Global afterwards. Each upload reads its options from the home's config file on every call.
 */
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
			// Any read failure, including a missing file, is traced at level 3 and returns null,
			// the same result as a missing key.
			Output.printTrace("Could not read " + propsFile + ": " + e.getMessage(), 3);
			return null;
		}
		return props.getProperty(key);
	}

	/**
	 * Sets a key in the config file of the home, keeping its other keys, and reloads the settings.
	 */
	public static synchronized void updateConfigPropertiesFile(String key, String value) {
		// The whole read-modify-write runs under the class lock, so two updates in this JVM cannot
		// drop each other's keys. Properties.store rewrites the file, so its comments and key
		// order are not preserved.
		java.util.Properties props = new java.util.Properties();
		File file = new File(Properties.configPropertiesFile);
		try {
			// A missing file starts from an empty set, so the first update creates the file with
			// one key.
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
		// Runs even when writing failed, reloading whatever the file now holds.
		Global.load();
	}

	/**
	 * The current date and time, as the logs show it.
	 */
	public static String getDateTime() {
		// A new SimpleDateFormat is built per call because that class is not thread-safe.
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
		// On Unix, ps with args= prints each full command line, and the pattern is anchored at its
		// start: ora_pmon_orcl yields orcl, and asm_pmon_+ASM1 yields +ASM1. On Windows, each net
		// start line must match as a whole, surrounding spaces allowed.
		Pattern pmon = Pattern.compile(isWindows ? "^\\s*OracleService(\\S+)\\s*$" : "^(?:ora|asm)_pmon_(\\S+)");
		try {
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = in.readLine()) != null) {
					Matcher m = pmon.matcher(line);
					String name = m.find() ? (isWindows ? m.group(1).toLowerCase() : m.group(1)) : null;
					// Duplicates are dropped and first-seen order is kept.
					if (name != null && !instances.contains(name)) {
						instances.add(name);
					}
				}
			}
			// A failure of the command ends in a trace and a partial or empty list, never an
			// exception.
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
		// The id has one-second resolution, so two calls within the same second return the same
		// id.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/**
	 * Uploads a file to the object store (Global.ossUrl) under its own name with a curl PUT, as
	 * UploadCollection does. Returns the HTTP code, or curl's exit status when there is none.
	 */
	public static int upload_to_OSS(String file) {
		return upload_to_OSS(file, null);
	}

	/**
	 * As upload_to_OSS(file), with the object put in a folder named by the day of the date
	 * (yyyyMMdd), when a date is given.
	 */
	public static int upload_to_OSS(String file, Date date) {
		String name = new File(file).getName();
		// A slash is added only when ossUrl lacks one. For example, file /tmp/a.zip with a date
		// gives ossUrl/yyyyMMdd/a.zip, and without a date gives ossUrl/a.zip.
		String url = Global.ossUrl + (Global.ossUrl.endsWith("/") ? "" : "/")
				+ (date == null ? "" : new SimpleDateFormat("yyyyMMdd").format(date) + "/") + name;
		LogFile.writeLog("Started Uploading : " + name + " to " + url);
		// -k, which turns off curl's certificate checks, is added only when oss.secure.upload is
		// exactly "false". -w appends a final HTTP_CODE= line for the loop below to parse.
		String cmd = "NSS_SDB_USE_CACHE=\"yes\"; export NSS_SDB_USE_CACHE; /usr/bin/curl"
				+ ("false".equals(getpropertyValue("oss.secure.upload", Properties.configPropertiesFile)) ? " -k" : "")
				+ " -v -X PUT -T " + shellQuote(file) + " -i " + shellQuote(url)
				+ " -w '\\nHTTP_CODE=%{http_code}\\n'";
		String proxy = getpropertyValue("oss.proxy", Properties.configPropertiesFile);
		if (proxy != null && !proxy.isEmpty() && !proxy.equals("null")) {
			// The proxy value may carry .COLON. in place of colons, and replaceAll treats that
			// text as a regular expression. shellQuote wraps the result in single quotes for the
			// shell.
			cmd = "https_proxy=" + shellQuote(proxy.replaceAll(".COLON.", ":")) + ";export https_proxy; " + cmd;
		}
		Output.printTrace("Upload Command : " + cmd, 3);
		int status = -1;
		try {
			Process process = new ProcessBuilder("/bin/sh", "-c", cmd).redirectErrorStream(true).start();
			String httpCode = null;
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String ln;
				while ((ln = in.readLine()) != null) {
					Output.printTrace("Upload [" + name + "] : " + ln, 3);
					// substring(10) drops the 10-character "HTTP_CODE=" prefix, and the last such
					// line wins.
					if (ln.startsWith("HTTP_CODE="))
						httpCode = ln.substring(10).trim();
				}
			}
			// curl's exit status is the fallback result; a real HTTP code replaces it, while "000"
			// (no response) keeps the exit status. For example, a 200 response returns 200, a
			// refused connection returns curl's non-zero exit status, and an exception leaves -1.
			status = process.waitFor();
			if (httpCode != null && !httpCode.isEmpty() && !httpCode.equals("000"))
				status = Integer.parseInt(httpCode);
		} catch (Exception e) {
			Output.printTrace("Exception while uploading " + file + " : " + e.getMessage(), 1);
		}
		LogFile.writeLog("Upload Status [" + name + "] : " + status);
		return status;
	}

	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\''; for example,
		// it's becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Rows of {key, value} as a map; a repeated key keeps its last value.
	 */
	public static HashMap<String, String> toMap(String[][] kv) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String[] row : kv) {
			// Each row needs at least two elements, or ArrayIndexOutOfBoundsException is thrown; a
			// null row throws NullPointerException.
			map.put(row[0], row[1]);
		}
		return map;
	}
}
