package oracle.rat.tfa.entity;

import java.util.Date;
import java.util.List;

/**
 * An event found in a log file: the line that matched a search string, with its time and file.
 */
public class EventMapEntity {

    private Date timestamp;

    private String str;

    private String searchString;

    private long eventStartTrimBuffer;

    private long eventEndTrimBuffer;

    private String fileName;

    private List<String> extraComponents;

    private String eventName;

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
}
