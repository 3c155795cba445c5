/*
 * Waits for a set of worker threads to finish, then packages what they collected. It writes a text
 * summary into the source directory, zips that directory to the target file, and deletes the
 * directory tree. In an ATP environment with an object store URL set, it then uploads the zip.
 * writeZipInfo reads endTime, so run must assign endTime before calling it.
 */
package oracle.rat.tfa.handlers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Stream;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

public class TFAZipMiniCollection extends Thread {
  private List<Thread> workers;
  private String source;
  private String zipFileName;
  private HashMap<String, Object> metadata;
  private Date startTime;
  private Date endTime;
  private String collectionId;

  public TFAZipMiniCollection(List<Thread> workers, String source, String zipFileName,
      HashMap<String, Object> metadata, Date startTime, String collectionId) {
    this.workers = workers;
    this.zipFileName = zipFileName;
    this.source = source;
    this.metadata = metadata;
    this.startTime = startTime;
    this.collectionId = collectionId;
  }

  public void run() {
    Output.printTrace("Inside TFAZipMiniCollection ", 3);
    while (!workers.isEmpty()) {
      // When an entry is removed at index i, the next entry shifts into i and is skipped until the
      // next pass one second later.
      for (int i = 0; i < workers.size(); i++) {
        Thread worker = workers.get(i);
        // Null entries are dropped just like finished threads, so the loop cannot stall on them.
        if (worker == null || !worker.isAlive()) {
          workers.remove(i);
        }
      }
      try {
        synchronized(this) {
          Thread.sleep(1000);
        }
      } catch (Exception e) {
        Output.print("Exception while waiting for workers in TFAZipMiniCollection");
      }
    }

    try {
      Output.printTrace("Workers completed", 3);
      // One endTime value feeds both the zip name and the summary's creation and end dates.
      endTime = Calendar.getInstance().getTime();
      Output.printTrace("Trying to zip  " + source + " to " + zipFileName, 3);
      // Every field is joined by underscores, so the formatted time has no spaces or colons when
      // used in a file name.
      DateFormat dateFormat = new SimpleDateFormat("EEE_MMM_dd_HH_mm_ss_z_yyyy");
      if ( Properties.timezone != null) {
        dateFormat.setTimeZone(TimeZone.getTimeZone(Properties.timezone));
      }
      // zipName is only recorded in the summary text; the archive itself is written to
      // zipFileName.
      String zipName = Global.myhostname +
          ".tfa_mini_" + dateFormat.format(endTime) + ".zip";
      // The summary is placed inside source before zipping, so the archive includes it before the
      // tree is deleted.
      String zipHistory = source + File.separator + zipName + ".txt";
      writeZipInfo(zipHistory, zipName, collectionId);
      FileHelper.zipDirectory(source, zipFileName);

      // Delete the collected directory tree, children before parents
      try (Stream<Path> walk = Files.walk(Paths.get(source))) {
        // File.delete reports failure by returning false, so any entry that cannot be removed is
        // left in place silently.
        walk.sorted(Comparator.reverseOrder())
            .map(Path::toFile)
            .forEach(File::delete);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The upload needs all of these: the zip exists, envType is exactly "ATP", and ossUrl is
    // non-empty and not the literal text "null".
    if( new File(zipFileName).exists() && (Properties.envType != null) && ((Properties.envType.equals("ATP")) && (Global.ossUrl != null) && (!Global.ossUrl.isEmpty()) && 
	 (!Global.ossUrl.equals("null")) && 
	 (zipFileName != null) && (!zipFileName.equalsIgnoreCase("null"))) ) {
      Output.printTrace("Trying to upload file  " + zipFileName + " to the Object Store", 3);
      Utilities.upload_to_OSS(zipFileName, endTime);
    }
  }

  private void writeZipInfo(String zipHistory, String zipName, String collectionId) {
    String timeZone = Properties.timezone;
    DateFormat dateFormat = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss z");
    if (timeZone != null) {
      dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
    }
    BufferedWriter infoWriter = null;
    try {
      infoWriter = new BufferedWriter(new FileWriter(zipHistory));
      infoWriter.write("TFA Version : " + Properties.tfaVersion + "\n");
      infoWriter.write("Build ID : " + Properties.getTFABuildID() + "\n\n");
      infoWriter.write("Collection ID : " + collectionId + "\n");
      infoWriter.write("Zip file name : " + zipName + "\n");
      infoWriter.write("Zip file creation date : " + dateFormat.format(this.endTime) + "\n");
      infoWriter.write("Host name : " + this.metadata.get("hostname") + "\n");
      infoWriter.write("Full hostname :" + this.metadata.get("hostnamelong") + "\n");
      infoWriter.write("Duration of Diagnostics :\n");
      infoWriter.write("  Start date : " + dateFormat.format(this.startTime) + "\n");
      infoWriter.write("  End date : " + dateFormat.format(this.endTime) + "\n\n");
      // The events list is optional. Each timestamp is parsed in the default zone and reprinted in
      // the configured zone.
      if (this.metadata.containsKey("events")) {
        infoWriter.write("Events triggering collection\n");
        infoWriter.write("------------------------------\n");
        List<HashMap<String, String>> events = (List<HashMap<String, String>>) this.metadata.get("events");
        for (HashMap<String, String> aEvent : events) {
          infoWriter.write("Event: " + aEvent.get("name") + "\n");
          // If a timestamp does not parse, control jumps to the catch, and the events after it are
          // not written.
          Date eventtime = new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(aEvent.get("timestamp"));
          infoWriter.write("Event time: " + dateFormat.format(eventtime) + "\n");
          infoWriter.write("File containing event: " + aEvent.get("source_path") + "\n");
          infoWriter.write("String containing event: " + aEvent.get("content") + "\n\n");
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      try {
        // If the FileWriter could not be opened, infoWriter is still null, and the resulting
        // NullPointerException is caught and printed here.
        infoWriter.close();
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }
}
