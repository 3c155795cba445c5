/*
 * Persistent schedule row whose key joins profile type, time category and command id with ':'. The
 * static key method builds that text for both the constructor and lookups. The setters change only
 * the object, so a caller must store it for a new last-run or last-purge time to be kept.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Date;

/**
 * The stored schedule of one DB-utility member, keyed by profile type, time category and command
 * id: how often it runs and how long its data is kept (time categories such as "5m" or "7d"), and
 * when it last ran and was last purged.
 */
@Entity
public class TFADbUtlSchedule {

    /**
     * Text of the form "pType:categoryId:commandId", always built by key().
     */
    @PrimaryKey
    private String key;

    private String timeCategory;

    private String purgeTimeCategory;

    /**
     * Together with timeCategory, this is what a caller uses to judge whether the command is due
     * again.
     */
    private Date scheduleLastRun;

    private Date scheduleLastPurge;

    public TFADbUtlSchedule() {
    }

    /**
     * Uses key() so a row built here has exactly the key a lookup through key() computes.
     */
    public TFADbUtlSchedule(String m_pType, String m_categoryId, String m_commandId) {
        this.key = key(m_pType, m_categoryId, m_commandId);
    }

    /**
     * The primary key of the schedule of that profile type, time category and command id.
     */
    public static String key(String pType, String categoryId, String commandId) {
        // Plain concatenation, so key("p", "5m", "c1") gives "p:5m:c1". A null part becomes the
        // text "null".
        return pType + ":" + categoryId + ":" + commandId;
    }

    public String getTimeCategory() {
        return timeCategory;
    }

    public void setTimeCategory(String m_timeCategory) {
        this.timeCategory = m_timeCategory;
    }

    public String getPurgeTimeCategory() {
        return purgeTimeCategory;
    }

    public void setPurgeTimeCategory(String m_purgeTimeCategory) {
        this.purgeTimeCategory = m_purgeTimeCategory;
    }

    public Date getScheduleLastRun() {
        return scheduleLastRun;
    }

    public void setScheduleLastRun(Date m_scheduleLastRun) {
        this.scheduleLastRun = m_scheduleLastRun;
    }

    /**
     * There is no getter for this field in this class.
     */
    public void setScheduleLastPurge(Date m_scheduleLastPurge) {
        this.scheduleLastPurge = m_scheduleLastPurge;
    }
}
