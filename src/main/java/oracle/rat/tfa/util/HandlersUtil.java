/*
 * Finds OS commands on disk and runs batches of command lines through ExecUtil, collecting each
 * command's output under the caller's key.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Local commands for the handlers.
 */
public class HandlersUtil {

	/**
	 * The path of an OS command found in the PATH or the system directories, or the bare name when
	 * it is found nowhere.
	 */
	public static String getCommandLocation(String cmdName) {
		String path = System.getenv("PATH") == null ? "" : System.getenv("PATH");
		// The PATH entries are tried first and then the four system directories, so a command
		// found in PATH wins. With PATH unset, only the system directories are searched.
		for (String dir : (path + File.pathSeparator + "/bin:/usr/bin:/sbin:/usr/sbin").split(File.pathSeparator)) {
			File cmd = new File(dir, cmdName);
			// An empty entry, such as one from a PATH that ends in the separator, is skipped and
			// not treated as the current directory.
			if (!dir.isEmpty() && cmd.isFile() && cmd.canExecute()) {
				return cmd.getAbsolutePath();
			}
		}
		return cmdName;
	}

	/**
	 * Runs each command line (30 seconds at most each) and gives its output, trimmed, under the same
	 * key; "" when a command fails.
	 */
	public static HashMap<String, String> execCmds(HashMap<String, String> cmds) {
		HashMap<String, String> results = new HashMap<String, String>();
		for (Map.Entry<String, String> cmd : cmds.entrySet()) {
			// The commands run one after another, in the iteration order of the HashMap, which is
			// not the order they were put in.
			results.put(cmd.getKey(), ExecUtil.execCommand(cmd.getValue(), 30, TimeUnit.SECONDS).trim());
		}
		return results;
	}
}
