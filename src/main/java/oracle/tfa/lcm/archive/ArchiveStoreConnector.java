package oracle.tfa.lcm.archive;

import java.nio.file.Path;

import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.LCMPolicy;

/**
 * Acts as a generic interface to connect to an archive store. Each subtype of the archive store
 * connector can access archive store in its way. A factory pattern is used to construct a connector
 * to a particular type of archive store.
 */
public abstract class ArchiveStoreConnector {
    // Interface methods/functions.

    /**
     * Creates ArchiveStoreConnector instance for type of archive store specified in the policy.
     *
     * @param policy LCMPolicy object.
     *
     * @return An instance of Archive store connector.
     */
    public static ArchiveStoreConnector build(LCMPolicy policy) throws LCMException {
        // Only the exact lowercase "nfs" is accepted; a null or any other type raises
        // LCMException, which ArchiveStore's constructor passes on to its caller.
        if ("nfs".equals(policy.archiveStoreType())) {
            return new NfsArchiveStoreConnector(policy);
        } else { // For now we suport only NFS.
            throw new LCMException("Unknown Archive Store Type");
        }
    }

    /**
     * Creates instance of ArchiveStoreConnector class.
     *
     * @param policy LCMPolicy
     */
    public ArchiveStoreConnector(LCMPolicy policy) {
        // Subclasses resolve store locations from this policy, e.g. the NFS connector joins every
        // path onto nfsArchiveLocation.
        m_policy = policy;
    }

    /**
     * Put (move or copy) the source file to archive store with the given file path.
     *
     * @param source Source path of the file in local machine.
     * @param target Target path of the file in archive store relative to the archive root path.
     * @param move   true to move, false to copy.
     *
     * @throws LCMException
     */
    public abstract void put(Path source, Path target, boolean move) throws LCMException;

    /**
     * Fetch the file from remote archive store path to local path.
     *
     * @param remotePath Remote path of the file in archive store.
     * @param localPath  Local path of the file after copying from remote path.
     *
     * @return true - successful, false - remote file not found.
     *
     * @throws LCMException
     */
    public abstract boolean get(Path remotePath, Path localPath) throws LCMException;

    // Method implementation & internal data of this class
    // All protected variables/methods can be accessed by this and any subclass objects.
    protected LCMPolicy m_policy;

}
