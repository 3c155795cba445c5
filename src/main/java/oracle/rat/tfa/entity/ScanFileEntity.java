/*
 * Persistent row marking one file as tailed by the real-time scanner. Its rows live in the primary
 * index of the entity store that DbManager holds, and they are added one at a time with store and
 * removed in batches with deleteScanEntities.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Vector;

import oracle.rat.tfa.singletons.DbManager;

/**
 * A file that the real-time scanner tails, keyed by its full name (the key of its FileEntity).
 */
@Entity
public class ScanFileEntity {

    @PrimaryKey
    private String fileName;

    public ScanFileEntity() {
    }

    public ScanFileEntity(String m_fileName) {
        this.fileName = m_fileName;
    }

    /**
     * Fetches the primary index from the shared DbManager store on every call rather than keeping
     * it in a field.
     */
    private static PrimaryIndex<String, ScanFileEntity> index() {
        return DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, ScanFileEntity.class);
    }

    /**
     * Saves the row.
     */
    public void store() {
        // A put on an existing file name replaces that row, so storing the same file twice leaves
        // one row.
        index().put(this);
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Deletes the rows of these files.
     */
    public static void deleteScanEntities(Vector<String> fileNames) {
        PrimaryIndex<String, ScanFileEntity> pIdx = index();
        for (String fileName : fileNames) {
            // Deleting a name that has no row does nothing and does not stop the loop.
            pIdx.delete(fileName);
        }
    }
}
