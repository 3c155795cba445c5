/*
 * Routes messages to two sinks: print goes to stdout plus the daemon log, and printTrace goes to
 * the trace file after filtering against thresholds held in Global. Lower levels are more
 * important, so a message passes when its level is at or below the threshold.
 */
package oracle.rat.tfa.util;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * Console and trace output of the daemon. print goes to the console and the log file; printTrace
 * goes to the trace file when its level is within the configured trace level of its facility.
 */
public class Output {

	/**
	 * Prints a line on the console and in the daemon log.
	 */
	public static void print(String msg) {
		System.out.println(msg);
		LogFile.writeLog(msg);
	}

	/**
	 * Traces a line when level is at most the configured traceLevel.
	 */
	public static void printTrace(String msg, int level) {
		if (level <= Global.getTraceLevel()) {
			LogFile.write(Properties.traceFile, msg);
		}
	}

	/**
	 * Traces a line when level is at most the trace level of the facility (SCAN, INVENTORY,
	 * COLLECT, or any other name for the other trace level).
	 */
	public static void printTrace(String msg, String facility, int level) {
		int allowed;
		if ("SCAN".equalsIgnoreCase(facility)) {
			allowed = Global.getScantraceLevel();
		} else if ("INVENTORY".equalsIgnoreCase(facility)) {
			allowed = Global.getInventorytraceLevel();
		} else if ("COLLECT".equalsIgnoreCase(facility)) {
			allowed = Global.getCollectiontraceLevel();
		} else {
			// Any unrecognised facility, null included, uses the other-trace threshold. For
			// example, facility "DB" at level 2 passes only when getOthertraceLevel() is at least
			// 2.
			allowed = Global.getOthertraceLevel();
		}
		if (level <= allowed) {
			LogFile.write(Properties.traceFile, facility + ": " + msg);
		}
	}
}
