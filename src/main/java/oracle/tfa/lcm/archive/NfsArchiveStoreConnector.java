package oracle.tfa.lcm.archive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.LCMPolicy;

/**
 * Archive store on a file system path: every store path is resolved under the policy's
 * nfsArchiveLocation.
 */
public class NfsArchiveStoreConnector extends ArchiveStoreConnector {
    /**
     * Constructor of this class.
     *
     * @param policy LCMPolicy object.
     */
    public NfsArchiveStoreConnector(LCMPolicy policy) {
        super(policy);
    }

    /**
     * Store a file in archive store.
     *
     * @param source Source path of the file in local machine.
     * @param target Target path of the file in archive store.
     * @param move   true to move, false to copy.
     *
     * @throws LCMException
     */
    @Override
    public void put(Path source, Path target, boolean move) throws LCMException {
        Path remotePath = Paths.get(m_policy.nfsArchiveLocation(), target.toString());
        try {
            // Ensure that all directories must exist in archive store path.
            Files.createDirectories(remotePath.getParent());
            if (move) {
                // Existing files are overwritten, which is how metadata layers are replaced on
                // each archive. After a move the source no longer exists.
                Files.move(source, remotePath, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.copy(source, remotePath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new LCMException("exception while storing " + source + " to " + remotePath, e);
        }
    }

    /**
     * delete the given file in archive store
     *
     * @param remoteFile Remote path of the file in archive store.
     *
     * @throws LCMException
     */
    public void delete(Path remoteFile) throws LCMException {
        // Not supported; does nothing.
    }

    /**
     * Fetch the file from remote archive store path to local path.
     *
     * @param remotePath Remote path of the file in archive store.
     * @param localPath  Local path of the file after copying from remote path.
     *
     * @return true if the file was retrieved successfully, false if the archive is not found.
     *
     * @throws LCMException
     */
    @Override
    public boolean get(Path remotePath, Path localPath) throws LCMException {
        Path fullPath = Paths.get(m_policy.nfsArchiveLocation(), remotePath.toString());
        try {
            // A missing file is reported as false rather than as an exception, so callers can
            // treat it as an empty layer. If existence cannot be determined, notExists is false
            // and the copy below raises the error.
            if (Files.notExists(fullPath)) {
                return false;
            }
            // Any earlier local copy is overwritten.
            Files.copy(fullPath, localPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new LCMException("exception while fetching " + fullPath + " to " + localPath, e);
        }
        return true;
    }
}
