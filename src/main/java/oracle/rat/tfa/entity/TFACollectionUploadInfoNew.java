/*
 * Persistent upload ledger: one row for each collection id, holding the set of files uploaded for
 * it. The set is kept as given and handed back as given, so the caller and this entity share it.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Set;

/**
 * The upload ledger of one collection: its id and the files uploaded for it.
 */
@Entity
public class TFACollectionUploadInfoNew {

    @PrimaryKey
    private String collectionID;

    /**
     * The constructor stores this reference, not a copy.
     */
    private Set<CollectionUploadFile> collections;

    /**
     * No-arg constructor for the persistence layer.
     */
    public TFACollectionUploadInfoNew() {
    }

    public TFACollectionUploadInfoNew(String m_collectionID, Set<CollectionUploadFile> m_collections) {
        this.collectionID = m_collectionID;
        this.collections = m_collections;
    }

    public String getCollectionID() {
        return collectionID;
    }

    /**
     * The files of the collection; the live set, so changes show in this entity.
     */
    public Set<CollectionUploadFile> getCollections() {
        return collections;
    }
}
