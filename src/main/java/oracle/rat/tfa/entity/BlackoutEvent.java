/*
 * Holds one event's blackout: the event name, the period from start to end, a reason, and a flag
 * saying whether collections still run during it. isExpired compares the end with the current
 * time.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Persistent;

import java.util.Date;

/**
 * One blacked-out event of a target, with its period, reason and whether collections still run.
 */
@Persistent
public class BlackoutEvent {

    private String event;

    private Date startDate;

    private Date endDate;

    private String reason;

    private boolean doCollection;

    public BlackoutEvent() {
    }

    public BlackoutEvent(String m_event, Date m_startDate, Date m_endDate, String m_reason, boolean m_doCollection) {
        this.event = m_event;
        this.startDate = m_startDate;
        this.endDate = m_endDate;
        this.reason = m_reason;
        this.doCollection = m_doCollection;
    }

    public String getEvent() {
        return event;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getReason() {
        return reason;
    }

    public boolean doCollection() {
        return doCollection;
    }

    /**
     * True once the end of the blackout has passed.
     */
    public boolean isExpired() {
        // A null end never expires, and because after is strict the blackout is still live at the
        // exact end instant.
        return endDate != null && new Date().after(endDate);
    }
}
