/*
 * Serves exactly one request line per accepted TLS connection, on a thread of its own. run splits
 * the line into host, action and command, dispatch picks the handler by action name, and each
 * handler writes its reply lines to the same autoflushing writer. An exception from a handler
 * becomes an "Error : " line and the reply still ends with DONE, so a client whose line was read
 * always gets its terminator. The socket is closed in every case.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.UploadCollection;
import oracle.tfa.lcm.LCMDriver;
import oracle.tfa.lcm.LCMException;

/**
 * Serves one connection of the command service: reads the line "<host>:<action>[:<command>]",
 * writes the reply lines of the action, ends with the line DONE and closes the socket.
 */
public class MessageHandler implements Runnable {

	/**
	 * The 'T' is a literal letter, so a time reads as year-month-day, then T, then hour:minute.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm";

	private final SSLSocket socket;

	public MessageHandler(SSLSocket socket) {
		this.socket = socket;
	}

	/**
	 * Serves the line, answering an error line for an unknown action or a failed one, then DONE.
	 */
	public void run() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Autoflush sends each println at once, so the client sees reply lines as they are
			// written.
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			String line = in.readLine();
			if (line != null) {
				// A limit of 3 keeps any further ':' inside the command; e.g. "h1:config:set a
				// b:c" gives action config and command "set a b:c".
				String[] parts = line.split(":", 3);
				String host = parts[0];
				String action = parts.length > 1 ? parts[1].trim() : "";
				String command = parts.length > 2 ? parts[2].trim() : "";
				Output.printTrace("Message from " + host + " : " + action + " " + command, 3);
				try {
					dispatch(action, command, out);
				} catch (Exception e) {
					// A failed action still goes on to DONE.
					out.println("Error : " + e);
				}
				out.println("DONE");
			}
		} catch (Exception e) {
			// Reached when reading from or writing to the socket fails; nothing more is sent.
			Output.printTrace("MessageHandler : " + e, 1);
		} finally {
			try {
				// Closing in finally also ends a connection whose client sent no line.
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	private void dispatch(String action, String command, PrintWriter out) throws Exception {
		// An empty command gives no args rather than one empty string, so the usage checks see a
		// length of 0.
		String[] args = command.isEmpty() ? new String[0] : command.split("\\s+");
		switch (action) {
		case "blackout":
			blackout(args, out);
			break;
		case "config":
			config(args, out);
			break;
		case "lcm":
			try {
				// lcm compares the whole command text, not the split args, so only the exact words
				// start and stop are matched; anything else goes to LCMDriver as it is.
				if (command.equals("start")) {
					LCMDriver.startLCM(Properties.tfaHome, "start", out);
				} else if (command.equals("stop")) {
					LCMDriver.stopLCM(out);
				} else {
					LCMDriver.processCmd(out, command);
				}
			} catch (LCMException e) {
				// An LCM failure is only traced; the client gets no error line, just DONE.
				Output.printTrace("lcm " + command + " : " + e.getMessage(), 2);
			}
			break;
		case "upload":
			// Exactly four args: collection id, file, url type and url; the upload runs on its own
			// thread and the reply is sent at once.
			if (args.length == 4) {
				new UploadCollection(args[0], args[1], args[2], args[3]).start();
				out.println("Upload started : " + args[1]);
			} else {
				out.println("Usage : upload <collection id> <file> <url type> <url>");
			}
			break;
		case "uploadstatus":
			// With one arg, that collection and its upload status; with none or several, all
			// collections.
			if (args.length == 1) {
				UploadCollection.printCollection(out, args[0]);
				out.println("Uploaded : " + UploadCollection.getCollectionUploadStatus(args[0]));
			} else {
				UploadCollection.printCollections(out);
			}
			break;
		case "purgeuploads":
			// Only digits pass, so a negative or fractional age gets the usage line.
			if (args.length == 1 && args[0].matches("\\d+")) {
				out.println("Removed : " + UploadCollection.purgeTFAUploads(Long.parseLong(args[0])));
			} else {
				out.println("Usage : purgeuploads <age in seconds>");
			}
			break;
		case "dduruntfahandler":
			// The raw command is passed, since runMember splits "<id>_sep_<command>" itself and
			// the command keeps its spaces.
			out.println(TFADbUtlScheduleManager.runMember(command));
			break;
		default:
			out.println("Unknown action : " + action);
		}
	}

	/**
	 * blackout add <type> <target> <events> <start> <end> <collect> <reason...>, where events is a
	 * comma list, start is "now" or yyyy-MM-ddTHH:mm, end is a time in the same form or a duration
	 * after start (<n>m, <n>h or <n>d) and collect is true or false; blackout delete <type>
	 * <target> <event>; blackout print.
	 */
	private void blackout(String[] args, PrintWriter out) {
		String op = args.length > 0 ? args[0] : "";
		// add needs at least 8 args so the reason has at least one word; a collect flag other than
		// true or false, in any case, falls through to usage.
		if (op.equals("add") && args.length >= 8 && args[6].matches("(?i)true|false")) {
			Date start = parseTime(args[4], new Date());
			// The end is parsed only once the start is valid, and a duration end counts from that
			// start; e.g. start now and end 2h gives the start plus 7,200,000 ms.
			Date end = start == null ? null : parseTime(args[5], start);
			if (end == null) {
				out.println("Wrong time : " + args[4] + " " + args[5] + " (start: now or " + DATE_FORMAT
						+ "; end: the same or <n>m, <n>h, <n>d)");
				return;
			}
			// The reason is every arg from index 7 on, joined back with single spaces.
			String reason = String.join(" ", Arrays.copyOfRange(args, 7, args.length));
			boolean added = Blackout.add(args[1], args[2], args[3], start, end, reason, Boolean.parseBoolean(args[6]));
			out.println(added ? "Blackout added" : "Blackout not added");
		} else if (op.equals("delete") && args.length == 4) {
			out.println(Blackout.delete(args[1], args[2], args[3]) ? "Blackout deleted" : "No such blackout");
		} else if (op.equals("print") && args.length == 1) {
			Blackout.print(out);
		} else {
			out.println("Usage : blackout add <type> <target> <events> <start> <end> <collect> <reason> | "
					+ "blackout delete <type> <target> <event> | blackout print");
		}
	}

	/**
	 * A time "now", yyyy-MM-ddTHH:mm, or a duration <n>m, <n>h or <n>d after from; null when the
	 * text is none of these.
	 */
	private static Date parseTime(String text, Date from) {
		// Checked first, so the word is never tried as a duration or a date.
		if (text.equals("now")) {
			return new Date();
		}
		if (text.matches("\\d+[mhd]")) {
			long n = Long.parseLong(text.substring(0, text.length() - 1));
			// Unit in milliseconds: m is 60,000, h is 3,600,000 and d, the remaining case, is
			// 86,400,000; e.g. 30m adds 1,800,000 ms to from.
			long unit = text.endsWith("m") ? 60000L : text.endsWith("h") ? 3600000L : 86400000L;
			return new Date(from.getTime() + n * unit);
		}
		try {
			// A new format on each call, since SimpleDateFormat is not thread-safe and each
			// connection is served on its own thread.
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
			// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
			// into the next year.
			format.setLenient(false);
			return format.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * config set <key> <value> [string|int|boolean]; config get <key>; config print [<key>|all].
	 */
	private void config(String[] args, PrintWriter out) {
		String op = args.length > 0 ? args[0] : "";
		// The type word is optional; when given it must be string, int or boolean in any case and
		// is passed on, otherwise null is passed.
		if (op.equals("set") && (args.length == 3 || (args.length == 4 && args[3].matches("(?i)string|int|boolean")))) {
			ConfigManager.set(args[1], args[2], args.length == 4 ? args[3] : null);
			// The reply reads the key back from ConfigManager after setting it.
			out.println("Config set : " + args[1] + "=" + ConfigManager.get(args[1]));
		} else if (op.equals("get") && args.length == 2) {
			out.println(ConfigManager.get(args[1]));
		} else if (op.equals("print") && args.length <= 2) {
			// print with no key prints all.
			ConfigManager.printConfig(out, args.length == 2 ? args[1] : "all");
		} else {
			out.println("Usage : config set <key> <value> [string|int|boolean] | config get <key> | config print [<key>|all]");
		}
	}
}
