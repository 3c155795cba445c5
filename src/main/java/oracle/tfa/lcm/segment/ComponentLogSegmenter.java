/*
 * Base for per-component log segmenters. build picks a subclass from the directory's components,
 * and the subclass's segment walks the directory. Each file it yields goes through
 * checkAndAddFileForArchive to the shared archive manager, tagged with the subclass's logInfo. A
 * failed archive call sets m_archiveError, which subclasses read to halt further work.
 */
package oracle.tfa.lcm.segment;

import java.nio.file.Path;
import java.util.List;

import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.util.Output;
import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.LCMPolicy;
import oracle.tfa.lcm.archive.ArchiveFilesManager;

public abstract class ComponentLogSegmenter implements AutoCloseable
{
  private String m_lcmHome;
  private LCMPolicy m_policy;
  private TFADirectory m_dir;
  private ArchiveFilesManager m_archiver;
  protected boolean m_archiveError = false;

  public ComponentLogSegmenter(String lcmHome, LCMPolicy policy, ArchiveFilesManager manager, TFADirectory dir) throws LCMException
  {
    m_lcmHome = lcmHome;
    m_policy = policy;
    m_dir = dir;
    m_archiver = manager;
  }

  public static ComponentLogSegmenter build(String lcmHome, LCMPolicy policy, ArchiveFilesManager manager, TFADirectory dir) throws LCMException
  {
    // Only directories whose components include RDBMS get a segmenter; any other mix throws.
    if(dir.getComponents().contains("RDBMS"))
      return new RdbmsComponentLogSegmenter(lcmHome, policy, manager, dir);
    else
      throw new LCMException("No such [" + dir.getComponents() + "] ComponentLogSegmenter");
  }

  public abstract void segment() throws LCMException;

  public abstract String component();

  public abstract List<String> logInfo(Path path);

  public void checkAndAddFileForArchive(Path file)
  {
    try
    {
      m_archiver.checkAndAddFileForArchive(file, logInfo(file));
    } catch (LCMException e) {
      Output.printTrace("lcmEx with msg " + e.getMessage() + " occurred with path " + file, 3);
      e.printStackTrace();
      // The flag is never cleared, so one failure stays visible for the rest of this segmenter's
      // life.
      m_archiveError = true;
    }
  }

  public void close()
  {
  }

  public LCMPolicy policy()
  {
    return m_policy;
  }

  public TFADirectory tfaDir()
  {
    return m_dir;
  }

  public String lcmHome()
  {
    return m_lcmHome;
  }
}
