/*
 * Tails or scans one log file on its own thread: it reads the file line by line, works out each
 * line's timestamp, matches lines against the search strings for the file's type, and turns
 * confirmed matches into index records, critical events and script runs. run() checks that the
 * type has search strings, picks the checkpoint to start from (the file's first time, or the
 * stored analysis timestamp on a resume), and hands off to runRTScan. runRTScan loops over
 * readNextLine until end of file in on-demand mode, after a shutdown line followed by end of file,
 * or until keepReading is cleared by interruptRTScan or interruptODScan. currPos, linesSinceSave
 * and the two timestamps are instance state shared by readNextLine, the read loop and the save
 * steps in run and interruptRTScan. The restart point (analysis timestamp, byte offset, and bytes
 * read since the last dated line) is written back to the file entity so that a later scan can
 * resume where this one stopped.
 */
package oracle.rat.tfa.analysis;

import com.sleepycat.je.ThreadInterruptedException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlRunnerThread;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexUtils;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.type.InternalSearchString;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.BogusException;
import oracle.rat.tfa.util.DateSearchResult;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RandomFileReader;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.Utilities;

/**
 * One instance is built per file and started as a thread; the interrupt methods are called on it
 * from other threads to stop the read loop.
 */
public class DriverClassMT extends Thread
{
  /**
   * The file being scanned: read for its name, type, instance and component, and changed in place
   * to hold the checkpoint that is stored.
   */
  private FileEntity fileEntity;

  /**
   * Set from MatchDates.getInstance(), so the dates passed to the constructor are not the ones
   * this field holds.
   */
  private MatchDates dateMatcher;

  /**
   * "RT" makes run load internal search strings; "OD" makes the read loop stop at end of file. Any
   * other value tails like RT but without internal search strings.
   */
  private String RTFlag;

  /**
   * Search strings for this file's type, keyed by event id, so that an id returned by the index
   * can be confirmed against the full search string.
   */
  private Map<String, SearchString> mySearchStrings;

  /**
   * Null unless run is in RT mode with internal search strings enabled; the match step checks for
   * null before using it.
   */
  private Vector<InternalSearchString> internalSearchStrings;

  /*
   * Timestamp of the last dated line read from the file, shifted to the session time zone
   */
  private Date lastTimestamp;

  /*
   * The same timestamp as the file gives it, unshifted: the checkpoint that a resume compares
   * with the file's dates
   */
  private Date analysisTimestamp;

  /**
   * condition to break out of the read loop
   */
  private volatile boolean keepReading = true;

  /**
   * Trace facility tag passed to Output.printTrace.
   */
  private String printfac = "SCAN";

  /**
   * The file type with CR and LF removed; createPrivateCopy filters on it, so it must be set
   * before that call.
   */
  private String type = null;

  /**
   * Used only by writeEventInfo; runRTScan uses its own format.
   */
  private static final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  
  /**
   * Byte offset of the next read. readNextLine advances it, seeks move it, and it is saved as the
   * entity's offset.
   */
  private long currPos = 0;
  
  /**
   * Counts every line readNextLine returns, including blank lines and parameter-block lines; it is
   * reset once it reaches 200.
   */
  private int linesSinceSave = 0;

  /**
   * Only the first five index hits for a line are tested against the line's text; later hits are
   * ignored.
   */
  private static final int MAX_HITS = 5;

  /**
   * Builds the scanner from the file entity and the full search-string list; nothing is read until
   * the thread runs.
   */
  public DriverClassMT(FileEntity file, Vector<SearchString> searchStrings, MatchDates dates, String rtFlag)
  {
    fileEntity = file;
    // For example, a type of "alert\r\n" becomes "alert", so it compares equal to the search-file
    // filters and the index type.
    type = fileEntity.getType().replaceAll("(\\r|\\n)", "");
    dateMatcher = MatchDates.getInstance();
    RTFlag = rtFlag;
    // Needs type set on the line above, because the copy keeps only strings whose search files
    // name this type.
    createPrivateCopy(searchStrings);
  }

  /**
   * Validates the type, sets the starting checkpoint, runs the scan, then always tries to save the
   * restart point, even when the scan ended early through an exception.
   */
  public void run()
  {

    boolean firstScan = true;
    // Only the exact text "RT" counts as real time here.
    boolean isRealTime = RTFlag.contentEquals("RT");

    String fileName = fileEntity.getFileName();
    Map<String, String> criteria = new HashMap<String, String>();

    if (isRealTime)
    {
      Output.printTrace("Running in Real Time Tail Mode for :" + fileName, printfac, 3);
    }
    else
    {
      Output.printTrace("Running in On Demand Mode for :" + fileName, printfac, 1);
    }

    try
    {
      //Check that the file type is properly set
      if (type == null)
      {
        Output.printTrace("File type not found for " + fileName, printfac, 3);
        // Used as a jump to the catch below, so the thread skips scanning but still reaches the
        // restart-point save.
        throw new BogusException("");
      }

      Output.printTrace("Scannig file " + fileName + " of type " + type, 3);
      // Spaces are removed for the index query, so "db alert" is searched as "dbalert"; runRTScan
      // builds fileType the same way.
      criteria.put("filetype", type.replace(" ", ""));
      // An empty result means no search string is indexed for this type, so the file is not read
      // at all.
      if (IndexGlobals.ssSearcher.IMSearch(criteria, "id").size() == 0)
      {
        Output.printTrace("Not scanning file " + fileName + " as no search strings found for type " + type, printfac, 3);
        throw new BogusException();
      }

      // Resume: the stored analysis timestamp becomes the checkpoint, and runRTScan seeks or skips
      // to it.
      if (fileEntity.getAnalysisStarted())
      {
        Output.printTrace("Analysis already started for the file" + fileName, printfac, 3);
        lastTimestamp = fileEntity.getAnalysisTimestamp();
        Output.printTrace("Previous check point - : " + lastTimestamp, printfac, 3);
        // Analysis already done for this file, till the timestamp
        firstScan = false;
      }
      else
      {
        Output.printTrace("Scanning file " + fileName + " for the first time", printfac, 3);
        // First scan: the checkpoint starts at the file's first timestamp, and the entity is
        // marked as started at once, so a later run treats the file as a resume.
        lastTimestamp = fileEntity.getFirstTime();
        fileEntity.setAnalysisTimestamp(lastTimestamp);
        fileEntity.setAnalysisStarted();
        firstScan = true;
      }
      // Both timestamps start at the checkpoint. Each dated line advances them, and lastTimestamp
      // alone may later be shifted to the session time zone.
      analysisTimestamp = lastTimestamp;

      if (isRealTime)
      {
        // Internal search strings are matched on the file type, ignoring case, and only in RT mode
        // when the global switch is on.
        if (Global.isInternalSearchString())
        {
          internalSearchStrings = new Vector<InternalSearchString>();
          for (InternalSearchString searchString : AllSearchStrings.getInstance().getInternalSearchStrings())
            if (searchString.getSearchFile() != null && searchString.getSearchFile().equalsIgnoreCase(type))
            {
              Output.printTrace("type " + type + " searchString.getSearchFile() " + searchString.getSearchFile(), 3);
              internalSearchStrings.add(searchString);
            }
        }
        // Both branches make the same call; RT differs only in the internal-string list loaded
        // above.
        runRTScan(true, firstScan);
      }
      else
      {
        runRTScan(true, firstScan);
      }
    }
    catch (BogusException b)
    {
      Output.printTrace("File Type is Null or No Search strings specified for file type", 1);
      b.printStackTrace();
    }
    catch (ThreadInterruptedException e)
    {
    }
    catch (Exception e)
    {
      Output.printTrace("Exception in Driver class thread", 1);
      e.printStackTrace();
    }

    //Store information from this run to starting position,if required
    if (Global.getSaveRestartPoint())
    {
      Output.printTrace("Saving the restart point for this file : " + analysisTimestamp, printfac, 3);
      fileEntity.setAnalysisStarted();
      fileEntity.setAnalysisTimestamp(analysisTimestamp);
      fileEntity.setOffset(currPos);
      fileEntity.store(new FileEntityDA());
    }

    LogFile.writeLog("DriverMT: Completed : " + Utilities.getDateTime());
    Output.printTrace("DriverMT: Completed : " + Utilities.getDateTime(), printfac, 3);
  }

  /**
   * Called from another thread. It stores the current checkpoint timestamp (not the offset),
   * clears keepReading so the loop stops at its next check, and removes this file's entry from the
   * thread map.
   */
  public void interruptRTScan()
  {
    try
    {
      if (Global.getSaveRestartPoint() == true)
      {
        fileEntity.setAnalysisStarted();
        fileEntity.setAnalysisTimestamp(analysisTimestamp);
        fileEntity.store(new FileEntityDA());
      }
    }
    catch (ThreadInterruptedException e)
    {
      // Returns before keepReading is cleared and before the map entry is removed.
      return;
    }
    catch (Exception e)
    {
      // Other failures are printed only when they carry a message; the stop and map removal still
      // follow.
      if (e.getMessage() != null)
      {
        Output.print("DriverClassMT : Exception while interrupting RT Scan: " + e.getMessage());
      }
    }
    // When the OS thread is interrupted, this breaks out of the loop and stops
    // scanning the file
    keepReading = false;

    // remove the threadInfo for this instance from the map
    String instance = fileEntity.getInstance();
    // Map key rule, also used at the end of runRTScan: the instance name, or "CRS-SCAN" for a file
    // of the crs component with an empty instance.
    if (instance.equals("") && fileEntity.getComponent() != null && fileEntity.getComponent().equalsIgnoreCase("crs"))
    {
      instance = "CRS-SCAN";
    }

    Global.alertLogThreadMap.remove(instance);
  }

  /**
   * Only stops the read loop; it saves no checkpoint and leaves the thread map untouched.
   */
  public void interruptODScan()
  {
    // When the OS thread is interrupted, this breaks out of the loop and stops
    // scanning the file
    keepReading = false;
  }

  /*
   * If the file size is more than threshold size, we first skip the the file accordingly 
   */

  private void runRTScan(boolean enableMatches, boolean firstScan)
  {
    // Positions the file (tail of a large file, the stored offset, or the checkpoint date), then
    // reads lines until keepReading is false. For each line it updates timestamps and offsets,
    // runs internal scripts, queries the index for candidate events, and indexes or records
    // confirmed matches.
    Date lineTime = null;
    Matcher m = null;
    String prevStr = null;
    String str = null;

    // Bytes read since the last dated line. It is reset to 0 on each dated line and saved, so a
    // resume can seek from the checkpoint line past lines it already handled.
    int offsetFromTimeStamp = 0;
    String instance = null;
    // Cached after the first date is found, so later lines are checked with searchReuseFormat
    // instead of a full format search.
    DateFormatType dft = null;
    String contentStr = null;
    // It gives 17 digits, which go into the JSON
    // unquoted as a number.
    SimpleDateFormat indexTimeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    // Used in every JSON record and appended to the critical-event collection id.
    String hostName = new Host().getHostname().trim();
    String collectionid = "";
    String[] myArgs;
    BufferedWriter writer = null;
    // Index location given to the searchers that fetch earlier db_param values.
    String indexDir = Properties.outputDir + File.separator + "index";
    // Checkpoint date that lines are skipped up to while skiptoTS is 1.
    Date jumpToTimeStamp = null;
    int skiptoTS = 0;
    // Set after seeking into the middle of a large file, so the partial first line and any undated
    // lines are dropped until a dated line is read.
    boolean dateRequired = false;
    // Only "OD" stops at end of file; every other mode waits for the file to grow.
    boolean isOnDemand = RTFlag.contentEquals("OD");
    String fileName = fileEntity.getFileName();
    String fileType = fileEntity.getType().replace(" ", "");

    LogFile.writeLog("Scanning started for - " + fileName + ", In Mode : " + RTFlag);
    RandomAccessFile raf = null;
    long fileSize;
    try
    {
      raf = new RandomAccessFile(new File(fileName), "r");

      //Skip to the exact offset in case the file size is larger than user specified size
      {

        // Measured once here in bytes; readNextLine measures it again before every read.
        fileSize = new File(fileName).length();
        long maxSizeToAnalyze = Global.getSkipScanThreshold();
        // Whole megabytes by integer division: 3,500,000 bytes gives 3, so the threshold is
        // compared in whole MB.
        long filesizeMb = fileSize / 1048576;

        Output.printTrace("File size in MB " + filesizeMb, printfac, 3);

        // For example, with a threshold of 50 and a 60 MB file, the scan starts 1,000,000 bytes
        // before the end. With a threshold of zero or more, a file over the threshold is at least
        // 1,048,576 bytes, so the seek position is positive.
        if (filesizeMb > maxSizeToAnalyze)
        {
          try
          {
            dateRequired = true;
            long tmpPos = fileSize - 1000000;
            Output.printTrace("Scan file from " + tmpPos, printfac, 3);
            raf.seek(tmpPos);
            currPos = tmpPos;
            if (firstScan == false)
            {
              // On a resume inside a large file, lines are still skipped until their date reaches
              // the stored checkpoint.
              jumpToTimeStamp = fileEntity.getAnalysisTimestamp();
              Output.printTrace("Start scan from " + jumpToTimeStamp, printfac, 3);
              skiptoTS = 1;
            }
          }
          catch (Exception e)
          {
            // If the seek fails, reading continues from the current position and dateRequired
            // stays true.
            Output.printTrace("Exception while skipping content1", printfac, 3);
          }
        } //Only when first scan is false
        else if (firstScan == false)
        {
          try
          {
            // Resume from the last analysed timestamp or the stored offset
            jumpToTimeStamp = fileEntity.getAnalysisTimestamp();
            RandomFileReader rfr = new RandomFileReader(fileEntity);
            long startPos = rfr.binarySearch(jumpToTimeStamp);

            Output.printTrace("Date Found start pos: " + startPos, printfac, 3);

            // A negative result means the date was not found, so the scan restarts at the start of
            // the file with offsetFromTimeStamp still 0.
            if (startPos < 0)
            {
              startPos = 0;
            }
            else
            {
              // The stored offset wins when it lies past the found date and inside the current
              // file. For example, date at 4000, offset 5200, size 9000 seeks to 5200. Otherwise,
              // with date at 4000 and a stored offset-from-timestamp of 120, it seeks to 4120 and
              // keeps counting from 120.
              if (fileEntity.getOffset() > startPos && fileEntity.getOffset() <= fileSize)
              {
                Output.printTrace("Offset is: " + fileEntity.getOffset(), printfac, 3);
                startPos = fileEntity.getOffset();
              }
              else
              {
                Output.printTrace("Offset from last time stampt is: " + fileEntity.getOffsetFromTimeStamp(), printfac, 3);
                startPos = startPos + fileEntity.getOffsetFromTimeStamp();
                offsetFromTimeStamp = fileEntity.getOffsetFromTimeStamp();
              }
            }

            // raf and currPos are moved together because readNextLine compares currPos, not the
            // file pointer, with the file size.
            raf.seek(startPos);
            currPos = startPos;
          }
          catch (Exception e)
          {
            // If the failure happens before the seek, reading starts wherever raf already is,
            // which is the start of a freshly opened file.
            Output.printTrace("Exception while skipping content2", printfac, 3);
          }
        }
      }

      // Set by a shutdown line. In tail mode, the next end of file then ends the scan instead of
      // polling.
      boolean instanceShutdown = false;
      // Path taken from an "Errors in file" line. It is cleared by the next dated line or once it
      // has been put into one event record.
      String traceFile = null;
      while (keepReading)
      { // read and scan the file line by line

        // Null at end of file, when the file has shrunk below currPos, or when the read fails.
        str = readNextLine(raf);

        if (str == null)
        {
          if (isOnDemand)
          {
            keepReading = false;
            Output.printTrace("Reached End of File for OD Scan, file: " + fileName, printfac, 1);
            continue;
          }
          else if (instanceShutdown)
          {
            LogFile.writeLog("Stop reading as instance has been shutdown");
            keepReading = false;
            continue;
          }
          else
          {
            // Tail mode polls for appended data once a second; an interrupt during the sleep ends
            // the loop.
            try
            {
              Thread.sleep(1000);
            }
            catch (InterruptedException r)
            {
              Output.printTrace("Thread Interrupted will break from Read loop and complete", printfac, 3);
              keepReading = false;
            }
          }
          // Goes back to the loop test, so a keepReading cleared by another thread is seen before
          // the next read.
          continue;
        }
        else if (instanceShutdown)
        {
          // Reset instance shutdown
          instanceShutdown = false;
        }

        Output.printTrace("str from Logfile : " + str, printfac, 3);

        // One more for the line terminator, so that the offset counts the bytes read.
        offsetFromTimeStamp = offsetFromTimeStamp + str.length() + 1;

        // Trimmed only after the length was added to the offset, so the offset counts the
        // untrimmed bytes.
        str = str.trim();

        // Blank lines count toward the offset and linesSinceSave but are otherwise ignored.
        if (str.length() == 0)
        {
          continue;
        }

        Output.printTrace("Offset from timestamp :" + offsetFromTimeStamp, 3);

        DateSearchResult dateResult = null;

        // Check if we already have a date format
        if (dft != null)
        {
          // verify date format, in case this has changed!
          dateResult = dateMatcher.searchReuseFormat(str, dft);
        }
        else
        {
          // find date from source (could be: filename or contents)
          dateResult = dateMatcher.searchForDate(str, fileEntity);
          // Caches the first format found; later lines go through the reuse path above.
          if (dateResult != null)
          {
            dft = dateResult.getDft();
          }
        }

        // A dated line becomes the new anchor for offsetFromTimeStamp, so the count restarts at
        // zero here.
        if (dateResult != null)
        {
          lineTime = dateResult.getDateFound();
          offsetFromTimeStamp = 0;
        }
        else
        {
          lineTime = null;
        }

        //Ignore lines until a date is found after skipping ahead in a large file.
        if (dateRequired && lineTime == null)
        {
          // Cleared after the first dated line only, so undated lines after it are processed
          // normally.
          continue;
        }
        dateRequired = false;

        // Undated lines keep the previous line's date as their timestamp.
        if (lineTime != null)
        {
          lastTimestamp = lineTime;
          analysisTimestamp = lineTime;
        }

        // Lines dated before the checkpoint are skipped. On the first line dated exactly at the
        // checkpoint, the file jumps ahead by the stored offset, for example from 8000 to 8300
        // with a stored offset of 300, and the current line is still processed below.
        if (skiptoTS == 1)
        {
          Output.printTrace("Current date & skip date - " + lastTimestamp + " & " + jumpToTimeStamp, printfac, 3);
          if (jumpToTimeStamp.after(lastTimestamp))
          {
            continue;
          }
          else
          {
            skiptoTS = 0;
            if (jumpToTimeStamp.equals(lastTimestamp))
            {
              //Set the offset to first line after the timestamp
              currPos = currPos + fileEntity.getOffsetFromTimeStamp();
              offsetFromTimeStamp = fileEntity.getOffsetFromTimeStamp();
              raf.seek(currPos);
            }
          }
        }

        // Marker texts, found anywhere in the line, that make the tail stop at the next end of
        // file.
        if (str.contains("Instance shutdown complete") || str.contains("Instance terminated by") || str.contains("CRS-5822"))
        {
          instanceShutdown = true;
        }

        //String was a date, now check string for validity
        boolean stringIsValid = false;
        // Only dated lines are checked for content; undated lines are always eligible for matching
        // at the step below.
        if (lineTime != null)
        {
          Output.printTrace("Date Found: " + lineTime.toString() + fileName, printfac, 3);
          traceFile = null;
          // A line that holds nothing but its date is not valid and is not matched.
          stringIsValid = checkForValidString(str, dft);

          // The first dated line seen for a file with no first time is stored as its first
          // timestamp.
          if (fileEntity.getFirstTime() == null)
          {

            fileEntity.setFirstTimestamp(lineTime);
            fileEntity.store();
          }

          // Shifts by whole hours. With a difference of +2, 10:00 becomes 12:00. lineTime and the
          // checkpoint (analysisTimestamp) stay unshifted, like the comparison above.
          int offsetDiff = TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ();

          if (offsetDiff != 0)
          {
            Calendar cal = Calendar.getInstance();
            cal.setTime(lastTimestamp);
            Output.printTrace("lastTimestamp: " + lastTimestamp, printfac, 4);
            cal.add(Calendar.HOUR_OF_DAY, offsetDiff);
            lastTimestamp = cal.getTime();
            Output.printTrace("lastTimestamp after timezone change: " + lastTimestamp, printfac, 4);
          }
        }
        else
        {
          Output.printTrace(" String: " + str, printfac, 4);
          Output.printTrace(" Not Date Found: ", printfac, 4);
        }

        // Captures the first non-space token after the prefix: "Errors in file /d/x.trc
        // (incident=5):" gives "/d/x.trc".
        if (str.startsWith("Errors in file"))
        {
          m = Pattern.compile("^Errors in file (.*?)\\s+.*").matcher(str);
          if (m.find())
          {
            traceFile = m.group(1);
            Output.printTrace("TraceFile :" + traceFile, 3);
          }
        }

        // Matching covers undated lines and dated lines that have content past the date.
        if (enableMatches && (lineTime == null || stringIsValid))
        {
          // Each matching internal string runs its script from the internal scripts directory
          // (name prefixed with "."), if that file exists, without waiting for it. It appends a
          // line to the internal log and stores the checkpoint.
          if (Global.isInternalSearchString() && internalSearchStrings != null && internalSearchStrings.size() > 0)
          {
            for (InternalSearchString searchString : internalSearchStrings)
              if (searchString.ismatch(str))
              {
                Output.printTrace("Match found " + str + " in file:" + fileEntity.getFileName(), printfac, 3);

                String scriptName = Properties.tfaHome + File.separator + "internal" + File.separator
                    + "scripts" + File.separator + "." + searchString.getScript();

                if (new File(scriptName).exists())
                {
                  Output.printTrace("Executing script " + scriptName, printfac, 3);

                  myArgs = new String[]
                  {
                      "/bin/sh", "-c", scriptName
                  };

                  // The process is not waited for, so the scan continues while the script runs.
                  Runtime.getRuntime().exec(myArgs);

                  String logName = Properties.tfaHome + File.separator + "internal" + File.separator + "scripts" + File.separator + "searchStrings_internal.log";

                  File logFile = new File(logName);

                  if (!logFile.exists())
                  {
                    logFile.createNewFile();
                  }

                  // Truncating log file if size >10MB
                  if (logFile.length() > 10485760)
                  {
                    // Opening without append empties the log before this entry is written.
                    writer = new BufferedWriter(new FileWriter(logName, false));
                  }
                  else
                  {
                    writer = new BufferedWriter(new FileWriter(logName, true));
                  }

                  writer.write(
                      Properties.getLogTime() + "  Search String : " + searchString.getSearchString() + " found in file : " + fileEntity.getFileName() + " at line : " + lastTimestamp + str + ". Script executed : " + searchString.getScript());

                  writer.newLine();
                  writer.close();
                  writer = null;

                  LogFile.writeLog("Search String : " + searchString.getSearchString() + " found in file : " + fileEntity.getFileName() + " at line : " + lastTimestamp + str + ". Script executed : " + searchString.getScript());

                  fileEntity.setAnalysisTimestamp(analysisTimestamp);
                  fileEntity.store();

                }
              }
          }

          // Asks the index for search strings of this file type whose pattern fits the
          // standardised line; each hit carries the id and the upper-case pattern.
          List<String> resultFields = Arrays.asList("id", "upper_pattern");
          String id = null;
          String patternStr = null;
          List<String> patternList = null;
          boolean matched = false;
          Map<String, String> criteria = new HashMap<String, String>();
          criteria.put("filetype", fileType);
          criteria.put("pattern", standardise_log_string(str));
          ArrayList<HashMap<String, String>> hits = IndexGlobals.ssSearcher.IMSearch(criteria, resultFields);
          // A line with no hits leaves through the continue in the else branch, skipping the
          // previous-line copy and the periodic save.
          if (hits.size() >0)
          {
        	  Output.printTrace("Event List"+hits.toString(), printfac, 3);
        	  // Walks the hits in order, stopping at the first one that has a matching sub-pattern
        	  // or after MAX_HITS hits.
        	  int count=0;
        	  while (count < hits.size())
        	  {
        		  if(count >= MAX_HITS)
        		  {
        			  break;
        		  }
        		  HashMap<String, String> searchResultsMap = hits.get(count);
                  id = searchResultsMap.get("id");
                  patternStr = searchResultsMap.get("upper_pattern");
                  // Splits on "#" preceded by ":", keeping the colon: "AB:#CD:" gives "AB:" and
                  // "CD:". Each trimmed part is tested as a substring of the upper-cased line.
                  patternList = Arrays.asList(patternStr.split("(?<=:)#"));
                  matched = false;
                  for (String subPat : patternList)
                  {
                    Output.printTrace("Patt: '" + subPat + "'", printfac, 3);
                    if (str.toUpperCase().contains(subPat.trim()))
                    {
                      Output.printTrace("Patt: '" + subPat + "' was a match", printfac, 3);
                      matched = true;
                      break;
                    }
                  }
        		  // On a match, id and patternStr keep that hit's values for the confirmation
        		  // step.
        		  if (matched)
                  {
        			  break;
                  }
        		  count++;
        	  }//END while (count < records.size())
        	  if (matched)
              {
	  	    	 Output.printTrace("Results found in the index with id,str - " + id +","+str, printfac, 3);
	  	         Output.printTrace("                               pattern - " + patternStr, printfac, 3);
	  	    	 
                
                // The index hit is only a candidate; the full search string for that id decides.
                boolean confirmed = mySearchStrings.get(id).ismatchString(str);
                Output.printTrace("patternMatched for str " + str + " - " + confirmed, printfac, 3);
                if (confirmed)
                {
                  SearchString searchString = mySearchStrings.get(id);
                  
                  // Skips indexing, events and the rest of this iteration for strings disabled
                  // this way.
                  if (searchString.isDisableInADE())
                    continue;
                  
                  // A dropped pluggable database starts a local handler thread, then runs the same
                  // action on remote nodes and waits for its status.
                  if ((null != patternStr) && patternStr.toUpperCase().contains("COMPLETED: DROP PLUGGABLE DATABASE"))
                  {
                	  new TFADbUtlRunnerThread ("pdb", "none").start();
                	  Output.printTrace ("Called local PDB Handler.", printfac, 3);
                	  String status = RemoteUtil.performActionsInRemoteNodes("pdb_sep_none", new PrintWriter(System.out), "dduruntfahandler", "SUCCESS", "FAILED", false);
                	  Output.printTrace ("Called remote PDB Handlers, status=" + status,  printfac, 3);
                  }
                  else if ((null != patternStr) && patternStr.toUpperCase().contains("COMPLETED: DROP DATABASE"))
                  {
                	  // The local time zone id is passed to the availability command that both the
                	  // local and the remote handlers run.
                	  TimeZone tz = Calendar.getInstance().getTimeZone();

                	  String perlexe = Properties.perlexe;
                	  String cmdStr = perlexe + " " + Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl.pl availability db_instance " + tz.getID();
                	  new TFADbUtlRunnerThread ("db_instance", cmdStr).start();
                	  Output.printTrace ("Called local db_instance Handler.", printfac, 3);
                	  String status = RemoteUtil.performActionsInRemoteNodes("db_instance_sep_"+cmdStr, new PrintWriter(System.out), "dduruntfahandler", "SUCCESS", "FAILED", false);
                	  Output.printTrace ("Called remote db_instance Handlers, status=" + status,  printfac, 3);
                  }
                  Output.printTrace("Results Boolean - " + Global.isAllowZips() + " -> " + Global.isFireZipsInRT() + " -> " + searchString.getGenerateTrim(), 3);
                  
                 //Generate trim file if Global.fireZipsInRT is enabled and searchString.getGenerateTrim() is true.                               
                  collectionid = "";
                  // Critical events are raised only in RT mode, and only when zips are allowed,
                  // zips fire in RT, and the search string asks for a trim.
                  if ((Global.isAllowZips()) && (Global.isFireZipsInRT()) && (searchString.getGenerateTrim()) && (RTFlag.contentEquals("RT")))
                  { 		
                	  // The collection log id is generated once and shared through Global; the
                	  // host-name suffix makes it distinct per host.
                	  if(0==Global.getCriticalEventsID().length()){
                		 Global.setCriticalEventsID(new Utilities().getCollectionLogId());
                		}
                      	  //Adding hostname to generate a unique collection id.
                      collectionid = Global.getCriticalEventsID()+StringUtil.getReplacementFor(hostName);
                      LogFile.writeLog("addCriticalEvent: ID: "+collectionid+":"+lastTimestamp +":"+ fileEntity.getFileName()+" "+str);
                    
                	// Stores or updates the event in the database and adds it to the in-memory
                	// critical-event list.
                	addCriticalEvent(lastTimestamp,str,searchString);
                    
                    /* If a logstash host is configured, push the event to it in the background */
                    if ((Global.logstashHost != null) && (!Global.logstashHost.isEmpty()) && (!Global.logstashHost.equals("null")))
                    {
                      // Copies taken for the background thread, because str and lastTimestamp
                      // change as the loop goes on.
                      final String m_str = new String(str);
                      final Date m_time = lastTimestamp;
                      // The push runs off the scan thread. It writes a uniquely named info file,
                      // runs the push script with that file if the script exists, and waits only
                      // inside this thread.
                      new Thread()
                      {
                          public void run()
                          {
                            LogFile.writeLog("Match found " + m_str + " in file:" + fileEntity.getFileName());
                            String infoId=null;
                            {
                                                              
                              infoId = UUID.randomUUID().toString();
                              String srcFile = Properties.tfaHome + File.separator + "internal" + File.separator + infoId + "_tfa_err.info";
                              writeEventInfo(srcFile,fileEntity.getFileName(), m_str, m_time);                        
                                                      
                              String scriptName = Properties.tfaHome + File.separator + "bin" + File.separator + "scripts" + File.separator + "tfa_push_to_logstash.sh";
                              if (new File(scriptName).exists())
                              {
                                LogFile.writeLog("Executing script " + scriptName + " " + srcFile);
                                               
                                String[] commandArgs = new String[]
                                {
                                    "/bin/sh", "-c", scriptName + " " + srcFile
                                                                    
                                };
                                try
                                {
                                  Process log_push = Runtime.getRuntime().exec(commandArgs);
                                  log_push.waitFor();
                                }
                                catch (Exception e)
                                {
                                  Output.printTrace("Failed to push event to logstash", 1);
                                }
                              } //new file exist                                                              
                            }
                          } //Run
                      }.start(); // Threads
                    } // If Global values set.
                    
                  } // If allowZip etc..
         
                  Output.printTrace("We got a Match", printfac, 3);

                  Calendar c = Calendar.getInstance();
                  Date currentTime = c.getTime();

                  // Events dated after the current time, for example after a positive time-zone
                  // shift, are not indexed.
                  if (currentTime.after(lastTimestamp))
                  {
                    String formattedTime = indexTimeFormat.format(lastTimestamp);

                    String eventName = searchString.eventName;
                    int score = searchString.getScore();

                    // ERRORCODE is turned into a digit group: with the name "ERR-ERRORCODE" and
                    // the line "ERR-42 failed", the event name becomes "ERR-42".
                    if (eventName.contains("ERRORCODE"))
                    {
                      m = Pattern.compile(eventName.replace("ERRORCODE", "(\\d+)")).matcher(str);

                      if (m.find())
                      {
                        eventName = eventName.replace("ERRORCODE", m.group(1));
                      }
                    }

                    /* Populate the index only if index is available */
                    if ((null != IndexGlobals.dataIndexer) && (null != IndexGlobals.indexSchema))
                    {
                      Output.printTrace("Indexing the event - " + str, 3);
                      // Double quotes are removed because the content is spliced into a JSON
                      // string literal.
                      String content = str.replace("\"", "");

                      // The lines after this event are a block of "name = value" parameters. Each
                      // is indexed as a db_param record until a line without "= " ends the block.
                      if (eventName.contains("System parameters with non-default values"))
                      {
                        boolean storeHistoryData = IndexGlobals.indexSchema.get("db_param").getCaptureChanges();

                        TFAIndexSearcher ixSearcher = new TFAIndexSearcher(Properties.tfaHome,indexDir);

                        // Index each following "name = value" line as a db_param record
                        long lineStart = currPos;
                        // These reads also move currPos and linesSinceSave; lineStart remembers
                        // where the line just read began, so the block can be rewound.
                        while ((str = readNextLine(raf)) != null)
                        {
                          offsetFromTimeStamp = offsetFromTimeStamp + str.length() + 1;
                          if (!str.contains("= "))
                          {
                            // The line after the block is read again by the main loop.
                            offsetFromTimeStamp = offsetFromTimeStamp - str.length() - 1;
                            currPos = lineStart;
                            raf.seek(currPos);
                            break;
                          }
                          // currPos is now just past the parameter line, so lineStart points at
                          // the start of the next line in case that line ends the block.
                          lineStart = currPos;
                          str = str.trim();

                          String record = str.replace("\"", "");
                          // Split at the first "=": "processes = 300" gives the name "processes"
                          // and the value "300"; an empty value is stored as "NULL".
                          String paramName = record.substring(0,record.indexOf("=")).trim();

                          String paramValue = record.substring(record.indexOf("=")+1).trim();

                          if (paramValue.equals(""))
                          {
                            paramValue = "NULL";
                          }
                          String previousValueField = "";
                          // With change capture on, the latest stored record for this host,
                          // parameter, database and instance is fetched. An unchanged value skips
                          // to the next parameter line, and a changed one records its previous
                          // value.
                          if (storeHistoryData)
                          {
                            String json = "{\"data_type\":\"db_param\",\"hostname\":\"" + hostName + "\",\"name\":\"" + paramName + "\",\"database\":\"" + fileEntity.getDatabase() + "\",\"instance\":\"" + fileEntity.getInstance() + "\"}";

                            Output.printTrace("Query to fetch db_param - " + json, printfac, 3);
                            String jsonRes = ixSearcher.fetchLatestRecord(json);
                            Output.printTrace("Search result - " + jsonRes, printfac, 3);
                            List<HashMap<String, String>> prevHisData = TFAIndexUtils.parseJSONToHash(jsonRes);

                            if (prevHisData.size() > 0)
                            {
                              HashMap<String, String> previousRecord = prevHisData.get(0);

                              Output.printTrace("Previous record hash - " + previousRecord, 3);

                              if (!previousRecord.isEmpty() && previousRecord.get("value").equals(paramValue))
                              {
                                continue;
                              }
                              if (previousRecord.isEmpty())
                              {
                                previousValueField = "\",\"previous_value\": \"null"; // Passing null as string instead of assigning a null string

                              }
                              else
                              {
                                // The field closes the value string and opens previous_value, with
                                // the closing quote added by contentStr: value 300 and previous
                                // 200 give "value": "300","previous_value": "200".
                                previousValueField = previousValueField + "\",\"previous_value\": \"" + previousRecord.get("value");
                              }
                            }
                          }

                          // The timestamp goes in unquoted as the 17-digit number from
                          // indexTimeFormat.
                          contentStr = "{\"data_type\": \"db_param\"," + "\"hostname\": \"" + hostName + "\"," + "\"timestamp\": " + formattedTime + "," + "\"name\": \"" + paramName + "\"," + "\"value\": \"" + paramValue + previousValueField + "\"," + "\"database\": \"" + fileEntity.getDatabase() + "\"," + "\"instance\": \"" + fileEntity.getInstance() + "\"}";

                          Output.printTrace("Indexing db_param record - " + contentStr, printfac, 3);
                          IndexGlobals.dataIndexer.indexRecord(contentStr);
                        }
                      } //if event = "Sys Parms..."
                      else
                      {

                        // "ALTER SYSTEM SET processes=300 SCOPE=BOTH" gives the assignment
                        // "processes=300" and the scope "BOTH". SPFILE scope and names containing
                        // "_listener" are not indexed.
                        if (content.contains("ALTER SYSTEM SET"))
                        {
                          m = Pattern.compile("ALTER SYSTEM SET (.*) SCOPE=(\\w+)").matcher(content);
                          // Ignore scope=SPFILE and LISTENER related events
                          if (m.find() && !m.group(2).equals("SPFILE") && !m.group(1).contains("_listener"))
                          {
                              String record = m.group(1);
                              String paramName = record.substring(0,record.indexOf("=")).trim();

                              String paramValue = record.substring(record.indexOf("=")+1).trim();

                              String previousValueField = "";
                              if ((IndexGlobals.indexSchema.get("db_param").getCaptureChanges()))
                              {
                                TFAIndexSearcher ixSearcher = new TFAIndexSearcher(Properties.tfaHome,
                                    indexDir);

                                String json = "{\"data_type\":\"db_param\",\"hostname\":\"" + hostName + "\",\"name\":\"" + paramName + "\",\"database\":\"" + fileEntity.getDatabase() + "\",\"instance\":\"" + fileEntity.getInstance() + "\"}";

                                Output.printTrace("Query to fetch db_param - " + json, printfac, 3);
                                String jsonRes = ixSearcher.fetchLatestRecord(json);
                                Output.printTrace("Search result - " + jsonRes, printfac, 3);
                                List<HashMap<String, String>> prevHisData = TFAIndexUtils.parseJSONToHash(jsonRes);
                                if (prevHisData.size() > 0)
                                {
                                  HashMap<String, String> previousRecord = prevHisData.get(0);

                                  if (!previousRecord.isEmpty() && previousRecord.get("value").equals(paramValue))
                                  {
                                    // This continue goes to the next line of the main loop, so no
                                    // commit, previous-line copy or periodic save happens for this
                                    // line.
                                    continue;
                                  }
                                  if (previousRecord.isEmpty())
                                  {
                                    previousValueField = previousValueField + "\",\"previous_value\": \"null";
                                  }
                                  else
                                  {
                                    previousValueField = previousValueField + "\",\"previous_value\": \"" + previousRecord.get("value");
                                  }
                                }
                              }

                              contentStr = "{\"data_type\": \"db_param\"," + "\"hostname\": \"" + hostName + "\"," + "\"timestamp\": " + formattedTime + "," + "\"name\": \"" + paramName + "\"," + "\"value\": \"" + paramValue + previousValueField + "\"," + "\"database\": \"" + fileEntity.getDatabase() + "\"," + "\"instance\": \"" + fileEntity.getInstance() + "\"}";

                              Output.printTrace("Indexing db_param record - " + contentStr, printfac, 3);
                              IndexGlobals.dataIndexer.indexRecord(contentStr);
                          }
                        }
                        else
                        {
                          // The string is left open after the instance value. Each optional field
                          // below starts with a quote and comma that close the previous value, and
                          // the alertlevel step closes the object.
                          contentStr = "{\"data_type\": \"event\"," + "\"hostname\": \"" + hostName + "\"," + "\"timestamp\": " + formattedTime + "," + "\"event_id\": \"" + id + "\"," + "\"name\": \"" + eventName + "\"," + "\"content\": \"" + content + "\"," + "\"collectionid\": \"" + collectionid + "\"," + "\"source\": \"" + fileEntity.getShortName() + "\"," + "\"source_path\": \"" + fileEntity.getFileName() + "\"," + "\"source_type\": \"" + fileEntity.getType() + "\"," + "\"component\": \"" + fileEntity.getComponent() + "\"," + "\"database\": \"" + fileEntity.getDatabase() + "\"," + "\"instance\": \"" + fileEntity.getInstance();

                          // A captured trace file is attached to one event record only.
                          if (traceFile != null)
                          {
                            contentStr = contentStr + "\"," + "\"tracefile\": \"" + traceFile;
                            traceFile = null;
                          }
                          // Entities are comma-separated field names, each taking the matching
                          // capture group of the search regex applied to the content: "a,b" takes
                          // groups 1 and 2.
                          if (null != searchString.entities)
                          {
                            String entities[] = searchString.entities.split(",");

                            m = Pattern.compile(searchString.getSearchString()).matcher(content);

                            if (m.find())
                            {
                              for (int i = 0; i < entities.length; i++)
                              {
                                contentStr = contentStr + "\"," + "\"" + entities[i] + "\": \"" + m.group(i + 1);
                              }
                            }
                          }

                          String pdbname = null;
                          // The PDB name comes from this line or the previous one:
                          // "...(PDBNAME=P1) x" becomes "PDBNAME=P1) x", then "PDBNAME=P1", then
                          // "P1". Seed container names are not added.
                          if (content.contains("ORA-"))
                          {
                            String pdbname_str = null;
                            Output.printTrace("PDBNAME STR: " + str, 3);
                            Output.printTrace("PDBNAME PREV STR: " + prevStr, 3);
                            if (str.contains("PDBNAME="))
                              pdbname_str = str.replaceAll("(.*)PDBNAME=", "PDBNAME=");
                            else if ((prevStr != null) && (prevStr.contains("PDBNAME=")))
                              pdbname_str = prevStr.replaceAll("(.*)PDBNAME=", "PDBNAME=");

                            if (pdbname_str != null)
                              pdbname = pdbname_str.replaceAll("\\)(.*)", "").split("=")[1];

                            Output.printTrace("PDBNAME: " + pdbname, 3);
                            if ((pdbname != null) && (!pdbname.contains("CDB$SEED")))
                            {
                              contentStr = contentStr + "\"," + "\"pdbname\": \"" + pdbname;
                            }
                          }

                          if (null != searchString.tags)
                            contentStr = contentStr + "\"," + "\"tags\": \"" + searchString.tags;

                          contentStr = contentStr + "\"," + "\"alertlevel\": " + score + "}";

                          Output.printTrace("Indexing the record - " + contentStr, printfac, 3);
                          // The record is indexed only when its parsed fields are not already in
                          // the index.
                          HashMap<String, String> jsonFields = JSONUtil.getJSONFields(contentStr);
                          if (null != jsonFields)
                          {
                            boolean isDuplicate = TFADbUtlHelper.existsIndexEntry(jsonFields);
                            if (!isDuplicate)
                            {
                              IndexGlobals.dataIndexer.indexRecord(contentStr);
                            }
                            else
                            {
                              Output.printTrace("Record Already Exists in Index: " + contentStr, printfac, 3);
                            }

                          }

                        }
                      }

                      /* Always commit post event insertion */
                      IndexGlobals.dataIndexer.commit();
                    }
                    //END : (null != IndexGlobals.dataIndexer)
                    else
                    {
                      Output.printTrace("Index writer is not available", 1);
                    }
                  }
                } //confirmed
                else
                {
                  continue;
                }
              }//matched
              else
              {
                continue;
              }
            } //hits.size() > 0
          else
          {
            continue;
          }
        } //enableMatches

        /* keep a copy of this line to use as previous line for next iteration */
        prevStr = str;
        
        /* Sync the file entity to database with intermediate offset every 200 lines read */
        if(linesSinceSave >= 200)
        {
          // Only two kinds of line get this far: dated lines with nothing past the date, and lines
          // that matched an event. Every other line leaves through a continue above. So prevStr
          // holds the last such line, and the periodic save waits for one of them once
          // linesSinceSave reaches 200 reads.
          if (Global.getSaveRestartPoint())
          {
            fileEntity.setAnalysisTimestamp(analysisTimestamp);
            fileEntity.setOffset(currPos);
            fileEntity.setOffsetFromTimeStamp(offsetFromTimeStamp);
            fileEntity.store();
          }
          // Reset even when restart points are off, so the counter restarts every 200 lines either
          // way.
          linesSinceSave = 0;
        }
      } //END : while (keepReading)

      // remove the threadInfo for this instance from the map
      instance = fileEntity.getInstance();
      // CRS files with no instance are keyed as "CRS-SCAN".
      if (instance.equals("") && fileEntity.getComponent() != null && fileEntity.getComponent().equalsIgnoreCase("crs"))
      {
        instance = "CRS-SCAN";
      }
      // Runs only when the loop ends normally; an exception goes straight to the catch blocks.
      LogFile.writeLog("Removing  Instance " + instance + " File : " + fileEntity.getFileName() + " from alerLogThreadMap");
      Global.alertLogThreadMap.remove(instance);

      if (Global.getSaveRestartPoint())
      {
        // Only the field is set here; run's final save writes it out together with the offset.
        fileEntity.setOffsetFromTimeStamp(offsetFromTimeStamp);
      }

      // Closed here and set to null so the finally block does not close it again.
      raf.close();
      raf = null;
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
    }
    catch (Exception e2)
    {
      // str holds the last line read, which can be null.
      Output.print("Exception found while scanning the line - " + str + "");
      e2.printStackTrace();
    }
    finally
    {
      try
      {
        // writer is non-null here only if an exception interrupted a write to the internal-script
        // log.
        if (null != writer)
        {
          writer.close();
        }

        if (null != raf)
        {
          raf.close();
        }
      }
      catch (IOException exp)
      {
        Output.print("DriverClassMT : Exception in runRTScan while closing resources: " + exp.getMessage());
      }
    }

  }

  /*
   * Add a critical event to bdb and to memory
   */
  private void addCriticalEvent(Date timeStamp, String str, SearchString searchStr)
  {
    // Key of timestamp, file name, trimmed line and trimmed search string. A stored event with the
    // same key is updated rather than rebuilt.
    EventMapKey hashKey = new EventMapKey(timeStamp, fileEntity.getFileName().trim(), str.trim(), searchStr.getSearchString().trim());
    EventMapEntity eventMapFound = new EventMapDA().pIdx.get(hashKey);
    String eventName = searchStr.eventName;

    if (eventMapFound == null)
    {
      // Same ERRORCODE substitution as the indexing path. It applies only to new events; a found
      // event keeps its stored name.
      if (eventName.contains("ERRORCODE"))
      {
        Matcher m = Pattern.compile(eventName.replace("ERRORCODE", "(\\d+)")).matcher(str);

        if (m.find())
        {
          eventName = eventName.replace("ERRORCODE", m.group(1));
        }
      }
      Output.printTrace(eventName, 3);
      EventMapEntity event = new EventMapEntity(timeStamp, str.trim(), searchStr.getSearchString().trim(), searchStr.getEventStartTrimBuffer(), searchStr.getEventEndTrimBuffer(), fileEntity.getFileName().trim(), searchStr.getExtraFilesToCollect(), eventName);

      Output.printTrace("SearchString " + searchStr.getSearchString(), printfac, 3);
      Output.printTrace("Adding critical event to criticalEvents at : " + event.getTimestamp() + ":" + str + ":" + fileEntity.getFileName(), printfac, 3);

      Output.printTrace("Storing eventMapEntity", printfac, 3);

      // Notify and clusterwide flags are copied from the search string on both branches, so
      // changes to the string reach events already stored.
      event.setNotify(searchStr.isNotify());
      event.setClusterwide(searchStr.isClusterwide());

      event.store();
      Global.addToCriticalEvents(event);
    }
    else
    {
      Output.printTrace("eventMapEntity already exists in BDB", printfac, 3);
      Output.printTrace("SearchString " + searchStr.getSearchString(), printfac, 3);
      Output.printTrace("Adding critical event to criticalEvents at : " + eventMapFound.getTimestamp() + ":" + str + ":" + fileEntity.getFileName(), printfac, 3);
      eventMapFound.setNotify(searchStr.isNotify());
      eventMapFound.setClusterwide(searchStr.isClusterwide());
      eventMapFound.store();
      Global.addToCriticalEvents(eventMapFound);
    }

  }

  /*
   * Create a private copy of search strings for one given thread (per file)
   * to avoid contention for pattern database (for matching)  
   * 
   */
  private void createPrivateCopy(Vector<SearchString> searchStrings)
  {
    // Strings with no search files are left out; when two strings share an event id, the later one
    // replaces the earlier.
    mySearchStrings = new HashMap<String, SearchString>();

    for (SearchString ss : searchStrings)
    {
      if (ss.getSearchFiles().size() > 0)
      {
        for (String filter : ss.getSearchFiles())
        {
          if (filter.equalsIgnoreCase(this.type))
          {
            mySearchStrings.put(ss.getEventId(), ss);
            break;
          }
        }
      }
    }
  }

  /*
   * Splits the line on the date pattern and returns true if any
   * non-empty content remains besides the date.
   */
  private boolean checkForValidString(String currentLine, DateFormatType dft)
  {
    // Splitting on the date regex leaves only the text around the date. A line that is only a date
    // splits into no non-empty pieces and yields false; a line with text after the date keeps that
    // text and yields true.
    String dateParts[] = currentLine.split(dft.getDatePatternExpression());

    boolean status = false;

    for (String str : dateParts)
    {
      if (str != null && str.length() > 0)
      {
        status = true;
        break;
      }
    }

    return status;
  }

  private void writeEventInfo(String srcFile, String fileName, String eventLine, Date eventTime)
  {

    FileWriter fstream = null;
    BufferedWriter out = null;
    String eventTimeText;
    // SimpleDateFormat is not thread-safe and this instance is static, so scanner threads and push
    // threads take turns on it.
    synchronized (sdf)
    {
      eventTimeText = sdf.format(eventTime);
    }
    try
    {
      // Three key=value lines: file, String and time, in that order.
      String info = "file=" + fileName + "\n" + "String=" + eventLine + "\n" + "time=" + eventTimeText + "\n";

      fstream = new FileWriter(srcFile);
      out = new BufferedWriter(fstream);
      out.write(info);
      out.close();
      fstream.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private String standardise_log_string(String input)
  {
    String output = null;
    // "[1]:ERR" becomes "[1] :ERR" and then "[1] : ERR". A single pass then reduces each pair of
    // spaces to one, so three spaces become two.
    String op1 = input.replaceAll("]", "] ");
    String op2 = op1.replaceAll(":", ": ");
    output = op2.replaceAll("  ", " ");
    return output;
    }

  /**
   * Returns null without reading when currPos equals the file size. If the file shrank, currPos is
   * clamped to the new size, so reading resumes only once the file grows past it.
   */
  private synchronized String readNextLine(RandomAccessFile raf)
  {
    String  newline = null;
    try
    {
      long fileSize = new File(fileEntity.getFileName()).length();
      Output.printTrace("FileSize: " + fileSize, printfac, 3);
      Output.printTrace("Position " + currPos, printfac, 3);

      if (currPos > fileSize)
      {
        currPos = fileSize;
        raf.seek(currPos);
      }
      else if (currPos < fileSize)
      {
    	// readLine reads one byte per character and drops the line terminator, which is why
    	// callers add one to the length when counting bytes.
    	newline = raf.readLine();
        // Taken from the file pointer, so it includes the terminator and stays equal to the bytes
        // actually consumed.
        currPos = raf.getFilePointer();
        linesSinceSave++;
      }

    }
    catch (IOException ex)
    {
      Output.printTrace("Exception while trying to read next line: " + ex.toString(), printfac, 1);
    }
    Output.printTrace("Line read - " + newline, 3);
    return newline;
  }
}
