/*
 * Groups the occurrences of one event within a batch. The first occurrence is kept as the
 * representative, and each occurrence, the first included, adds to a list a map of its search
 * string, time, file and matched line.
 */
package oracle.rat.tfa.autosrdcs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.entity.EventMapEntity;

/**
 * An event that fires an SRDC collection, with the details (search string, time, file and line) of
 * each occurrence of it in one batch. Two SrdcEvents are equal when their events have the same
 * name, so a set holds one per event name.
 */
public class SrdcEvent {

	private EventMapEntity event;
	private List<Map<String, Object>> metadata = new ArrayList<Map<String, Object>>();

	public SrdcEvent(EventMapEntity event) {
		this.event = event;
		// Records the first occurrence's details as well, so the metadata list always holds at
		// least one entry.
		addMetadata(event);
	}

	/**
	 * The first occurrence.
	 */
	public EventMapEntity getEvent() {
		return event;
	}

	/**
	 * Adds the details of another occurrence.
	 */
	public void addMetadata(EventMapEntity occurrence) {
		Map<String, Object> details = new HashMap<String, Object>();
		details.put("searchString", occurrence.getSearchString());
		details.put("timestamp", occurrence.getTimestamp());
		details.put("fileName", occurrence.getFileName());
		details.put("str", occurrence.getStr());
		metadata.add(details);
	}

	public Collection<Map<String, Object>> getMetadata() {
		return metadata;
	}

	@Override
	public boolean equals(Object o) {
		// Names pass through String.valueOf, so a null name compares as the text "null" and two
		// events with null names are equal; hashCode uses the same text so the two stay
		// consistent.
		return o instanceof SrdcEvent && String.valueOf(event.getEventName()).equals(String.valueOf(((SrdcEvent) o).event.getEventName()));
	}

	@Override
	public int hashCode() {
		return String.valueOf(event.getEventName()).hashCode();
	}
}
