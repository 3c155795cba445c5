/*
 * Persistent row of one log file, keyed by its full name, with where it belongs, its last seen
 * size and time, and how far scanning has got. Callers change it through the setters and then call
 * store to write the whole object as the file's row. setFileState records what the file looks like
 * now. The offset, offsetFromTimeStamp, analysisTimestamp, firstTime and datePattern fields record
 * scan progress so a later scan can go on from where the last one stopped.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Date;

import oracle.rat.tfa.db.DataAccessor.FileEntityDA;

/**
 * A file known to the daemon, keyed by its full name, with the component and database it belongs
 * to.
 */
@Entity
public class FileEntity {

    /**
     * The full path is the key, so storing another object with the same name replaces that file's
     * row instead of adding a second one.
     */
    @PrimaryKey
    private String fileName;

    private String component;

    private String database;

    private String shortName;

    private String type;

    /**
     * Starts as "" so rows made by the no-arg or three-argument constructor report an empty
     * instance rather than null. The seven-argument constructor overwrites it with whatever it is
     * given, null included.
     */
    private String instance = "";

    private String hostname;

    /**
     * fileSize and lastModified are written only together, by setFileState.
     */
    private long fileSize;

    private long numberOfLines;

    private Date lastModified;

    /**
     * Set by setFileState to the same Date object as lastModified.
     */
    private Date lastTime;

    /** A trimmed copy of a log, which is not tailed. */
    public boolean isTrimFile;

    /**
     * Only setAnalysisStarted changes this, and only to true; no code here sets it back to false.
     */
    private boolean analysisStarted;

    private Date analysisTimestamp;

    private Date firstTime;

    /**
     * Read together with offsetFromTimeStamp: the byte position plus the characters read since the
     * last dated line mark where a resumed scan starts.
     */
    private long offset;

    private int offsetFromTimeStamp;

    private Integer fileYear;

    private String datePattern;

    private boolean useDfOnly;

    private String alsoCollectFor;

    /**
     * The persistence layer uses this no-arg constructor to rebuild stored rows.
     */
    public FileEntity() {
    }

    public FileEntity(String m_fileName, String m_component, String m_database) {
        this.fileName = m_fileName;
        this.component = m_component;
        this.database = m_database;
    }

    /**
     * A file found in a registered directory: its full and short name, its type, the component,
     * database and instance it belongs to, and the host it is on.
     */
    public FileEntity(String m_fileName, String m_shortName, String m_type, String m_component, String m_database,
            String m_instance, String m_hostname) {
        // Chains to the three-argument constructor so the key, component and database are assigned
        // in one place before the rest.
        this(m_fileName, m_component, m_database);
        this.shortName = m_shortName;
        this.type = m_type;
        this.instance = m_instance;
        this.hostname = m_hostname;
    }

    public String getFileName() {
        return fileName;
    }

    public String getComponent() {
        return component;
    }

    public String getDatabase() {
        return database;
    }

    /**
     * Saves the file's row, replacing its earlier state.
     */
    public void store() {
        // Makes a new FileEntityDA on every call. Code storing many files can build one accessor
        // and pass it to store(FileEntityDA) instead.
        store(new FileEntityDA());
    }

    public void store(FileEntityDA da) {
        // The whole object is written. A field left at its default on this instance overwrites
        // whatever the stored row held, so load the row before changing and storing it.
        da.pIdx.put(this);
    }

    public String getShortName() {
        return shortName;
    }

    public String getType() {
        return type;
    }

    public String getInstance() {
        return instance;
    }

    public String getHostname() {
        return hostname;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getNumberOfLines() {
        return numberOfLines;
    }

    public Date getLastModified() {
        return lastModified;
    }

    /**
     * The time of the file's last line, as far as it is known (the time it was last written).
     */
    public Date getLastTime() {
        return lastTime;
    }

    /**
     * Records the size and the time of the last change of the file as it is now.
     */
    public void setFileState(long m_fileSize, Date m_lastModified) {
        this.fileSize = m_fileSize;
        this.lastModified = m_lastModified;
        // lastTime gets the same reference as lastModified, so after this call getLastTime and
        // getLastModified return the same Date object.
        this.lastTime = m_lastModified;
    }

    public boolean getAnalysisStarted() {
        return analysisStarted;
    }

    public void setAnalysisStarted() {
        // A one-way flag: calling it again changes nothing.
        this.analysisStarted = true;
    }

    /** The time of the last line scanned, where a scan goes on from. */
    public Date getAnalysisTimestamp() {
        return analysisTimestamp;
    }

    public void setAnalysisTimestamp(Date m_analysisTimestamp) {
        this.analysisTimestamp = m_analysisTimestamp;
    }

    /** The time of the file's first dated line. */
    public Date getFirstTime() {
        return firstTime;
    }

    public void setFirstTimestamp(Date m_firstTime) {
        this.firstTime = m_firstTime;
    }

    /** The byte offset where the last scan stopped. */
    public long getOffset() {
        return offset;
    }

    public void setOffset(long m_offset) {
        this.offset = m_offset;
    }

    /** The characters read since the last dated line when the last scan stopped. */
    public int getOffsetFromTimeStamp() {
        return offsetFromTimeStamp;
    }

    public void setOffsetFromTimeStamp(int m_offsetFromTimeStamp) {
        this.offsetFromTimeStamp = m_offsetFromTimeStamp;
    }

    /** The year of dates written without one, or null when it is not known. */
    public Integer getFileYear() {
        return fileYear;
    }

    /** The expression of the date pattern that dates the file's lines, once it is known. */
    public String getDatePattern() {
        return datePattern;
    }

    public void setDatePattern(String m_datePattern) {
        this.datePattern = m_datePattern;
    }

    /** Whether only the file's own date pattern may date its lines. */
    public boolean isUseDfOnly() {
        return useDfOnly;
    }

    /** The other component whose logs a collection of this file also takes, or null. */
    public String getAlsoCollectFor() {
        return alsoCollectFor;
    }
}
