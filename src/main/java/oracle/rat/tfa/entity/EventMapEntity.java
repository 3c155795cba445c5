/*
 * Represents one log line that matched a search string, and persists it in the entity store under
 * a key made of time, file, line and search string. The key is built only in store, so it is null
 * until the first save. The other fields say how much log around the event a collection takes,
 * which extra components it adds, and whether the event still waits to be handled. compareTo
 * orders events by the same four fields, time first.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Date;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.entity.entitykey.EventMapKey;

/**
 * An event found in a log file: the line that matched a search string, with its time and file.
 */
@Entity
public class EventMapEntity implements Comparable<EventMapEntity> {

    @PrimaryKey
    private EventMapKey key;

    private Date timestamp;

    private String str;

    private String searchString;

    private long eventStartTrimBuffer;

    private long eventEndTrimBuffer;

    private String fileName;

    private List<String> extraComponents;

    private String eventName;

    private boolean notify;

    private boolean clusterwide;

    private Date processTime;

    /**
     * This starts true, so a new event counts as waiting until setProcessStatus(false) is called.
     */
    private boolean processStatus = true;

    public EventMapEntity(Date m_timestamp, String m_str, String m_searchString, long m_eventStartTrimBuffer,
            long m_eventEndTrimBuffer, String m_fileName, List<String> m_extraComponents, String m_eventName) {
        this.timestamp = m_timestamp;
        this.str = m_str;
        this.searchString = m_searchString;
        this.eventStartTrimBuffer = m_eventStartTrimBuffer;
        this.eventEndTrimBuffer = m_eventEndTrimBuffer;
        this.fileName = m_fileName;
        this.extraComponents = m_extraComponents;
        this.eventName = m_eventName;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * The matched line.
     */
    public String getStr() {
        return str;
    }

    /**
     * The full name of the file of the event, the key of its FileEntity.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Saves the event under its time, file, line and search string, replacing its earlier state.
     */
    public void store() {
        // The key is rebuilt from the fields on every call, so changing any of the four before
        // storing again writes a record under a new key and leaves the old one in place.
        key = new EventMapKey(timestamp, fileName, str, searchString);
        // A new accessor per call fetches the index each time, and the put replaces any record
        // already stored under the same key.
        new EventMapDA().pIdx.put(this);
    }

    /** Whether a mail is sent for the event. */
    public void setNotify(boolean m_notify) {
        this.notify = m_notify;
    }

    /** Whether a collection for the event covers all the hosts. */
    public void setClusterwide(boolean m_clusterwide) {
        this.clusterwide = m_clusterwide;
    }

    public String getSearchString() {
        return searchString;
    }

    /** The name of the event, e.g. ORA-00600: the search string's name with its error code. */
    public String getEventName() {
        return eventName;
    }

    /** The milliseconds of log before the event that a collection for it covers. */
    public long getEventStartTrimBuffer() {
        return eventStartTrimBuffer;
    }

    /** The milliseconds of log after the event that a collection for it covers. */
    public long getEventEndTrimBuffer() {
        return eventEndTrimBuffer;
    }

    /** The other components that a collection for the event also takes, or null. */
    public List<String> getExtraComponents() {
        return extraComponents;
    }

    public boolean isNotify() {
        return notify;
    }

    public boolean isClusterwide() {
        return clusterwide;
    }

    /** The time the event was handled. */
    public void setProcessTime(Date m_processTime) {
        this.processTime = m_processTime;
    }

    /** Whether the event still waits to be handled. */
    public void setProcessStatus(boolean m_processStatus) {
        this.processStatus = m_processStatus;
    }

    /** Events are ordered by their time, then by the rest of their key: file, line and search string. */
    public int compareTo(EventMapEntity other) {
        // All four fields must be non-null, or a NullPointerException is thrown. For example, of
        // two events at the same time in files a.log and b.log, a.log comes first whatever their
        // lines.
        int order = timestamp.compareTo(other.timestamp);
        if (order == 0) {
            order = fileName.compareTo(other.fileName);
        }
        if (order == 0) {
            order = str.compareTo(other.str);
        }
        // Search string is the last tie-break, so the result is 0 only when all four key fields
        // match.
        return order != 0 ? order : searchString.compareTo(other.searchString);
    }
}
