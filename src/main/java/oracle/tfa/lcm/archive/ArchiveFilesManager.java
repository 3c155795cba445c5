/*
 * Moves log files older than a retention cutoff into a zip archive, using a background thread to
 * do the zipping. The caller's thread passes candidate files to checkAndAddFileForArchive, which
 * serializes an ArchiveFile into a pipe. run, started by the constructor, reads each one, copies
 * the file into a temporary zip under the LCM home and records its path in a list file.
 * closeOutputPipe ends the stream so the reader loop stops; archive then finishes the zip, hands
 * it to ArchiveStore, deletes the recorded source files and appends a row to a per-host stats CSV,
 * while abort discards the temporary files when nothing was zipped.
 */
package oracle.tfa.lcm.archive;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.rat.tfa.util.Output;
import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.LCMPolicy;

public class ArchiveFilesManager extends Thread implements AutoCloseable
{
  /**
   * The cutoff is now minus the policy's retention period for this log info. The thread is started
   * only after every field is assigned, so run sees them all through the happens-before edge of
   * Thread.start.
   */
  public ArchiveFilesManager(String dir, List<String> logInfo) throws LCMException
  {
    m_policy = LCMPolicy.instance();
    try {
      m_logInfo = logInfo;
      m_dir = Paths.get(dir);

      Period retentionPeriod = m_policy.localRetentionPeriod(m_logInfo);
      m_startTime = LocalDateTime.now();
      m_cutOffDt = m_startTime.minus(retentionPeriod);
      m_cutOffEpochSecond = m_cutOffDt.atZone(ZoneId.systemDefault()).toEpochSecond();

      // The suffix is built from the cutoff time, and the last field is in tenths of a
      // millisecond; a nano value of 123456789 divided by 100000 gives 1234, so the suffix ends in
      // ".1234".
      m_dtExtn = String.format("_%4d%02d%02d-%02d%02d%02d.%04d",
                  m_cutOffDt.getYear(), m_cutOffDt.getMonthValue(), m_cutOffDt.getDayOfMonth(),
                  m_cutOffDt.getHour(), m_cutOffDt.getMinute(), m_cutOffDt.getSecond(),
                  m_cutOffDt.getNano()/100000);

      m_archivePathsOPipe = new PipedOutputStream();

      m_archivePathsIPipe = new PipedInputStream(m_archivePathsOPipe);

      // The output stream must be built first because its constructor writes the serialization
      // header into the pipe, and the ObjectInputStream constructor blocks until it has read that
      // header; in the reverse order this single thread would wait forever.
      m_archiveOut = new ObjectOutputStream(m_archivePathsOPipe);
      m_archiveIn = new ObjectInputStream(m_archivePathsIPipe);

      Files.createDirectories(Paths.get(m_policy.lcmHome()));
      m_tmpZipFilePath = Paths.get(m_policy.lcmHome(), m_policy.hostname() + m_dtExtn + ".zip");
      m_zipFileOut = new FileOutputStream(m_tmpZipFilePath.toFile());
      m_zipOut = new ZipOutputStream(m_zipFileOut);

      // The list file shares the zip's suffix, which ties each list to the zip it describes.
      m_archivedFilesLst = Paths.get(m_policy.lcmHome(), m_policy.hostname() + "_archivedFiles" + m_dtExtn + ".txt");
      m_archivedFilesLstWriter = new PrintWriter(m_archivedFilesLst.toFile());

      // The CSV is opened in append mode, so earlier runs' rows are kept; the header is written
      // only when the file is first created.
      if(!Paths.get(m_policy.lcmHome(), m_policy.hostname() + "_archiveStats.csv").toFile().exists())
      {
        m_archiveStatsWriter = new PrintWriter(new FileWriter(Paths.get(m_policy.lcmHome(), m_policy.hostname() + "_archiveStats.csv").toFile(), true));
        printArchiveStatsHeader();
      }
      else
        m_archiveStatsWriter = new PrintWriter(new FileWriter(Paths.get(m_policy.lcmHome(), m_policy.hostname() + "_archiveStats.csv").toFile(), true));

    }
    catch(IOException ex)
    {
      throw new LCMException("coundn't create archive pipes", ex);
    }

    Output.printTrace("Starting ArchiveiFilesManager thread", 3);
    start();

    // Not being enabled does not stop the thread or the temp files; checkAndAddFileForArchive
    // simply queues nothing while the location is unset.
    if(!archiveEnabled())
      Output.printTrace("Archive location is not yet set. Files will not be archived untill it is set", 1);
  }

  /**
   * The stats writer is a PrintWriter without autoflush, so rows written by printArchiveStats may
   * only reach disk when it is closed here.
   */
  public void close()
  {
    // Resources close in reverse order of declaration, so the stats writer, the list writer and zip
    // streams close before the pipes.
    try(OutputStream archivePathsOPipe = m_archivePathsOPipe;
        OutputStream archiveOut = m_archiveOut;
        InputStream archivePathsIPipe = m_archivePathsIPipe;
        InputStream archiveIn = m_archiveIn;
        FileOutputStream zipFileOut = m_zipFileOut;
        ZipOutputStream zipOut = m_zipOut;
        PrintWriter archivedFilesLstWriter = m_archivedFilesLstWriter;
        PrintWriter archiveStatsWriter = m_archiveStatsWriter)
    {

    }
    catch(IOException e)
    {
      Output.printTrace("Exception(" + e.getMessage() + ") while closing streams", 1);
    }
  }

  /**
   * Closing the writing end makes the reader's readObject throw EOFException, which is how run
   * learns that no more files are coming. Counters and the zip should only be used after that.
   */
  public void closeOutputPipe()
  {
    try(OutputStream archivePathsOPipe = m_archivePathsOPipe;
        OutputStream archiveOut = m_archiveOut)
    {

    }
    catch(IOException e)
    {
      Output.printTrace("Exception(" + e.getMessage() + ") while closing output pipe", 1);
    }

  }

  /**
   * The logInfo parameter is not read; each queued ArchiveFile carries the log info given to the
   * constructor.
   */
  public void checkAndAddFileForArchive(Path filePath, List<String> logInfo) throws LCMException
  {
    //Condition to archive a file - its modified time is not later than cutoff

    //if archive is not enabled, then we don't add it for archiving
    if(!archiveEnabled())
      return;

    // lastModified is in milliseconds and is truncated to whole seconds. A file whose modified
    // second equals the cutoff second is still archived; only strictly later files are skipped.
    long lastModifiedEpochSecond = filePath.toFile().lastModified() / 1000;
    if(lastModifiedEpochSecond > m_cutOffEpochSecond)
      return;

    try
    {
      //NOTE: writing to the pipe blocks until the archiver thread reads from it
      Output.printTrace("adding filePath, " + filePath + ", to archive", 3);
      m_archiveOut.writeObject(new ArchiveFile(filePath, m_logInfo));
      // reset clears the stream's table of already written objects, so it does not keep a
      // reference to every ArchiveFile sent and each object is written out in full.
      m_archiveOut.reset();
    }
    catch(IOException ex)
    {
      Output.printTrace("IOException(" + ex.getMessage() + ") occured while adding " + filePath + " for archiving", 1);
      throw new LCMException("Exception while adding " + filePath + " for archiving", ex);
    }
  }

  /**
   * This depends on run having finished, because it reads the counters and closes the zip stream
   * that run writes to.
   */
  public void archive()
  {
    if(m_numberOfFiles == 0)
    {
      abort();
      return;
    }

    // The zip stream is declared after its file stream, so it closes first and writes the zip's
    // central directory before the file is closed. Without this, ArchiveStore would get an
    // incomplete zip.
    try(FileOutputStream zipFileOut = m_zipFileOut; ZipOutputStream zipOut = m_zipOut; PrintWriter archivedFilesLstWriter = m_archivedFilesLstWriter)
    {

    }
    catch(IOException e)
    {
      Output.printTrace("Exception(" + e.getMessage() + ") while closing streams", 1);
    }

    try
    {
      // If ArchiveStore throws, control jumps to the outer catch, so no source files are deleted
      // and no stats row is written.
      ArchiveStore.instance(m_policy).archive(m_cutOffDt, m_dir, m_tmpZipFilePath);

      Output.printTrace("deleting files in " + m_archivedFilesLst, 3);
      try(BufferedReader br = Files.newBufferedReader(m_archivedFilesLst))
      {
        String line = null;

        // Each listed path is deleted on its own, so one failed deletion is logged and the rest
        // still go ahead.
        while((line = br.readLine()) != null)
        {
          try
          {
            Files.delete(Paths.get(line));
          }
          catch(IOException ex)
          {
            Output.printTrace("IOException(" + ex.getMessage() + ") occured while deleting archive file " + line, 1);
          }
        }

        // The stats row is written only if the whole list was read without an IOException.
        printArchiveStats();
      }
      catch(IOException ex)
      {
        ex.printStackTrace();
        Output.printTrace("IOException(" + ex.getMessage() + ") occured while reading " + m_archivedFilesLst, 1);
      }
    }
    catch(LCMException ex)
    {

      Output.printTrace("IOException(" + ex.getMessage() + ") occured while archiving " + m_tmpZipFilePath, 1);
      ex.printStackTrace();
    }
  }

  /**
   * Instead of ArchiveStore, this variant moves the zip itself into a host/year/month/day tree
   * under the NFS location. Unlike archive, it writes the stats row even when reading the list
   * fails.
   */
  public void archive_old()
  {
    //if no files were archived, then nothing to do
    if(m_numberOfFiles == 0)
    {
      //delete archived files list, temp zip file path etc. if exists
      abort();
      return;
    }

    Output.printTrace("archiving zip file", 3);

    try(FileOutputStream zipFileOut = m_zipFileOut; ZipOutputStream zipOut = m_zipOut; PrintWriter archivedFilesLstWriter = m_archivedFilesLstWriter)
    {

    }
    catch(IOException e)
    {
      Output.printTrace("Exception(" + e.getMessage() + ") while closing streams", 1);
    }

    LocalDateTime cutOffDt = m_cutOffDt;
    String year = Integer.toString(cutOffDt.getYear());
    // Month and day are not zero-padded, so March gives a directory named "3", not "03".
    String month = Integer.toString(cutOffDt.getMonthValue());
    String day = Integer.toString(cutOffDt.getDayOfMonth());
    Path archiveDirLoc = Paths.get(m_policy.nfsArchiveLocation(), m_policy.hostname(), year, month, day);
    Path yearMetadataFile = Paths.get(m_policy.nfsArchiveLocation(), m_policy.hostname(), year, "metadata.json");
    Path monthMetadataFile = Paths.get(m_policy.nfsArchiveLocation(), m_policy.hostname(), year, month, "metadata.json");
    Path dayMetadataFile = Paths.get(m_policy.nfsArchiveLocation(), m_policy.hostname(), year, month, day, "metadata.json");

    String subComp = "";
    // With a second log info entry such as "abcdef", substring(3) gives "def" and subComp becomes
    // "_rdbms_def_".
    if(m_logInfo.size() > 1)
      subComp = "_rdbms_" + m_logInfo.get(1).substring(3) + "_";

    // Since m_dtExtn also begins with an underscore, a name with a sub component contains two
    // underscores in a row before the date.
    Path archiveFile = Paths.get(archiveDirLoc.toString(), m_policy.hostname() + subComp + m_dtExtn + ".zip");

    try
    {
      Output.printTrace("copying zip file " + m_tmpZipFilePath + " to " + archiveFile, 3);
      Files.createDirectories(archiveDirLoc);

      if(Files.exists(archiveDirLoc))
      {
      }

      // Files.move without REPLACE_EXISTING fails if the target exists; the IOException is caught
      // below and no source files are deleted.
      Files.move(m_tmpZipFilePath, archiveFile);

      Output.printTrace("deleting files in " + m_archivedFilesLst, 3);
      try(BufferedReader br = Files.newBufferedReader(m_archivedFilesLst))
      {
        String line = null;

        while((line = br.readLine()) != null)
        {
          try
          {
            Files.delete(Paths.get(line));
          }
          catch(IOException ex)
          {
            Output.printTrace("IOException(" + ex.getMessage() + ") occured while deleting archive file " + line, 1);
          }
        }
      }
      catch(IOException ex)
      {
        Output.printTrace("IOException(" + ex.getMessage() + ") occured while reading " + m_archivedFilesLst, 1);
      }

      //also dump archive information in to archive stats file
      printArchiveStats();
    }
    catch(IOException ex)
    {
      Output.printTrace("IOException(" + ex.getMessage() + ") occured while archiving files to " + archiveFile, 1);
      ex.printStackTrace();
    }
  }

  /**
   * Closes the zip and list writers before deleting them. Each deletion is tried separately, so a
   * missing list file does not stop the temp zip from being removed.
   */
  public void abort()
  {
    try(FileOutputStream zipFileOut = m_zipFileOut;
        ZipOutputStream zipOut = m_zipOut;
        PrintWriter archivedFilesLstWriter = m_archivedFilesLstWriter)
    {

    }
    catch(IOException e)
    {
      Output.printTrace("Exception(" + e.getMessage() + ") while closing streams", 1);
    }

    try
    {
      Files.delete(m_archivedFilesLst);
    }
    catch(IOException ex)
    {
      Output.printTrace("IOException(" + ex.getMessage() + ") occured while deleting " + m_archivedFilesLst, 1);
      ex.printStackTrace();
    }

    try
    {
      Files.delete(m_tmpZipFilePath);
    }
    catch(IOException ex)
    {
      Output.printTrace("IOException(" + ex.getMessage() + ") occured while deleting " + m_tmpZipFilePath, 1);
      ex.printStackTrace();
    }
  }

  /**
   * Runs until the pipe reports end of stream. It is the only code that writes the zip, the list
   * file and the two counters.
   */
  public void run()
  {
    setName("ArchiveFilesManagerThread-" + getId());
    Object obj = null;

    byte[] buf = new byte[4096];
    int bytesRead = 0;

    try
    {
    
      // The normal way out is the EOFException thrown once closeOutputPipe has closed the writing
      // end, not a null object.
      while((obj = m_archiveIn.readObject()) != null)
      {
        if(!(obj instanceof ArchiveFile))
          Output.printTrace("don't know about object " + obj,  1);
  
        ArchiveFile archFile = (ArchiveFile)obj;
        Output.printTrace("archiving path " + archFile.fileLoc(), 3);
  
        Path p = Paths.get(archFile.fileLoc());
        File f = p.toFile();
        // The entry name comes from archiveFileLoc, while the bytes are read from fileLoc.
        ZipEntry ze = new ZipEntry(archFile.archiveFileLoc());
        try
        {
          // If the modified time cannot be read, the entry is still written, just without that
          // time.
          ze.setLastModifiedTime(Files.getLastModifiedTime(p));
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }

        try(FileInputStream archFileIn = new FileInputStream(f))
        {
          m_zipOut.putNextEntry(ze);

          // read returns -1 at end of file, and with a 4096-byte buffer it returns at least one
          // byte otherwise.
          while((bytesRead = archFileIn.read(buf)) >= 0)
          {
            m_zipOut.write(buf, 0, bytesRead);
          }

          // The path is recorded and flushed, and the counters raised, only after the whole file
          // has been copied. A file that fails part way is neither listed nor later deleted, so
          // the list holds only fully zipped files.
          m_archivedFilesLstWriter.println(archFile.fileLoc());
          m_archivedFilesLstWriter.flush();
          m_numberOfFiles++;
          // The size is taken after the copy, so it counts the bytes on disk at that moment.
          m_numberOfBytes += f.length();
        }
        catch(IOException ex)
        {
          Output.printTrace("IOException(" + ex.getMessage() + ") occured while zipping " + archFile.archiveFileLoc(), 1);
          ex.printStackTrace();
        }
      }

 
    }
    catch(EOFException eofe)
    {
      // EOFException here means the writer closed the pipe, which is the expected end of the work.
      Output.printTrace("Done processing all files to be archived", 3);
    }
    catch(IOException ex)
    {
      Output.printTrace("IOException(" + ex.getMessage() + ") occured while reading archive data", 1);
      ex.printStackTrace();
    }
    catch(ClassNotFoundException ex)
    {
      Output.printTrace("cnfEx(" + ex.getMessage() + ") occured while reading archive data", 1);
      ex.printStackTrace();
    }
    catch(Exception ex)
    {
      Output.printTrace(ex.getClass().getSimpleName() + "(" + ex.getMessage() + ") occured in archive thread", 1);
      ex.printStackTrace();
    }
  }

  /**
   * Read on every call, so archiving starts as soon as the policy has an NFS location.
   */
  private boolean archiveEnabled()
  {
    return m_policy.nfsArchiveLocation() != null;
  }

  private void printArchiveStatsHeader()
  {
    m_archiveStatsWriter.println("Product,Sub Component,Directory,Start Time,End Time,Cut Off Time,Number Of Files,Size of Files");
  }

  /**
   * Writes one row with the same eight columns as the header; the sub component column is left
   * empty when the log info has only one entry, and the first entry must exist.
   */
  private void printArchiveStats()
  {
    m_archiveStatsWriter.print(m_logInfo.get(0));
    m_archiveStatsWriter.print(',');
    if(m_logInfo.size() > 1)
      m_archiveStatsWriter.print(m_logInfo.get(1));
    m_archiveStatsWriter.print(',');
    m_archiveStatsWriter.print(m_dir);
    m_archiveStatsWriter.print(',');
    m_archiveStatsWriter.print(m_startTime);
    m_archiveStatsWriter.print(',');
    m_archiveStatsWriter.print(LocalDateTime.now());
    m_archiveStatsWriter.print(',');
    m_archiveStatsWriter.print(m_cutOffDt);
    m_archiveStatsWriter.print(',');
    m_archiveStatsWriter.print(m_numberOfFiles);
    m_archiveStatsWriter.print(',');
    m_archiveStatsWriter.print(m_numberOfBytes);
    m_archiveStatsWriter.println();
  }

  /**
   * The pipe carries serialized ArchiveFile objects from the caller's thread to the run thread.
   */
  private PipedInputStream m_archivePathsIPipe = null;
  private PipedOutputStream m_archivePathsOPipe = null;
  private ObjectInputStream m_archiveIn = null;
  private ObjectOutputStream m_archiveOut = null;

  //the thread will use the following data
  private Path m_tmpZipFilePath;
  private ZipOutputStream m_zipOut;
  private FileOutputStream m_zipFileOut;

  //also store a list of archived files... this is because, files shouldn't be deleted immediately after they are archived
  //we will delete them all at once - post zipping the file
  private Path m_archivedFilesLst = null;
  private PrintWriter m_archivedFilesLstWriter = null;

  private LCMPolicy m_policy = null;
  private List<String> m_logInfo = null;
  private Path m_dir = null;
  private LocalDateTime m_cutOffDt;
  private LocalDateTime m_startTime;
  /**
   * The cutoff expressed in epoch seconds of the system time zone, so it can be compared with file
   * modified times.
   */
  private long m_cutOffEpochSecond;
  private String m_dtExtn = null;
  /**
   * Volatile so that archive, on another thread, sees the final values that run wrote.
   */
  private volatile long m_numberOfFiles = 0;
  private volatile long m_numberOfBytes = 0;
  private PrintWriter m_archiveStatsWriter = null;
}
