/*
 * Appends one timestamped line per call to a file, serving both the daemon log and, through
 * Output, the trace file. Nothing is written until Properties.setHome has set the paths.
 */
package oracle.rat.tfa.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The daemon log: each line is appended with its time to the log file of the home.
 */
public class LogFile {

	/**
	 * Appends a line to the daemon log.
	 */
	public static void writeLog(String msg) {
		write(Properties.logFile, msg);
	}

	/**
	 * Appends a timed line to a file; without a home (no file set) nothing is written.
	 */
	static synchronized void write(String file, String msg) {
		if (file == null) {
			return;
		}
		// The class-wide lock keeps lines from concurrent threads whole, and each call reopens the
		// file in append mode.
		try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
			out.println(Utilities.getDateTime() + " " + msg);
		} catch (IOException e) {
			System.err.println("Could not write to " + file + ": " + e.getMessage());
		}
	}
}
