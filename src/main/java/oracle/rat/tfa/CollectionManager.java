/*
 * Builds the scope of a diagnostic collection from a stored action, and runs such an action as an
 * external `tfactl diagcollect` process. getCollection reads the action's event metadata and its
 * -to argument into a Collection. runDiagCollection moves the action from RUNNING to COMPLETE or
 * FAILED, storing it at each change so other readers of the Action store see its progress. TFAMain
 * calls runDiagCollection from its loop over waiting actions.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * The diagnostic collections that "startdiagcollection" actions ask for: their run through the
 * home's tfactl, and what each covers.
 */
public class CollectionManager {

	/**
	 * The collection of the "startdiagcollection" action of that id: the components of its events
	 * (each event's component and extra components, lower case) and the end of its window (its -to
	 * argument). Null when there is no such action.
	 */
	public static Collection getCollection(String collectionId) {
		Action action = Action.getAction(collectionId);
		if (action == null) {
			return null;
		}
		// A set, so a component named by several events, or by one event in both fields, is kept
		// once; lower-casing makes "CRS" and "crs" the same entry.
		Set<String> components = new HashSet<String>();
		if (action.getMetadata() != null) {
			for (Map<String, Object> event : action.getMetadata()) {
				if (event.get("component") != null) {
					components.add(event.get("component").toString().toLowerCase());
				}
				// The instanceof test skips the field when it is absent or not a list, so a single
				// string there is ignored rather than cast.
				if (event.get("extraFilesToCollect") instanceof List) {
					for (Object component : (List<?>) event.get("extraFilesToCollect")) {
						components.add(component.toString().toLowerCase());
					}
				}
			}
		}
		Date endTime = null;
		// The -to value is two tokens without spaces, a date then a time; the first match in the
		// args is used.
		Matcher m = Pattern.compile("-to (\\S+ \\S+)").matcher(action.getArgs());
		if (m.find()) {
			try {
				// A text that does not fit MMM/dd/yyyy HH:mm:ss leaves endTime null, so the
				// Collection has no end instead of the call failing; MMM takes the month names of
				// the default locale.
				endTime = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss").parse(m.group(1));
			} catch (ParseException e) {
				Output.printTrace("No end time in the collection " + collectionId + ": " + e.getMessage(), 1);
			}
		}
		return new Collection(components, endTime);
	}

	/**
	 * Runs a "startdiagcollection" action as `<home>/bin/tfactl diagcollect <args>`, the args split
	 * at white space, without the trace id that ends them after a ':'. The action is RUNNING while
	 * the command runs, then COMPLETE when it exits with 0, else FAILED.
	 */
	public static void runDiagCollection(Action action) {
		// Stored before the command starts, so the status reads RUNNING for the whole of a
		// possibly long run.
		action.setStatus("RUNNING");
		action.store();
		String args = action.getArgs().trim();
		// A ':' counts as the trace-id separator only when it lies after the last space, that is
		// inside the last token; e.g. "x y:t1" traces t1 and runs with "x y", and with no space at
		// all (-1) any ':' counts.
		int colon = args.lastIndexOf(':');
		if (colon > args.lastIndexOf(' ')) {
			Output.printTrace("Trace id of the collection " + action.getId() + ": " + args.substring(colon + 1), 3);
			args = args.substring(0, colon).trim();
		}
		List<String> command = new ArrayList<String>();
		// Windows needs the .bat wrapper; elsewhere the script is run directly.
		command.add(Properties.tfaHome + File.separator + "bin" + File.separator
				+ (Properties.isWindows() ? "tfactl.bat" : "tfactl"));
		command.add("diagcollect");
		// An empty string would split into one empty argument, so args are added only when there
		// are some.
		if (!args.isEmpty()) {
			command.addAll(Arrays.asList(args.split("\\s+")));
		}
		String status = "FAILED";
		try {
			// Standard error is merged into standard output, so reading one stream drains both and
			// the child cannot stall on a full error pipe.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			// The output is read to its end first, which returns once the process closes its
			// output; waitFor then gives the exit code.
			Output.printTrace("diagcollect output: " + IOUtils.toString(process.getInputStream(), Charset.defaultCharset()), 3);
			if (process.waitFor() == 0) {
				status = "COMPLETE";
			}
		} catch (IOException e) {
			// On either failure the status stays FAILED.
			Output.print("Could not run diagcollect: " + e.getMessage());
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the caller's loop still sees the interrupt.
			Thread.currentThread().interrupt();
		}
		// The log line records the final status and the full command, whatever the outcome.
		LogFile.writeLog("Collection " + action.getId() + " " + status + ": " + String.join(" ", command));
		action.setStatus(status);
		action.store();
	}
}
