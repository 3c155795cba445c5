package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * A file known to the daemon, keyed by its full name, with the component and database it belongs
 * to.
 */
@Entity
public class FileEntity {

    @PrimaryKey
    private String fileName;

    private String component;

    private String database;

    public FileEntity() {
    }

    public FileEntity(String m_fileName, String m_component, String m_database) {
        this.fileName = m_fileName;
        this.component = m_component;
        this.database = m_database;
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
}
