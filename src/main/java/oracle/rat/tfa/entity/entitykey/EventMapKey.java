/*
 * Composite key class for stored events. The KeyField numbers set the sort order: by timestamp
 * first, then file name, then str, then search string.
 */
package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

import java.util.Date;

/**
 * The key of a stored event: its time, file, line and the search string it matched.
 */
@Persistent
public class EventMapKey {

    @KeyField(1)
    private Date timestamp;

    @KeyField(2)
    private String fileName;

    @KeyField(3)
    private String str;

    @KeyField(4)
    private String searchString;

    /**
     * No-arg constructor for the persistence layer.
     */
    public EventMapKey() {
    }

    public EventMapKey(Date m_timestamp, String m_fileName, String m_str, String m_searchString) {
        this.timestamp = m_timestamp;
        this.fileName = m_fileName;
        this.str = m_str;
        this.searchString = m_searchString;
    }
}
