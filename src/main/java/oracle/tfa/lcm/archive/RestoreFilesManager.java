/*
 * Restores the archives of a time window. ArchiveStore.instance picks the store for the policy and
 * findArchives lists the matching archives. Each archive is then copied to a local zip, extracted
 * entry by entry under lcmHome, and deleted. Any I/O failure stops the run with an LCMException
 * and leaves the files already restored in place.
 */
package oracle.tfa.lcm.archive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.rat.tfa.util.Output;
import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.LCMPolicy;

/**
 * Brings archived files back from the archive store: each archive of a time range is fetched into
 * the LCM home and its files are unpacked there, under the paths they have in the archive
 * (&lt;host&gt;/&lt;last path elements of the original&gt;).
 */
public class RestoreFilesManager {

    public RestoreFilesManager(LCMPolicy policy) {
        m_policy = policy;
    }

    /**
     * Restores the files of every archive whose time lies in [from, to].
     */
    public void restore(LocalDateTime from, LocalDateTime to) throws LCMException {
        ArchiveStore store = ArchiveStore.instance(m_policy);
        Path lcmHome = Paths.get(m_policy.lcmHome());
        try {
            Files.createDirectories(lcmHome);
            List<Path> archives = store.findArchives(from, to);
            Output.printTrace("restoring " + archives.size() + " archives from " + from + " to " + to, 3);
            for (Path archive : archives) {
                // The local copy keeps the archive's file name inside lcmHome, next to the
                // extracted tree.
                Path localZip = lcmHome.resolve(archive.getFileName());
                store.restore(archive, localZip);
                try (InputStream in = Files.newInputStream(localZip);
                    ZipInputStream zipIn = new ZipInputStream(in)) {
                    ZipEntry entry;
                    while ((entry = zipIn.getNextEntry()) != null) {
                        Path target = Paths.get(lcmHome.toString(), entry.getName());
                        Files.createDirectories(target.getParent());
                        // Copies only the current entry's bytes, since ZipInputStream ends the
                        // stream at each entry boundary; existing files are overwritten.
                        Files.copy(zipIn, target, StandardCopyOption.REPLACE_EXISTING);
                        if (entry.getLastModifiedTime() != null) {
                            // Keeps the archived modification time instead of the time of the
                            // restore.
                            Files.setLastModifiedTime(target, entry.getLastModifiedTime());
                        }
                        Output.printTrace("restored " + target, 3);
                    }
                }
                // Skipped when extraction throws, so a failed run can leave the downloaded zip in
                // lcmHome.
                Files.delete(localZip);
            }
        } catch (IOException e) {
            throw new LCMException("exception while restoring archives from " + from + " to " + to + ": " + e.getMessage(), e);
        }
    }

    private LCMPolicy m_policy = null;
}
