/*
 * Stores blackout rules in a Berkeley DB Java Edition entity store and answers queries against
 * them. Each record is keyed by target type and holds targets, and each target holds named events
 * with a start date, end date, reason and collection flag. add and delete read one record, change
 * it in memory and write it back inside a transaction. removeExpired sweeps every record, drops
 * events that ended more than four hours ago and resets the static size counter. The getReason
 * methods turn unexpired events into readable text, and isValidBlackout uses the same records to
 * decide whether a mapped event is suppressed.
 */
package oracle.rat.tfa.util;

import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.rat.tfa.db.DataAccessor.BlackoutEntityDA;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.BlackoutEntity;
import oracle.rat.tfa.entity.BlackoutEvent;
import oracle.rat.tfa.entity.BlackoutTarget;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.DbManager;

public class Blackout {

	/**
	 * Counter of type records: add raises it when it creates a new type record, delete lowers it
	 * when a record is removed, and removeExpired overwrites it with the count from its sweep.
	 */
	public static int size = 0;
	public static Set<String> blackoutTypes = new HashSet<String>();

	static {
		blackoutTypes.add("ALL");
		blackoutTypes.add("CRS");
		blackoutTypes.add("ASM");
		blackoutTypes.add("ASMDG");
		blackoutTypes.add("APX");
		blackoutTypes.add("IOS");
		blackoutTypes.add("DATABASE");
		blackoutTypes.add("LISTENER");
		blackoutTypes.add("SERVICE");
		blackoutTypes.add("OS");
	}

	/**
	 * Upper-cases type, target and event so that stored keys and later lookups compare
	 * case-insensitively. targettype is dereferenced before the try, so it must be non-null. A
	 * null target is kept and used as the map key. Returns true only after the commit succeeds.
	 */
	public static boolean add(String targettype, String target, String event, Date stDate, Date edDate, String reason, boolean doCollection) {

		boolean ret = false;
		Transaction tnx = null;

		targettype = targettype.toUpperCase();
		if (target != null) {
			target = target.toUpperCase();
		}
		// Without an event nothing is added.
		if (event == null) {
			return ret;
		}
		event = event.toUpperCase();

		Map<String, BlackoutEvent> blackevents = new HashMap<String, BlackoutEvent>();
		// A comma list becomes several events that share the same dates, reason and flag. For
		// example, "cpu, disk" is upper-cased to "CPU, DISK" and split into "CPU" and " DISK", and
		// the trim turns the second into "DISK".
		if (event.indexOf(",") != -1) {
			String eventarr[] = event.split(",");
			for (String ev : eventarr) {
				ev = ev.trim();
				blackevents.put(ev, new BlackoutEvent(ev, stDate, edDate, reason, doCollection));
			}
		} else {
			blackevents.put(event, new BlackoutEvent(event, stDate, edDate, reason, doCollection));
		}

		BlackoutTarget blackoutTarget = new BlackoutTarget(target, blackevents);

		try {
			tnx = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			BlackoutEntityDA da = new BlackoutEntityDA();
			// The record is read with the one-argument get, so the read is not part of tnx; only
			// the later put is.
			BlackoutEntity blackoutEntity = da.pIdx.get(targettype);
			if (blackoutEntity == null) {
				Map<String, BlackoutTarget> blackouts = new HashMap<String, BlackoutTarget>();
				blackouts.put(blackoutTarget.getTarget(), blackoutTarget);
				blackoutEntity = new BlackoutEntity(targettype, blackouts);
				// Only a brand-new type record raises size; adding a target or an event to an
				// existing type leaves it unchanged.
				size++;
			} else {
				Map<String, BlackoutTarget> blackouts = blackoutEntity.getTargets();
				if (blackouts.get(blackoutTarget.getTarget()) == null) {
					blackouts.put(blackoutTarget.getTarget(), blackoutTarget);
				} else {
					// For an existing target the new events are merged with putAll. An event of
					// the same name replaces the stored one, including its dates, reason and flag,
					// and the other stored events stay.
					BlackoutTarget storedTarget = blackouts.get(blackoutTarget.getTarget());
					Map<String, BlackoutEvent> storedEvents = storedTarget.getEvents();
					storedEvents.putAll(blackevents);
					blackouts.put(blackoutTarget.getTarget(), storedTarget);
				}
				blackoutEntity.setTargets(blackouts);
			}
			// The whole record is rewritten, not just the changed target.
			da.pIdx.put(tnx, blackoutEntity);
			tnx.commit();
			// Clearing tnx after commit keeps the catch block from aborting a transaction that has
			// already committed.
			tnx = null;
			ret = true;
			LogFile.writeLog("Blackout Added : Type " + targettype + ", Target : " + target + ", Event : " + blackevents.keySet());
		} catch (Exception e) {
			e.printStackTrace();
			if (tnx != null) {
				tnx.abort();
			}
		}
		return ret;
	}

	/**
	 * Removes one event from one target. An emptied target is removed from its type, and an
	 * emptied type record is deleted with size lowered by one. ret becomes true once the named
	 * event is found and removed from the in-memory record.
	 */
	public static boolean delete(String targettype, String target, String event) {
		boolean ret = false;
		Transaction tnx = null;

		targettype = targettype.toUpperCase();
		if (target != null)
			target = target.toUpperCase();
		if (event != null)
			event = event.toUpperCase();

		try {
			tnx = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			BlackoutEntityDA da = new BlackoutEntityDA();
			BlackoutEntity blackoutEntity = da.pIdx.get(targettype);
			BlackoutTarget blackoutTarget = null;

			if (blackoutEntity != null) {
				Map<String, BlackoutTarget> blackouts = blackoutEntity.getTargets();
				blackoutTarget = blackouts.get(target);

				if (blackoutTarget != null) {
					Output.printTrace("Target : " + blackoutTarget.getTarget() + ", Events : " + blackoutTarget.getEvents(), 3);
					if (blackoutTarget.getEvents().get(event) != null) {
						blackoutTarget.getEvents().remove(event);
						ret = true;

						LogFile.writeLog("Blackout Removed : Type " + targettype + ", Target : " + target + ", Event : " + event);
						Output.printTrace("Target : " + blackoutTarget.getTarget() + ", Event Size : "
								+ blackoutTarget.getEvents().size(), 3);
						if (blackoutTarget.getEvents().size() == 0) {
							Output.printTrace("Removed Target : " + blackoutTarget.getTarget() + " from Type " + targettype, 3);
							blackouts.remove(blackoutTarget.getTarget());
						} else {
							Output.printTrace("Updated Target : " + blackoutTarget.getTarget() + " from Type " + targettype, 3);
							blackouts.put(blackoutTarget.getTarget(), blackoutTarget);
						}

						Output.printTrace("Target Type : " + blackoutEntity.getTargetType() + ", Target Size : "
								+ blackouts.size(), 3);
						if (blackouts.size() == 0) {
							Output.printTrace("Removed Blackout Type : " + targettype, 3);
							da.pIdx.delete(tnx, blackoutEntity.getTargetType());
							size--;
						} else {
							Output.printTrace("Updated Blackout Type : " + targettype, 3);
							blackoutEntity.setTargets(blackouts);
							da.pIdx.put(tnx, blackoutEntity);
						}
					}
				}
			}
			// The commit also runs when nothing matched, so the transaction opened above is always
			// ended.
			tnx.commit();
			tnx = null;
		} catch (Exception e) {
			e.printStackTrace();
			if (tnx != null) {
				tnx.abort();
			}
		}
		return ret;
	}

	/**
	 * Matching works by containment: a stored event matches when its name appears anywhere inside
	 * the given event text. For example, a stored "ORA-00600" matches the text "ORA-00600
	 * INTERNAL". Reasons from all matching targets are joined with ", ".
	 */
	public static String getReasonByEvent(String targettype, String event) {
		String reason = "";
		BlackoutEntityDA da = new BlackoutEntityDA();

		// A null type becomes ALL, which skips the per-type search and goes straight to the global
		// fallback.
		targettype = (targettype != null ? targettype.toUpperCase() : "ALL");
		event = (event != null ? event.toUpperCase() : "");

		try {
			if (!targettype.equals("ALL")) {
				BlackoutEntity blackoutEntity = da.pIdx.get(targettype);
				if (blackoutEntity != null) {
					for (BlackoutTarget target : blackoutEntity.getTargets().values()) {
						for (BlackoutEvent blackevent : target.getEvents().values()) {
							if ((event.indexOf(blackevent.getEvent()) != -1) && !blackevent.isExpired()) {
								if (reason.length() != 0) {
									reason += ", ";
								}
								reason += " Target " + target.getTarget() + " : " + blackevent.getReason();
							}
						}
						// reason accumulates across targets, so a target's ALL event is used only
						// while no earlier target has contributed text.
						if ((reason.length() == 0) && (target.getEvents().get("ALL") != null)) {
							BlackoutEvent blackoutEvent = target.getEvents().get("ALL");
							if (!blackoutEvent.isExpired()) {
								reason += " Target " + target.getTarget() + " : " + blackoutEvent.getReason();
							}
						}
					}
				}
			}

			// The fallback reads only the ALL type, ALL target and ALL event, and uses it only
			// while it is unexpired.
			if (reason.length() == 0) {
				BlackoutEntity blackoutALL = da.pIdx.get("ALL");
				if (blackoutALL != null) {
					BlackoutTarget blackoutTarget = blackoutALL.getTargets().get("ALL");
					BlackoutEvent blackoutEvent = blackoutTarget.getEvents().get("ALL");
					if (!blackoutEvent.isExpired()) {
						reason = "Target ALL : " + blackoutEvent.getReason();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return reason;
	}

	/**
	 * Lists every unexpired event of one target behind a single prefix. For example, target DB1
	 * with CPU/r1 and DISK/r2 gives "Target DB1 : CPU - r1 DISK - r2 ", with the events in map
	 * order.
	 */
	public static String getReasonByTarget(String targettype, String target) {
		String reason = "";
		BlackoutEntityDA da = new BlackoutEntityDA();

		targettype = (targettype != null ? targettype.toUpperCase() : "ALL");
		target = (target != null ? target.toUpperCase() : "ALL");

		try {
			if (!targettype.equals("ALL")) {
				BlackoutEntity blackoutEntity = da.pIdx.get(targettype);
				if (blackoutEntity != null) {
					BlackoutTarget blackoutTarget = blackoutEntity.getTargets().get(target);
					if (blackoutTarget != null) {
						for (BlackoutEvent blackevent : blackoutTarget.getEvents().values()) {
							if (!blackevent.isExpired()) {
								if (reason.length() == 0)
									reason = "Target " + blackoutTarget.getTarget() + " : ";
								reason += blackevent.getEvent() + " - " + blackevent.getReason() + " ";
							}
						}
					}
				}
			}
			if (reason.length() == 0) {
				BlackoutEntity blackoutALL = da.pIdx.get("ALL");
				if (blackoutALL != null) {
					BlackoutTarget targetALL = blackoutALL.getTargets().get("ALL");
					BlackoutEvent blackevent = targetALL.getEvents().get("ALL");
					if (!blackevent.isExpired()) {
						reason = "Target ALL : " + blackevent.getReason();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return reason;

	}

	/**
	 * Covers every target of the type. The "Target X : " prefix is written only while reason is
	 * empty, so later targets add ", " and their events without a name. With targets A (CPU, r1)
	 * and B (DISK, r2) the result is "Target A : CPU - r1 , DISK - r2 ".
	 */
	public static String getReason(String targettype) {
		String reason = "";
		BlackoutEntityDA da = new BlackoutEntityDA();

		targettype = (targettype != null ? targettype.toUpperCase() : "ALL");

		try {
			if (!targettype.equals("ALL")) {
				BlackoutEntity blackoutEntity = da.pIdx.get(targettype);
				if (blackoutEntity != null) {
					for (BlackoutTarget target : blackoutEntity.getTargets().values()) {
						if (reason.length() != 0) {
							reason += ", ";
						}
						for (BlackoutEvent blackevent : target.getEvents().values()) {
							if (!blackevent.isExpired()) {
								if (reason.length() == 0) {
									reason = "Target " + target.getTarget() + " : ";
								}
								reason += blackevent.getEvent() + " - " + blackevent.getReason() + " ";
							}
						}
					}
				}
			}

			if (reason.length() == 0) {
				BlackoutEntity blackoutALL = da.pIdx.get("ALL");
				if (blackoutALL != null) {
					BlackoutTarget target = blackoutALL.getTargets().get("ALL");
					BlackoutEvent blackevent = target.getEvents().get("ALL");
					if (!blackevent.isExpired()) {
						reason = "Target ALL : " + blackevent.getReason();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return reason;

	}

	/**
	 * Writes one line per stored event, with fields separated by '!' in this order: type, target,
	 * event, start, end, collection flag, reason. The cursor is closed in finally even when
	 * iteration fails.
	 */
	public static void print(PrintWriter out) {
		EntityCursor<BlackoutEntity> cursor = null;
		try {
			BlackoutEntityDA da = new BlackoutEntityDA();
			cursor = da.pIdx.entities();
			Iterator<BlackoutEntity> iEntity = cursor.iterator(LockMode.READ_UNCOMMITTED);

			while (iEntity.hasNext()) {
				BlackoutEntity blackoutEntity = iEntity.next();
				for (BlackoutTarget target : blackoutEntity.getTargets().values()) {
					for (BlackoutEvent blackoutEvent : target.getEvents().values()) {
						out.println(blackoutEntity.getTargetType() + "!" + target.getTarget() + "!" + blackoutEvent.getEvent() 
								+ "!" + blackoutEvent.getStartDate() + "!" + blackoutEvent.getEndDate()+ "!" + blackoutEvent.doCollection() + "!" + blackoutEvent.getReason());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Delegates to removeExpired, which recounts the type records and assigns size.
	 */
	public static void setSize() {
		removeExpired();
	}

	public static void removeExpired() {
		int count = 0;
		Transaction tnx = null;
		EntityCursor<BlackoutEntity> cursor = null;

		try {
			tnx = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			BlackoutEntityDA da = new BlackoutEntityDA();
			cursor = da.pIdx.entities();
			Iterator<BlackoutEntity> iEntity = cursor.iterator(LockMode.READ_UNCOMMITTED);

			// The cutoff is now minus four hours, so an event is removed only once its end date is
			// more than four hours past. With an end of 10:00, at 13:59 the cutoff is 09:59 and
			// the event is kept; at 14:01 the cutoff is 10:01 and it is removed.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.add(Calendar.HOUR, -4);
			Date cDate = cal.getTime();
			Output.printTrace("Current Date [-4 Hours] for Expiry in Blackout : " + cDate, 3);

			while (iEntity.hasNext()) {
				BlackoutEntity blackoutEntity = iEntity.next();
				Map<String, BlackoutTarget> blackouts = blackoutEntity.getTargets();
				Iterator<String> iTarget = blackouts.keySet().iterator();
				while (iTarget.hasNext()) {
					boolean isExpiredTarget = false;
					BlackoutTarget blackoutTarget = blackouts.get(iTarget.next());
					Map<String, BlackoutEvent> blackevents = blackoutTarget.getEvents();
					Iterator<String> iEvent = blackevents.keySet().iterator();
					while (iEvent.hasNext()) {
						BlackoutEvent check = blackevents.get(iEvent.next());
						if (cDate.after(check.getEndDate())) {
							isExpiredTarget = true;
							LogFile.writeLog("Removing Expired Blackout - Type : " + blackoutEntity.getTargetType() + ", Target "
									+ blackoutTarget.getTarget() + ", Event " + check.getEvent() + ", End Date : "
									+ check.getEndDate());
							// Removing through the iterator is what lets the map shrink while it
							// is being walked without a ConcurrentModificationException.
							iEvent.remove();
						}
					}

					// Only targets that lost at least one event trigger a write, so records with
					// nothing expired are not rewritten.
					if (isExpiredTarget) {
						Output.printTrace("RemoveExpired - Target : " + blackoutTarget.getTarget() + ", Events Size : "
								+ blackevents.size(), 3);
						if (blackevents.isEmpty()) {
							// Removing through the key iterator drops an emptied target from
							// blackouts while it is being iterated.
							iTarget.remove();
						} else {
							blackouts.get(blackoutTarget.getTarget()).setEvents(blackevents);
						}

						Output.printTrace("RemoveExpired - Target Type : " + blackoutEntity.getTargetType() + ", Target Size : "
								+ blackouts.size(), 3);
						if (blackouts.isEmpty()) {
							Output.printTrace("Removed Blackout Type in removeExpired : " + blackoutEntity.getTargetType(), 3);
							da.pIdx.delete(tnx, blackoutEntity.getTargetType());
							count--;
						} else {
							Output.printTrace("Updated Blackout Type in removeExpired : " + blackoutEntity.getTargetType(), 3);
							blackoutEntity.setTargets(blackouts);
							da.pIdx.put(tnx, blackoutEntity);
						}
					}
				}
				// Each entity visited adds one and a deleted type subtracts one, so a deleted type
				// nets zero and count ends as the number of type records left.
				count++;
			}
			tnx.commit();
			tnx = null;
			Output.printTrace("Blackout Size : " + count, 3);
		} catch (Exception e) {
			e.printStackTrace();
			if (tnx != null) {
				tnx.abort();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// size is assigned after the try, so it takes whatever value count reached, including when
		// the sweep failed.
		size = count;
	}

	/**
	 * Returns true when the event should be suppressed: an in-window, name-matching event on a
	 * relevant target has its collection flag false. Expired entries are swept first. The event's
	 * file record supplies the component and database that decide which targets apply.
	 */
	public static boolean isValidBlackout(EventMapEntity emEntity) {
		boolean isValidBlackout = false;
		if (emEntity == null) {
			Output.printTrace("EventMapEntity is null in isValidBlackout", 3);
			return isValidBlackout;
		}
		removeExpired();

		String component = null;
		String database = null;
		try {
			if (emEntity.getFileName() != null) {
				FileEntity file = new FileEntityDA().pIdx.get(emEntity.getFileName());
				component = file.getComponent();
				database = file.getDatabase();
			}

			Output.printTrace("EventMapEntity Component : " + component, 3);
			Output.printTrace("EventMapEntity Database : " + database, 3);
			// RDBMS is renamed to DATABASE so it matches the type name under which database
			// blackouts are stored.
			if (component != null && component.equalsIgnoreCase("RDBMS")) {
				component = "DATABASE";
				Output.printTrace("Component updated to : " + component, 3);
			}

			BlackoutEntityDA da = new BlackoutEntityDA();
			BlackoutEntity blackoutEntity = null;

			// If blackout is all, then everything is also be blocked.
			blackoutEntity = da.pIdx.get("ALL");
			List<BlackoutTarget> targets = new ArrayList<BlackoutTarget>();
			if (blackoutEntity != null) {
				targets.addAll(blackoutEntity.getTargets().values());
			}
			// The component type is consulted as well, so an ALL type record does not hide it.
			BlackoutEntity componentEntity = component == null ? null : da.pIdx.get(component.toUpperCase());
			if (componentEntity != null) {
				// From here blackoutEntity is used only for tracing and for the found/not-found
				// branch; the actual candidates are in targets, with the ALL type's targets first
				// and then the component type's.
				blackoutEntity = componentEntity;
				targets.addAll(componentEntity.getTargets().values());
			}
			if (blackoutEntity != null) {
				Output.printTrace("Found Blackout - Type : " + blackoutEntity.getTargetType(), 3);
				for (BlackoutTarget target : targets) {
					Output.printTrace("Found Blackout - Target : " + target.getTarget(), 3);
					// If target is ALL or component is same or Database is same, then Event String
					// has to be checked for blackout events.
					if (target.getTarget().equals("ALL") || (component != null && target.getTarget().equals(component.toUpperCase()))
							|| (database != null && target.getTarget().equals(database.toUpperCase()))) {

						// An event matches when its name appears in the upper-cased event string,
						// or when the stored event is ALL, which matches any string.
						String eventStr = emEntity.getStr();
						Output.printTrace("Event String : " + eventStr, 3);
						Output.printTrace("Blackout Events : " + target.getEvents().keySet(), 3);
						// The start date is inclusive and the end date exclusive. With a start of
						// 10:00 and an end of 12:00, a timestamp of exactly 10:00 qualifies and
						// 12:00 does not.
						for (BlackoutEvent blackoutEvent : target.getEvents().values()) {
							Output.printTrace("Blackout Event : " + blackoutEvent.getEvent() + ", End Date : "
									+ blackoutEvent.getEndDate(), 3);
							// The event timestamp must fall within the blackout's start and end.
							if (emEntity.getTimestamp().before(blackoutEvent.getEndDate())
									&& !emEntity.getTimestamp().before(blackoutEvent.getStartDate())) {
								if ((eventStr.toUpperCase().indexOf(blackoutEvent.getEvent()) != -1)
										|| (blackoutEvent.getEvent().equals("ALL"))) {
									Output.printTrace("Map Event String matches Blackout Event : "
											+ blackoutEvent.getEvent(), 3);
									Output.printTrace("Blackout docollection flag : "
											+ blackoutEvent.doCollection(), 3);
									// A match whose flag is true sets the result to false and
									// scanning continues, so a later matching event with the flag
									// false can still suppress. The first such false-flag match
									// ends the loop.
									if (blackoutEvent.doCollection() == false) {
										isValidBlackout = true;
										break;
									} else {
										Output.printTrace("Setting status to false as docollection is true", 3);
										isValidBlackout = false;
									}
								}
							}
						}
						// Once suppression is decided, the remaining targets are not checked.
						if (isValidBlackout)
							break;
					}
				}
			} else {
				// When neither the ALL type nor the component type has a record, the method
				// returns false early and skips the final logging.
				Output.printTrace("Unable to find blackout details in TFA", 3);
				return isValidBlackout;
			}
		} catch (Exception e) {
			e.printStackTrace();
			isValidBlackout = false;
		}

		if (isValidBlackout) {
			Output.printTrace("Blackout is set for event string : " + emEntity.getStr(), 1);
			LogFile.writeLog("Blackout is set for event string : " + emEntity.getStr());
		} else {
			Output.printTrace("Blackout not set for event string : " + emEntity.getStr(), 3);
		}
		return isValidBlackout;
	}

}
