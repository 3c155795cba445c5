/*
 * Splits oversized RDBMS log files in one directory by moving each aside under a timestamped name,
 * and queues both small and moved files for archiving. segment lists the directory once. A first
 * filter archives files that need no segmenting and lets the rest through. anyMatch then renames
 * and archives each remaining file, ending the stream early on a stop request or an archive
 * failure.
 */
package oracle.tfa.lcm.segment;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.util.Output;
import oracle.tfa.lcm.LCMDriver;
import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.LCMPolicy;
import oracle.tfa.lcm.archive.ArchiveFilesManager;
import oracle.tfa.lcm.common.LCMUtils;

public class RdbmsComponentLogSegmenter extends ComponentLogSegmenter
{
  private List<String> m_logInfo = null;

  public RdbmsComponentLogSegmenter(String lcmHome, LCMPolicy policy, ArchiveFilesManager manager, TFADirectory dir) throws LCMException
  {
    super(lcmHome, policy, manager, dir);
    // Tags depend only on the directory, so they are computed once here and logInfo returns them
    // for every file.
    m_logInfo = LCMUtils.getLogInfo(dir);
    Output.printTrace("directory path" + dir.getDirectoryPath() + ", logInfo = " + m_logInfo, 3);
  }

  public String component()
  {
    return "RDBMS";
  }

  public List<String> logInfo(Path file)
  {
    return m_logInfo;
  }

  public void segment() throws LCMException {
    LocalDateTime currentTime = LocalDateTime.now();
    // The suffix is fixed for the whole run and has the shape _yyyyMMdd-HHmmss, which
    // alreadySegregatedPattern recognises so renamed files are not segmented again on later runs.
    String rightSuffix = String.format("_%4d%02d%02d-%02d%02d%02d", currentTime.getYear(), currentTime.getMonthValue(), currentTime.getDayOfMonth(), currentTime.getHour(), currentTime.getMinute(), currentTime.getSecond());

    // The policy limit is multiplied by 1024 to compare with File.length in bytes; logDetail
    // supplies an empty map.
    long maxBytes = policy().maxLogSize(logDetail()) * 1024;
    Pattern alreadySegregatedPattern = Pattern.compile(".*_[0-9]{8}-[0-9]{6}$");
    String destDir = getDestDir();
    Path srcDir = FileSystems.getDefault().getPath(tfaDir().getDirectoryPath());
    try {
      try (Stream<Path> paths = Files.list(srcDir)) {
        // Oversized files not yet segmented pass on to be segmented; all other files are queued for archiving
        boolean shouldStop = paths.filter(p -> {
          if (LCMDriver.lcmState() == LCMDriver.LCMState.STOP_REQUESTED) {
            Output.printTrace("return tru as LCMState.STOP_REQUESTED", 2);
            return true;
          }
          boolean passOn = true;
          File f = p.toFile();
          // Directories, files under the limit and already-suffixed files are not segmented; of
          // these, only regular files are archived.
          if ((f.isDirectory()) || (f.length() < maxBytes) || (alreadySegregatedPattern.matcher(f.getPath()).matches())) {
            if (!f.isDirectory())
              checkAndAddFileForArchive(p);
            // After an archive failure the path is passed on, so anyMatch sees it, finds the error
            // flag set and returns true, ending the stream.
            if (!this.m_archiveError)
              passOn = false;
          }
          return passOn;
        })
        .anyMatch(p -> {
          if (LCMDriver.lcmState() == LCMDriver.LCMState.STOP_REQUESTED) {
            Output.printTrace("return tru as LCMState.STOP_REQUESTED", 2);
            return true;
          }
          boolean stop = true;
          if (!this.m_archiveError) {
            try {
              // Move the file aside under a timestamped name and archive the copy
              Path dest = FileSystems.getDefault().getPath(destDir, p.getFileName().toString() + rightSuffix);
              Output.printTrace("copying " + p + " to " + dest, 3);

              Path arcPath = Files.copy(p, dest);
              // The source is deleted only after the copy succeeds; a copy failure leaves the
              // original in place, and the IOException is logged without stopping.
              Files.delete(p);

              checkAndAddFileForArchive(arcPath);
              if (!this.m_archiveError)
                stop = false;
            }
            catch (IOException e) {
              Output.printTrace("IOException with msg " + e.getMessage() + " occurred while segmenting " + p, 3);
              stop = false;
            }
          }
          return stop;
        });

        // An archive failure takes precedence over a stop request and is raised as an
        // LCMException, while IOExceptions from listing the directory are only logged.
        if (this.m_archiveError) {
          Output.printTrace("Archive Error occured. so, stoped segmenting files in directory " + srcDir, 1);
          throw new LCMException("Archive Error occured. so, stoped segmenting files in directory " + srcDir);
        }if (shouldStop)
          Output.printTrace("LCM stop is requested so, stoped segmenting files in directory " + srcDir, 2);
      }
    }
    catch (IOException e) {
      Output.printTrace("IOException with msg " + e.getMessage() + " occurred while processing stream of dir " + srcDir, 1);
      e.printStackTrace();
    }
  }

  private Map<String, String> logDetail()
  {
    return new HashMap<>();
  }

  private String getDestDir()
  {
    return tfaDir().getDirectoryPath();
  }
}
