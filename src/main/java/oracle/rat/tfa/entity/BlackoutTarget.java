/*
 * Ties a target name to a map of its blacked-out events, keyed by event name.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Persistent;

import java.util.Map;

/**
 * A blacked-out target with its blacked-out events by name.
 */
@Persistent
public class BlackoutTarget {

    private String target;

    private Map<String, BlackoutEvent> events;

    public BlackoutTarget() {
    }

    public BlackoutTarget(String m_target, Map<String, BlackoutEvent> m_events) {
        this.target = m_target;
        this.events = m_events;
    }

    public String getTarget() {
        return target;
    }

    /**
     * Returns the live map of events.
     */
    public Map<String, BlackoutEvent> getEvents() {
        // No copy is made here or in the constructor, so callers that add or remove entries change
        // this object's own map.
        return events;
    }

    public void setEvents(Map<String, BlackoutEvent> m_events) {
        this.events = m_events;
    }
}
