/*
 * Runs as a one-shot thread that waits for critical events to build up in the Global queue, then
 * splits them into two kinds of diagnostic collection. run sleeps, pulls in more queued events
 * based on time gaps, and hands the list to processEvents. processEvents skips blacked-out events
 * and puts auto-SRDC events into per-database buckets in Global.srdcBucket. It groups all other
 * events into solitary or composite entries. processSRDCS then launches tfactl diagcollect -srdc
 * commands through fireSrdcCollection, and fireTrimZips stores one startdiagcollection Action per
 * entry. The isNotify and isClusterwide fields are never reset, so once set they stay set for
 * every later collection fired by this thread.
 */
package oracle.rat.tfa;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.autosrdcs.SrdcCollection;
import oracle.rat.tfa.autosrdcs.SrdcEvent;
import oracle.rat.tfa.autosrdcs.SrdcMergeManager;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.singletons.AutoSRDCMappings;
import oracle.rat.tfa.type.AutoSRDCType;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Notification;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.xml.SrdcXMLReader;

public class TrimZipHandler extends Thread {

	/**
	 * <p>
	 * This class is an accessory to the trimzip. The job of this thread
	 * (TrimZipHandler) is to wait for critical events, figure out if we would
	 * need to run any auto diag collection or auto SRDC collection, and if
	 * there is any composite event - and if it is possible to create a trimzip
	 * composite comprised of multiple critical events.
	 * 
	 */

	private long zip_min_wait_time = 300; // Zip minimum wait time in seconds

	/**
	 * Poll interval in seconds between pulls from the queue. run raises it to 300 in big-gap mode,
	 * and processEvents also uses it as the gap limit when merging events in its second interval
	 * window.
	 */
	private long zip_event_check_time = 30; // Zip event poll time in seconds

	/**
	 * Upper bound in seconds (600 = 10 minutes). run stops pulling events once the queue head is
	 * further than this from the first collected event, and processEvents' second window refuses
	 * to merge an event that is further than this from lastEventTime.
	 */
	private long zip_max_wait_time = 600; // Zip maximum event gap time in
											// seconds
	
	private boolean isNotify = false;
	
	/**
	 * Once any fired event is clusterwide, every later trim-zip entry in this thread is built with
	 * -node all -copy and goes through the running-collection overlap check.
	 */
	private boolean isClusterwide = false;

	/**
	 * Trace facility tag passed to every Output.printTrace call that takes one.
	 */
	private String tracefac = "COLLECT";

	/**
	 * Waits, gathers events, processes them, then clears the handler reference in Global so that a
	 * new handler can be started. An interrupt during any sleep skips processing and leaves that
	 * reference in place.
	 */
	@Override
	public void run() {
		try {
			// The configured minimum wait replaces the 300 s default before the first sleep. For
			// example, 300 s is logged as 5 minutes and sleeps 300,000 ms.
			zip_min_wait_time = Global.getMinTimeForAutoDiagCollection();
			LogFile.writeLog("Sleeping for " + ((zip_min_wait_time) / 60) + " minutes to collect events");
			Thread.sleep(zip_min_wait_time * 1000);

			/*
			 * We have a global queue named critical events Let us figure out if
			 * there are any events I need to process
			 */
			List<EventMapEntity> criticalEvents;
			// This list is the working set that processEvents later walks in order. Further events
			// are taken from the Global.criticalEvents queue with poll and appended to it.
			criticalEvents = Global.getCriticalEvents();
			Output.printTrace("Getting all critical events now : " + criticalEvents.size(), tracefac,
					3);

			// Chooses between the two gathering strategies below.
			boolean isBigGap = false;

			int index = 0;
			// The element at index 0 stays the anchor for the diff computations in the normal-gap
			// branch.
			EventMapEntity currentEvent = criticalEvents.get(index);
			Output.printTrace("First event at : " + criticalEvents.get(index).getTimestamp(), tracefac,
					3);
			// An anchor event 30 minutes (1,800,000 ms) or more in the past switches on big-gap
			// mode. In that mode the poll interval becomes 5 minutes instead of 30 seconds.
			if ((Calendar.getInstance().getTimeInMillis() - currentEvent.getTimestamp().getTime()) >= (30 * 60 * 1000)) /* >=30 minutes */
			{
				/*
				 * sleep for 5 mins
				 */
				zip_event_check_time = 5 * 60;
				isBigGap = true;
			}

			Output.printTrace("Sleeping for " + zip_event_check_time + " seconds to check for more events", tracefac,
					3);
			// Gives further events time to arrive before the queue is inspected.
			Thread.sleep(zip_event_check_time * 1000);

			if (Global.criticalEvents.size() > 0) {
				boolean todo = true;

				// In big-gap mode, events are pulled one at a time, with a 5-minute sleep after
				// each, for as long as the last event added is at least 30 minutes old. The loop
				// stops when the queue empties or a newer event has been appended.
				if (isBigGap) {
					/*
					 * Keep taking queued events as long as the last collected
					 * event is at least 30 minutes old.
					 */
					while (todo) {
						EventMapEntity event = criticalEvents.get(criticalEvents.size() - 1);
						Date eventTime = event.getTimestamp();
						if ((Calendar.getInstance().getTimeInMillis() - eventTime.getTime()) >= (30 * 60 * 1000)) // >=
						// 30
						// minutes
						{
							if (Global.criticalEvents.size() > 0) {
								EventMapEntity newEvent = Global.criticalEvents.poll();
								Output.printTrace("Adding this critical event : " + newEvent.getTimestamp(), tracefac,
										3);

								criticalEvents.add(newEvent);
								Output.printTrace("Sleeping for " + zip_event_check_time
										+ " seconds to check for more events", tracefac, 3);
								Thread.sleep(zip_event_check_time * 1000);
							} else {
								todo = false;
							}
						} else {
							todo = false;
						}
					}
				} else {
					// Normal mode measures the distance from the first collected event to the
					// queue head. The loop below runs only while that distance is within
					// zip_max_wait_time * 1000 ms, which is 600,000 ms by default.
					long diff = ((Global.criticalEvents.peek()).getTimestamp().getTime()
							- criticalEvents.get(index).getTimestamp().getTime());
					Output.printTrace("initial diff in minutes : " + (diff / 60000), tracefac, 3);
					while (todo && diff <= (zip_max_wait_time * 1000))
					// We have a maximum of 10 minutes gap between events.
					{
						Output.printTrace("diff in minutes: " + (diff / 60000), tracefac, 3);
						EventMapEntity event = criticalEvents.get(criticalEvents.size() - 1);
						Date eventTime = event.getTimestamp();

						if (Global.criticalEvents.size() > 0) {
							long endTime = (Global.criticalEvents.peek()).getTimestamp().getTime();
							// An event is pulled only if it follows the most recently added event
							// by 30 seconds or less. For example, with the last event at 10:00:00,
							// a head at 10:00:20 gives a gap of 20 and is taken, while a head at
							// 10:00:45 gives 45 and ends the loop.
							long gap = endTime - eventTime.getTime();
							gap = gap / 1000; // Convert to seconds
							if (gap <= 30) // 30 seconds gap between events.
							{
								EventMapEntity newEvent = Global.criticalEvents.poll();
								Output.printTrace("Adding this critical event : " + newEvent.getTimestamp(),
										3);

								criticalEvents.add(newEvent);
								Output.printTrace("Sleeping for " + zip_event_check_time
										+ " seconds to check for more events", tracefac, 3);
								Thread.sleep(zip_event_check_time * 1000);
							} else {
								todo = false;
							}
						} else {
							todo = false;
						}
						if (Global.criticalEvents.size() > 0) {
							diff = ((Global.criticalEvents.peek()).getTimestamp().getTime()
									- criticalEvents.get(index).getTimestamp().getTime());
						}
					}
				}
			}

			/*
			 * Start processing all events.
			 */
			Output.printTrace("Out of while loop, now we can process events", tracefac, 3);
			// Every event gathered above is processed, including the anchor.
			processEvents(criticalEvents);
			LogFile.writeLog("Done processing events");
			Global.setTrimzipHandlerThread(null);

		} catch (InterruptedException ex) {
			ex.printStackTrace();

		}

	}

	/**
	 * Walks the events in list order and routes each one. Blacked-out events are stored and
	 * skipped. Events whose name is a key in the auto-SRDC mappings go into per-database buckets.
	 * All others build processedEvents, whose elements are either a single EventMapEntity or a
	 * List of them (a composite), merged according to a two-window state machine driven by
	 * timestamps.
	 */
	private void processEvents(List<EventMapEntity> eventsList) {

		// State for the merge windows: 1 is the minimum-wait window and 2 is the extension window
		// that follows it.
		int currentInterval = 1;
		// Timestamp used as the reference for gap checks. SRDC events also update it, so they move
		// the reference for the trim-zip events that come after them.
		Date lastEventTime = null;
		// Created lazily for the first non-SRDC event. If it stays null, fireTrimZips is not
		// called.
		LinkedList processedEvents = null;
		HashMap autoSrdcs = AutoSRDCMappings.getInstance().getAutoSrdcs();

		// A fresh bucket map on each pass, so no SRDC events carry over from an earlier handler
		// run.
		Global.srdcBucket = new HashMap<String, Set<SrdcEvent>>();
		// Blackout size is refreshed before the loop because the check below reads Blackout.size
		// first.
		Blackout.setSize();
		for (int i = 0; i < eventsList.size(); i++) {

			LogFile.writeLog("Processing event " + eventsList.get(i).getStr() + " at .... "
					+ eventsList.get(i).getTimestamp());
			EventMapEntity currentEvent = eventsList.get(i);
			if (currentEvent != null) {
				// A blacked-out event is stamped with a process time and status false and stored,
				// so it counts as handled without any collection.
				if (Blackout.size > 0 && Blackout.isValidBlackout(currentEvent)) {
					LogFile.writeLog("Not Processing event as Blackout is set : " + currentEvent.getStr());
					currentEvent.setProcessTime(new Date(System.currentTimeMillis()));
					currentEvent.setProcessStatus(false);
					currentEvent.store();
					continue;
				}

				Date currentEventTime = currentEvent.getTimestamp();

				/*
				 * Trimzip handler also handles autosrdcs.
				 */
				if (autoSrdcs.containsKey(currentEvent.getEventName())) {

					/*
					 * This needs to be added to the bucket of collections.
					 * Let's figure out the database part.
					 */
					FileEntityDA fedao = new FileEntityDA();
					// The event's file name is the key for the file entity whose database names
					// the bucket.
					FileEntity fileEntity = fedao.pIdx.get(currentEvent.getFileName());
					String currentDB = fileEntity.getDatabase();

					// When the file has no database, the instance name decides between +ASM, +APX
					// and +IOS. If none of these matches, the original value is kept and used as
					// the bucket key as it is.
					if (currentDB == null || currentDB.equals("")) {
						if (fileEntity.getInstance().contains("+ASM")) {
							currentDB = "+ASM";
						} else if (fileEntity.getInstance().contains("+APX")) {
							currentDB = "+APX";
						} else if (fileEntity.getInstance().contains("+IOS")) {
							currentDB = "+IOS";
						}
					}

					Output.printTrace("Trying to add " + currentEvent.getEventName() + " with db " + currentDB,
							tracefac, 3);
					// Each database has a set of SrdcEvent. A failed add means the set already
					// holds an equal SrdcEvent, so only metadata is merged in.
					if (Global.srdcBucket.containsKey(currentDB)) {
						Set<SrdcEvent> thisBucket = Global.srdcBucket.get(currentDB);
						if (thisBucket.add(new SrdcEvent(currentEvent)) == true) {
							Output.printTrace("Event " + currentEvent.getEventName() + " db " + currentDB
									+ ". Successfully added to the set", tracefac, 3);
							Global.srdcBucket.put(currentDB, thisBucket);
						} else {
							Output.printTrace("Event " + currentEvent.getEventName() + " db " + currentDB
									+ ". Failed to be added as another exists ", tracefac, 3);
							// The first existing entry with the same event name receives this
							// event's metadata. The duplicate itself is stored as processed here,
							// because processSRDCS only sees the set entries.
							Iterator<SrdcEvent> metaIter = thisBucket.iterator();
							while (metaIter.hasNext()) {
								SrdcEvent event = metaIter.next();
								if (event.getEvent().getEventName().equals(currentEvent.getEventName())) {
									event.addMetadata(currentEvent);
									break;
								}
							}
							currentEvent.setProcessTime(new Date(System.currentTimeMillis()));
							currentEvent.setProcessStatus(false);
							currentEvent.store();
						}
					} else {
						// First SRDC event for this database starts a new bucket.
						Set<SrdcEvent> thisBucket = new HashSet<SrdcEvent>();
						Output.printTrace("Creating first Event " + currentEvent.getEventName() + " db " + currentDB
								+ " Successfully added to the set", tracefac, 3);
						thisBucket.add(new SrdcEvent(currentEvent));
						Global.srdcBucket.put(currentDB, thisBucket);
					}

					lastEventTime = currentEvent.getTimestamp();

				} else {

					// The first non-SRDC event opens the list as a solitary entry and sets the
					// reference time. Nothing else is checked for it.
					if (processedEvents == null) {
						/* The linked list is not initialized */
						Output.printTrace("Adding the first event to processedEvents : " + currentEvent.getTimestamp(),
								tracefac, 1);
						processedEvents = new LinkedList();
						processedEvents.add(currentEvent);
						lastEventTime = currentEvent.getTimestamp();
						continue;
					}

					// A local copy of the reference time, because window 1 may shift it forward by
					// the minimum wait before window 2 uses it.
					Date timeAdded = lastEventTime;

					if (currentInterval == 1) // Within the minimum wait time
					// window.
					{
						// Window 1: the gap in seconds from the reference time decides whether to
						// merge. For example, a reference of 10:00:00 and an event at 10:04:00
						// give a gap of 240, which is within 300, so the event is merged.
						long gap = (currentEventTime.getTime() - timeAdded.getTime()) / 1000;
						if (gap <= zip_min_wait_time) {
							/* no action on the list yet */
							/* Lets just create a composite object */
							LogFile.writeLog("Creating a composite event at " + currentEventTime);
							List mergedEvents;
							/*
							 * Compositive events (List) is implemented as a
							 * list of list objects. We add a single event in
							 * this format: <<<Event1>>>
							 * <<<Event1><Event2>> <<<Event1><Event2><Event3>>
							 * so on. If the last element in this list is a
							 * composite itself, we will need to get the last
							 * object from the list, and extend it by adding
							 * more events.
							 */
							mergedEvents = new ArrayList();
							// The last entry is replaced by a list holding its events plus the
							// current one, so a solitary entry grows into a composite and a
							// composite is extended.
							Object lastElement = processedEvents.removeLast();
							if (lastElement != null) {
								if (lastElement instanceof List) {
									mergedEvents.addAll((List) lastElement);
								} else {
									mergedEvents.add(lastElement);
								}
							}
							mergedEvents.add(currentEvent);
							// Set the lastEventTime
							lastEventTime = currentEvent.getTimestamp();
							processedEvents.add(mergedEvents);
						} else {
							/* Move to the second interval window */
							currentInterval = 2;
							Calendar c = Calendar.getInstance();

							c.setTime(timeAdded);
							c.add(Calendar.MINUTE, (int) zip_min_wait_time / 60);
							timeAdded = c.getTime();
							Output.printTrace("Added " + (int) (zip_min_wait_time / 60)
									+ " min to timestamp of last event in processedEvents : " + timeAdded, tracefac,
									1);
						}
					}
					// Window 2 merges only if the event is within zip_event_check_time of the
					// (possibly shifted) reference and within zip_max_wait_time of lastEventTime.
					// For example, a reference of 10:00 and an event at 10:06 shift the reference
					// to 10:05, giving a gap of 60 s. That is not under 30, so the event becomes
					// its own entry.
					if (currentInterval == 2) {
						long gap = (currentEventTime.getTime() - timeAdded.getTime()) / 1000;
						long totalGap = (currentEventTime.getTime() - lastEventTime.getTime()) / 1000;
						if ((gap < zip_event_check_time) && (totalGap <= zip_max_wait_time)) {
							Output.printTrace("Creating a composite event at : " + currentEventTime, tracefac,
									1);
							// lastEventTime is left unchanged by a window-2 merge, so further
							// events keep being measured against the event that closed window 1.
							// On later iterations the reference is used without the shift.
							List mergedEvents;
							mergedEvents = new ArrayList();
							Object lastElement = processedEvents.removeLast();
							if (lastElement != null) {
								if (lastElement instanceof List) {
									mergedEvents.addAll((List) lastElement);
								} else {
									mergedEvents.add(lastElement);
								}
							}
							mergedEvents.add(currentEvent);
							processedEvents.add(mergedEvents);
						} else {
							/* Back to the first interval window */
							currentInterval = 1;
							// A new solitary entry resets the reference and reopens window 1.
							processedEvents.add(currentEvent);
							lastEventTime = currentEvent.getTimestamp();
						}
					}
				}
			}
		}
		// SRDC collections are attempted only when Global.allowZips is true and at least one
		// bucket was filled.
		if ((Global.allowZips) && (Global.srdcBucket.size() > 0)) {
			processSRDCS();
		}

		if ((null != processedEvents) && (Global.allowZips == true)) {
			fireTrimZips(processedEvents);
		} else {
			Output.printTrace("No auto diag collection as processedEvents is null", tracefac, 3);
		}

		// The critical-events ID is cleared only after both processSRDCS and fireTrimZips have
		// read it for their -logid arguments.
		Global.setCriticalEventsID("");
	}

	/**
	 * For each database bucket, builds one tfactl diagcollect -srdc argument string and hands it
	 * to fireSrdcCollection. A bucket with several events gets merged SRDC XML written to
	 * srdc_autosrdc.xml and run as autosrdc. A single event runs its own SRDC type by name.
	 */
	private void processSRDCS() {

		HashMap<String, AutoSRDCType> autoSrdcs = AutoSRDCMappings.getInstance().getAutoSrdcs();
		String command = "";
		String database = "";

		// Produces the underscore-separated timestamp that is embedded in tag names.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd'T'HH_mm_ss");

		Host host = new Host();
		String hostname = host.getHostname();
		hostname = hostname.trim();
		Output.printTrace("Process SRDC function", tracefac, 1);
		for (Iterator<String> bucketItr = Global.srdcBucket.keySet().iterator(); bucketItr.hasNext();) {
			String key = bucketItr.next();
			Set<SrdcEvent> eventSet = Global.srdcBucket.get(key);
			Date eventTime = null;
			String eventUsed = "";
			// Several distinct SRDC events for one database are combined into a single composite
			// collection.
			if (eventSet.size() > 1) {
				Set<String> paramList = new HashSet<String>();
				List<SrdcCollection> collectionList = new ArrayList<SrdcCollection>();
				for (Iterator<SrdcEvent> iter = eventSet.iterator(); iter.hasNext();) {
					SrdcEvent currentEvent = iter.next();
					Output.printTrace(currentEvent.getEvent().getEventName(), 1);

					FileEntityDA fedao = new FileEntityDA();
					FileEntity fileEntity = fedao.pIdx.get(currentEvent.getEvent().getFileName());
					// The first event the HashSet iterator yields supplies the event time and file
					// name for the whole composite, and HashSet iteration order is not insertion
					// order.
					if (eventTime == null) {
						eventTime = currentEvent.getEvent().getTimestamp();
						eventUsed = fileEntity.getFileName();
					}

					AutoSRDCType type = autoSrdcs.get(currentEvent.getEvent().getEventName());
					// Metadata is collected into the shared list that fireSrdcCollection turns
					// into notification text and then clears.
					Global.autoSrdcMetadata.addAll(currentEvent.getMetadata());
					// The union of parameter names decides which flags the composite command gets.
					paramList.addAll(type.getParameters());
					SrdcXMLReader srdcXMLReaderInstance = SrdcXMLReader.getInstance();
					SrdcCollection srdcCollection = srdcXMLReaderInstance
							.processXML(Properties.resourcesDir + File.separator + type.getFileName());

					// A type whose XML yields no collection is left out of the merge but is still
					// stored as processed below.
					if (srdcCollection != null) {
						collectionList.add(srdcCollection);
					} else {
						Output.printTrace("Trying to get collection for " + type.getFileName() + " Failed! ",
								tracefac, 3);
					}

					if ((isNotify == false) && (currentEvent.getEvent().isNotify())) {
						isNotify = true;
					}

					currentEvent.getEvent().setProcessTime(new Date(System.currentTimeMillis()));
					currentEvent.getEvent().setProcessStatus(false);
					currentEvent.getEvent().store();
				}

				// A null merge result means no command is run for this bucket, although its events
				// are already stored as processed.
				SrdcCollection mergedCollection = SrdcMergeManager.merge(collectionList);
				if (mergedCollection != null) {

					String filepath = Properties.resourcesDir + File.separator + "srdc_autosrdc.xml";
					boolean isWritten = false;
					try {

						// isWritten becomes true only after the write completes, so a failed write
						// skips the command and leaves the file in place.
						try (BufferedWriter writer = new BufferedWriter(new FileWriter(filepath));) {
							writer.write(mergedCollection.toString());
							isWritten = true;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (isWritten) {
						command = "-srdc autosrdc ";

						// A "database" parameter adds the bucket key, and "event_time" adds the
						// first event's time in the form month abbreviation/day/year
						// hour:minute:second. The order of the flags follows HashSet iteration.
						for (String param : paramList) {
							if (param.equals("database")) {
								command = command + "-database " + key + " ";
							} else if (param.equalsIgnoreCase("event_time")) {
								SimpleDateFormat eventTimeFormat = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss");
								command = command + "-event_time \"" + eventTimeFormat.format(eventTime) + "\"";
							}

						}

						// The composite tag combines the event time with the trimmed host name.
						// The same tag is passed on so that notifications can point to the
						// collection directory.
						String tagName = "auto_srdcComposite" + sdf.format(eventTime) + "_node_" + hostname;
						command = command + " -tag " + tagName;

						if (Global.getCriticalEventsID().length() > 0) {
							command = command + " -logid " + Global.getCriticalEventsID();
						}
						Output.printTrace("Args :" + command, tracefac, 3);

						fireSrdcCollection(command, eventUsed, hostname, tagName);

						// The temporary merged XML is deleted once fireSrdcCollection has been
						// called. A failed delete is only traced.
						File f = new File(filepath);
						boolean isDeleted = f.delete();
						if (isDeleted == false) {
							Output.printTrace("File " + filepath + "was not able to be deleted", tracefac,
									3);

						}
					}

				} else {
					Output.printTrace("Unable to run auto collection merge was null", tracefac, 1);
				}

			} else {
				// A single-event bucket uses the SRDC type registered under the event's name.
				SrdcEvent currentEvent = eventSet.iterator().next();
				Output.printTrace(currentEvent.getEvent().getEventName(), tracefac, 1);

				AutoSRDCType type = autoSrdcs.get(currentEvent.getEvent().getEventName());
				Global.autoSrdcMetadata.addAll(currentEvent.getMetadata());
				command = "-srdc " + type.getName() + " ";

				for (String param : type.getParameters()) {
					if (param.equals("database")) {
						command = command + "-database " + key + " ";
					} else if (param.equalsIgnoreCase("event_time")) {
						SimpleDateFormat eventTimeFormat = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss");
						command = command + "-event_time \""
								+ eventTimeFormat.format(currentEvent.getEvent().getTimestamp()) + "\"";
					}
				}

				// The single-event tag adds the event name, for example auto_srdc followed by the
				// event name, an underscore, the timestamp, _node_ and the host name.
				String tagName = "auto_srdc" + currentEvent.getEvent().getEventName() + "_"
						+ sdf.format(currentEvent.getEvent().getTimestamp()) + "_node_" + hostname;
				command = command + " -tag " + tagName;

				if (Global.getCriticalEventsID().length() > 0) {
					command = command + " -logid " + Global.getCriticalEventsID();
				}

				Output.printTrace("Args :" + command, tracefac, 1);

				if (isNotify == false) {
					LogFile.writeLog("This was not notify");
					if (currentEvent.getEvent().isNotify()) {
						LogFile.writeLog("IsNotifiy set to true");
						isNotify = true;
					}
				}

				// The event is stored as processed before the collection is launched.
				currentEvent.getEvent().setProcessTime(new Date(System.currentTimeMillis()));
				currentEvent.getEvent().setProcessStatus(false);
				currentEvent.getEvent().store();
				fireSrdcCollection(command, currentEvent.getEvent().getFileName(), hostname, tagName);
			}
		}
		// Emptied so that a later pass of processEvents starts with no leftover buckets.
		Global.srdcBucket.clear();
	}

	/**
	 * Runs tfactl diagcollect with the given arguments under a 600-second limit, then sends
	 * notifications built from Global.autoSrdcMetadata if isNotify is set. The metadata list is
	 * cleared at the end of every call.
	 */
	private void fireSrdcCollection(String args, String filePath, String hostname, String tagName) {

		// Stays 0 when the file owner cannot be read or is refused by checkUserAccess. That choice
		// decides which sentence about the logs goes into the mail body.
		int accessPrivilege = 0;
		String script;
		if (Properties.isWindows()) {
			script = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl.bat";
		} else {
			script = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl";
		}

		String command = script + " diagcollect " + args;
		// Stays empty if the owner lookup throws, in which case the command is not run.
		String owner = "";
		Output.printTrace("Command :" + command, tracefac, 1);
		if (Properties.isWindows()) {
			accessPrivilege = 1;
			ExecUtil.execCommand(command, 600L, TimeUnit.SECONDS);

		} else {
			// Off Windows, the command runs as the owner of the event file, and only if that owner
			// passes checkUserAccess. accessPrivilege 1 records that it ran (on Windows it always runs).
			Path p = Paths.get(filePath);
			try {
				// The owner of the event file is the user the command runs as. An IOException
				// while reading it is caught below, and nothing is executed.
				owner = Files.getOwner(p).getName();
				boolean hasAccess = TFAAccessManager.checkUserAccess(owner);
				if (hasAccess) {
					accessPrivilege = 1;
					ExecUtil.execCommand(owner, command, 600L, TimeUnit.SECONDS);

				} else {

					Output.print("AutoSRDC: User " + owner + " does not have access to TFA");
				}
			} catch (IOException e) {
				Output.print("Exception while executing SRDC command : " + e.getMessage());
				e.printStackTrace();
			}

		}

		// Notifications go out only if some SRDC event processed so far asked for notification.
		if (isNotify) {
			String notification = Global.notificationAddress;
			String subject = "TFA Event Notification from " + hostname;
			String body = "";
			LogFile.writeLog("Notification from AutoSRDC's");
			for (Iterator<Map<String, Object>> metaIter = Global.autoSrdcMetadata
					.iterator(); metaIter.hasNext();) {
				Map<String, Object> metadata = metaIter.next();
				// One block of text per metadata map, with event, time, file and matching string,
				// all joined into one body.
				body = body + "Event: " + metadata.get("searchString") + "\n";
				body = body + "Event time: " + metadata.get("timestamp") + "\n\n";
				body = body + "File containing event: " + metadata.get("fileName") + "\n\n";
				body = body + "String containing event: " + metadata.get("str") + "\n\n";

			}
			// With no metadata, no mail of either kind is sent.
			if (Global.autoSrdcMetadata.size() > 0) {
				try {
					if (accessPrivilege != 0) {
						body = body + "Logs will be collected at: "
								+ RepositoryManager.getInstance().getDirectory() + File.separator + tagName;
					} else {
						body = body + "TFA was not able to generate the auto  collection. User" + owner
								+ " does not have permissions to run TFA.";
					}
					// The per-user mail goes to the address mapped to the owner of the first
					// metadata entry's file. Any failure here is caught, so the global
					// notification below is still attempted.
					Path p = Paths.get((String) Global.autoSrdcMetadata.get(0).get("fileName"));
					String fileOwner = Files.getOwner(p).getName();
					String userAddress = Global.userAddresses.get(fileOwner);
					LogFile.writeLog("File Owner: " + fileOwner + " User Address: " + userAddress);
					if (userAddress != null) {
						new Notification("tfa", userAddress, null, null, subject, body).start();
					}
				} catch (Exception e) {
					Output.print("Exception while sending a mail : " + e.getMessage());
					e.printStackTrace();
				}

				// The global notification address receives the same subject and body.
				if (notification != null) {
					new Notification("tfa", notification, null, null, subject, body).start();
				}
			}

		}
		// Cleared after every call, which is why processSRDCS adds each bucket's metadata just
		// before it calls this method.
		Global.autoSrdcMetadata.clear();
	}

	/**
	 * Turns each processedEvents entry into one trim-zip request. It derives a time window from
	 * event timestamps and trim buffers, builds metadata maps and component lists, and may skip
	 * clusterwide requests already covered by a running auto collection. Otherwise it stores a
	 * startdiagcollection Action carrying the command and metadata, and tfactl is not run
	 * directly.
	 */
	private void fireTrimZips(LinkedList eventList) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd'T'HH_mm_ss");

		Host host = new Host();
		String hostname = host.getHostname();
		hostname = hostname.trim();
		for (Iterator iter = eventList.iterator(); iter.hasNext();) {
			Object currentEventObj = iter.next();

			List<Map<String, Object>> metadataList = new ArrayList<Map<String, Object>>();
			long beforeTrimTime = 0;
			long afterTrimTime = 0;
			Date startTime = null;
			Date endTime = null;
			String zipName = "";
			// A List element is a composite built by processEvents, and anything else is a single
			// EventMapEntity.
			if (currentEventObj instanceof List) {
				List compositeEvents = (List) currentEventObj;
				for (Iterator<EventMapEntity> trimIter = compositeEvents.iterator(); trimIter.hasNext();) {
					EventMapEntity entity = trimIter.next();
					LogFile.writeLog("compositeEvents: " + entity.getTimestamp());
				}
				int k = 0;
				// The TreeSet orders the events by EventMapEntity's natural ordering and keeps
				// only one of any events that compare as equal.
				for (Iterator iterator = (new TreeSet<EventMapEntity>(compositeEvents)).iterator(); iterator.hasNext();) {
					EventMapEntity currentEvent = (EventMapEntity) iterator.next();
					if (currentEvent == null) {
						continue;
					}
					if (currentEvent.getTimestamp() == null) {
						continue;
					}
					Map<String, Object> metadata = new HashMap<String, Object>();
					// A CHA_EVENT gets fixed metadata with no file-entity lookup, and its trim
					// buffers are not counted toward the window.
					if (currentEvent.getSearchString().contentEquals("CHA_EVENT")) {
						metadata.put("str", currentEvent.getStr());
						metadata.put("timestamp", currentEvent.getTimestamp());
						metadata.put("searchString", currentEvent.getSearchString());
						metadata.put("fileName", "CHA_EVENT");
						metadata.put("host", new Host().getHostname().trim());
						metadata.put("database", "mydb");
						metadata.put("instance", "mydb1");
						metadata.put("component", "CHA");
						metadata.put("alsoCollectFor", null);
						metadata.put("requestClient", "CHA_EVENT");
					} else {
						FileEntityDA fedao = new FileEntityDA();
						FileEntity fileEntity = fedao.pIdx.get(currentEvent.getFileName());
						// The window uses the largest start and end buffers across the composite.
						// For example, buffers of 600,000 and 1,200,000 ms give 1,200,000.
						beforeTrimTime = getMax(beforeTrimTime, currentEvent.getEventStartTrimBuffer()).longValue();
						afterTrimTime = getMax(afterTrimTime, currentEvent.getEventEndTrimBuffer()).longValue();
						metadata.put("str", currentEvent.getStr());
						metadata.put("timestamp", currentEvent.getTimestamp());
						metadata.put("searchString", currentEvent.getSearchString());
						metadata.put("fileName", currentEvent.getFileName());
						metadata.put("host", fileEntity.getHostname());
						metadata.put("database", fileEntity.getDatabase());
						metadata.put("instance", fileEntity.getInstance());
						metadata.put("component", fileEntity.getComponent());
						metadata.put("alsoCollectFor", fileEntity.getAlsoCollectFor());

					}
					if (currentEvent.getExtraComponents() != null && currentEvent.getExtraComponents().size() > 0) {
						metadata.put("extraFilesToCollect", currentEvent.getExtraComponents());
					}
					metadata.put("collectionType", "auto");
					metadataList.add(metadata);
					// These flags are sticky: once true they are not reset, and they affect this
					// entry and every later one.
					if ((isNotify == false) || (isClusterwide == false)) {
						if (currentEvent.isNotify()) {
							isNotify = true;
						}
						if (currentEvent.isClusterwide()) {
							isClusterwide = true;
						}
					}
					Output.printTrace("compositeEvent " + currentEvent.getSearchString() + " "
							+ currentEvent.getFileName() + " " + currentEvent.getTimestamp(), tracefac,
							3);
					Output.printTrace("compositeEvent " + k++ + " timestamp : " + currentEvent.getStr(), tracefac,
							3);
					currentEvent.setProcessTime(new Date(System.currentTimeMillis()));
					currentEvent.setProcessStatus(false);
					currentEvent.store();
				}

				// The window is anchored on element 0 of the unsorted composite list, which is the
				// earliest-added event, not the first in sorted order. The start is anchor minus
				// the largest start buffer and the end is anchor plus the largest end buffer, both
				// in milliseconds.
				Date firstEventTime = ((EventMapEntity) compositeEvents.get(0)).getTimestamp();
				long time = firstEventTime.getTime() - beforeTrimTime;
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(time);
				startTime = c.getTime();
				c.setTimeInMillis(firstEventTime.getTime() + afterTrimTime);
				endTime = c.getTime();
				// In real-time mode, an anchor within the last 30 minutes (1,800,000 ms) has its
				// end moved to the current time, so no future time is requested.
				if (Global.fireZipsInRT) {
					if (firstEventTime.getTime() > Calendar.getInstance().getTimeInMillis() - 1800000) {
						endTime = Calendar.getInstance().getTime();
					}
				}
				zipName = "tfa_" + sdf.format(firstEventTime) + ".zip";
			} else {
				// A solitary event uses its own buffers directly for the window, with the same
				// real-time clamp.
				LogFile.writeLog("Solitary Event : " + ((EventMapEntity) currentEventObj).getTimestamp());
				long beforeSolitaryTrimTime = ((EventMapEntity) currentEventObj).getEventStartTrimBuffer();
				long afterSolitaryTrimTime = ((EventMapEntity) currentEventObj).getEventEndTrimBuffer();
				Date solitaryEventTime = ((EventMapEntity) currentEventObj).getTimestamp();
				long time = solitaryEventTime.getTime() - beforeSolitaryTrimTime;
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(time);
				startTime = c.getTime();
				c.setTimeInMillis(solitaryEventTime.getTime() + afterSolitaryTrimTime);
				endTime = c.getTime();
				if (Global.fireZipsInRT) {
					if (solitaryEventTime.getTime() > Calendar.getInstance().getTimeInMillis() - 1800000) {
						endTime = Calendar.getInstance().getTime();
					}
				}
				FileEntityDA fedao = new FileEntityDA();
				FileEntity fileEntity = fedao.pIdx.get(((EventMapEntity) currentEventObj).getFileName());
				zipName = "tfa_" + sdf.format(solitaryEventTime) + ".zip";

				Map<String, Object> metadata = new HashMap<String, Object>();
				if (((EventMapEntity) currentEventObj).getSearchString().contentEquals("CHA_EVENT")) {
					metadata.put("str", ((EventMapEntity) currentEventObj).getStr());
					metadata.put("timestamp", ((EventMapEntity) currentEventObj).getTimestamp());
					metadata.put("searchString", ((EventMapEntity) currentEventObj).getSearchString());
					metadata.put("fileName", "CHA_EVENT");
					metadata.put("host", new Host().getHostname().trim());
					metadata.put("database", "mydb");
					metadata.put("instance", "mydb1");
					metadata.put("component", "CHA");
					metadata.put("alsoCollectFor", null);
					metadata.put("requestClient", "CHA_EVENT");
				} else {
					metadata.put("str", ((EventMapEntity) currentEventObj).getStr());
					metadata.put("timestamp", ((EventMapEntity) currentEventObj).getTimestamp());
					metadata.put("searchString", ((EventMapEntity) currentEventObj).getSearchString());
					metadata.put("fileName", ((EventMapEntity) currentEventObj).getFileName());
					metadata.put("host", fileEntity.getHostname());
					metadata.put("database", fileEntity.getDatabase());
					metadata.put("instance", fileEntity.getInstance());
					metadata.put("component", fileEntity.getComponent());
					metadata.put("alsoCollectFor", fileEntity.getAlsoCollectFor());
					// Only solitary non-CHA events are tagged with TFAScanning as the request
					// client.
					metadata.put("requestClient", "TFAScanning");
				}
				if (((EventMapEntity) currentEventObj).getExtraComponents() != null
						&& ((EventMapEntity) currentEventObj).getExtraComponents().size() > 0) {
					metadata.put("extraFilesToCollect", ((EventMapEntity) currentEventObj).getExtraComponents());
				}
				metadata.put("collectionType", "auto");
				metadataList.add(metadata);
				if ((isNotify == false) || (isClusterwide == false)) {
					if (((EventMapEntity) currentEventObj).isNotify()) {
						isNotify = true;
					}
					if (((EventMapEntity) currentEventObj).isClusterwide()) {
						isClusterwide = true;
					}
				}
				((EventMapEntity) currentEventObj).setProcessTime(new Date(System.currentTimeMillis()));
				((EventMapEntity) currentEventObj).setProcessStatus(false);
				((EventMapEntity) currentEventObj).store();
			}

			Output.printTrace(
					"Firing trim zip with start : " + startTime + " and end : " + endTime, tracefac,
					3);
			SimpleDateFormat collectTimeFormat = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss");
			String start = collectTimeFormat.format(startTime);
			String end = null;
			if (endTime != null) {
				end = collectTimeFormat.format(endTime);
			}
			// The tag is derived from the window start, not the event time, so two entries with
			// the same start on one host share a tag.
			String tagName = "collection_" + sdf.format(startTime) + "_node_" + hostname;
			String logId;
			// Without a critical-events ID, the current epoch milliseconds serve as the log ID.
			if (Global.getCriticalEventsID().length() == 0) {
				logId = "" + Calendar.getInstance().getTimeInMillis();
			} else {
				logId = Global.getCriticalEventsID();
			}
			String traceId = "";
			Output.printTrace("tagName : " + tagName + " logid  : " + logId, tracefac, 3);
			Set<String> componentList = new HashSet<String>();
			Set<String> databaseList = new HashSet<String>();

			for (Iterator<Map<String, Object>> metaIter = metadataList.iterator(); metaIter.hasNext();) {
				Map<String, Object> metadata = metaIter.next();
				// The component value is cast to String. Only RDBMS entries add their trimmed
				// database name, and every component, including extra ones, is lowercased into a
				// set that removes duplicates.
				String currentComponent = String.class.cast(metadata.get("component"));

				if (currentComponent.equalsIgnoreCase("RDBMS")) {
					databaseList.add(((String) metadata.get("database")).trim());
				}
				componentList.add(currentComponent.toLowerCase());

				List<String> extraFilesList = (List<String>) metadata.get("extraFilesToCollect");
				if (extraFilesList != null) {
					for (Iterator<String> extraFileIter = extraFilesList.iterator(); extraFileIter.hasNext();) {
						String component = extraFileIter.next();
						componentList.add(component.toLowerCase());
					}
				}

			}
			Output.printTrace("Components to collect : " + componentList, tracefac, 3);

			String nodes = " -node local";
			boolean isZipAllowed = true;

			// A clusterwide request is skipped if a running auto collection already covers all of
			// its components and ends at least 80% of the way into the new window. For example, a
			// window of 10:00 to 11:00 spans 3,600,000 ms, so the cutoff is 10:48, and a running
			// collection ending at 10:50 suppresses this one.
			if (isClusterwide) {
				nodes = " -node all -copy";
				List<String> runningAutoDiagCollections = Action.getRunningAutoCollections();
				LogFile.writeLog("RunningAutoCollections: " + runningAutoDiagCollections);
				for (Iterator<String> autoDiagIter = runningAutoDiagCollections.iterator(); autoDiagIter.hasNext();) {
					String collectionID = autoDiagIter.next();
					Collection col = CollectionManager.getCollection(collectionID);
					Output.printTrace("Current Components to collect : " + componentList, tracefac, 1);
					Output.printTrace("Running autocollection components : " + col.getComponentList(), tracefac, 1);
					if (col.getComponentList().containsAll(componentList)) {
						Output.printTrace("current end time: " + endTime.getTime(), tracefac, 3);
						Output.printTrace("current start time: " + startTime.getTime(), tracefac, 3);
						double cutoffRange = (0.8 * (endTime.getTime() - startTime.getTime()));
						Output.printTrace("cutoff range: " + cutoffRange, tracefac, 3);
						long cutoffTime = startTime.getTime() + (long)cutoffRange;
						Output.printTrace("cutoff: " + cutoffTime, tracefac, 1);
						Output.printTrace("Previous end time: " + col.getEndTime().getTime(), tracefac, 1);
						if (col.getEndTime().getTime() >= cutoffTime) {
							isZipAllowed = false;
							LogFile.writeLog("Ignoring AutoCollect");
							break;
						}
					}
				}
			}
			// A skipped entry's events are already stored as processed; later entries still fire.
			if (!isZipAllowed)
				continue;
			// Base arguments: time range, zip name, node scope, tag and log ID. Component flags
			// are appended next.
			String command = " -from " + start + " -to " + end + " -z " + zipName + nodes + " -tag " + tagName
					+ " -logid " + logId;
			for (Iterator<String> iter2 = componentList.iterator(); iter2.hasNext();) {
				String component = iter2.next();

				// An rdbms component first adds the collected databases, each followed by a comma,
				// such as "-database db1,db2,". If no database was collected, it adds "-database
				// all", and then the -rdbms flag itself.
				if (component.equalsIgnoreCase("rdbms")) {
					if (databaseList.size() > 0) {
						command = command + " -database ";
						for (Iterator<String> dbIter = databaseList.iterator(); dbIter.hasNext();) {
							String db = dbIter.next();
							command = command + db + ",";
						}
					} else {
						command = command + " -database all";
					}
				}

				command = command + " -" + component;

			}
			// The trace ID is the log ID plus a host-derived suffix, appended to the end of the
			// command after a colon.
			traceId = logId + StringUtil.getReplacementFor(hostname);
			command = command + ":" + traceId;

			LogFile.writeLog("Args for trim zip : " + command);

			// For each metadata map, the body grows by one event block and a mail goes to the file
			// owner's mapped address. Later owners therefore receive the blocks of earlier events
			// as well, and the global address gets the full body at the end.
			if (isNotify) {
				String notification = Global.notificationAddress;
				String subject = "TFA Event Notification from " + hostname;
				String body = "";

				for (Iterator<Map<String, Object>> metaIter = metadataList.iterator(); metaIter.hasNext();) {
					Map<String, Object> metadata = metaIter.next();
					body = body + "Event: " + metadata.get("searchString") + "\n";
					body = body + "Event time: " + metadata.get("timestamp") + "\n\n";
					body = body + "File containing event: " + metadata.get("fileName") + "\n\n";
					body = body + "String containing event: " + metadata.get("str") + "\n\n";
					body = body + "Logs will be collected at: " + RepositoryManager.getInstance().getDirectory()
							+ File.separator + tagName;
					try {
						Path p = Paths.get((String) metadata.get("fileName"));
						String owner = Files.getOwner(p).getName();
						String userAddress = Global.userAddresses.get(owner);
						LogFile.writeLog("File Owner: " + owner + " User Address: " + userAddress);
						if (userAddress != null) {
							new Notification("tfa", userAddress, null, null, subject, body).start();
						}
					} catch (Exception e) {
						Output.print("Exception while sending a mail : " + e.getMessage());
						e.printStackTrace();
					}
				}
				if (notification != null) {
					new Notification("tfa", notification, null, null, subject, body).start();
				}
			}
			// Persisting this Action with its metadata is the only output of this method for each
			// entry that is not skipped.
			Action act = new Action("startdiagcollection", hostname, "TFAScanning", command);
			act.setMetadata(metadataList);
			Output.printTrace("Metadata : " + metadataList, tracefac, 3);
			act.store();
		}
	}

	/**
	 * Returns the larger of a and b, and returns a when they are equal.
	 */
	private Long getMax(long a, long b) {
		Long value1 = Long.valueOf(a);
		Long value2 = Long.valueOf(b);
		if (value1.compareTo(value2) >= 0) {
			return Long.valueOf(a);
		} else {
			return Long.valueOf(b);
		}
	}

}
