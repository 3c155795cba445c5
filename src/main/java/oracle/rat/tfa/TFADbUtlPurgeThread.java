/*
 * Runs a background purge of aged data-index entries for this host, one data type at a time. It
 * first polls every freq seconds until a readtfactldbutlschedule action reports COMPLETE, and
 * exits if one reports the catalog failure instead. Next it pauses for initWaitTime, makes sure
 * the shared indexer has an open writer, and indexes a purgethread_ping record. Each pass computes
 * a cutoff for every data type, deletes matching documents, stamps the purge time on each affected
 * schedule and then waits the configured delay. stopThread() cuts any wait short and ends the
 * loop, after which the ping record is deleted.
 */
package oracle.rat.tfa;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * TFADbUtlPurgeThread class watches index for expired data and
 * purge expired data either in "simple" or "resource" mode.
 */
public class TFADbUtlPurgeThread extends Thread
{
    /**
     * Set by stopThread(), by an interrupt or by an error, and checked before every wait and by
     * both loops, so run finishes its current step and then stops.
     */
    private boolean stopThread = false;
    private boolean purgeNow = false;
    /**
     * Holds the start time of the most recent purge pass, for callers of getLastRun.
     */
    private Date lastRun = null;
    /**
     * Poll interval in seconds for the startup wait on the catalog action, used as freq * 1000 ms
     * (the default 30 gives 30000 ms); setFreq only affects waits that start afterwards.
     */
    private int freq = 30;

    @Override
    public void run()
    {
        Thread.currentThread().setName("TFADbUtlPurgeThread");
        // One-off pause in milliseconds between the catalog action completing and the first purge
        // pass.
        final long initWaitTime = 30 * 1000;
        long delay = 0L;
        int actionsComplete = 0;
        String actionStatusComplete = null;
        String actionStatusFailed = null;
        // Every purge query and the ping record are limited to this host name.
        String hostName = new Host().getHostname().trim();
        Date now = null;

        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // Computed once so that the ping inserted at startup and the one deleted on exit carry the
        // same timestamp field.
        String timestamp = df.format(new Date());

        delay = Global.getTfaDbUtlPurgeThreadDelay();
        LogFile.writeLog("TFADbUtlPurgeThread : initial setup ...");

        // The thread leaves before polling if the BDB environment is unusable, so no ping is ever
        // written in that case.
        if(!DbManager.getInstance().isEnvironmentValid()) {
            LogFile.writeLog("TFADbUtlPurgeThread : BDB Environment is invalid, exiting thread ...");
            return;
        }
        // Wait until all actions are complete before beginning
        while ((actionsComplete == 0) && !stopThread) {
           actionStatusComplete = "COMPLETE";
           // Only this exact status string counts as a failure; any other status keeps the thread
           // polling.
           actionStatusFailed = "FAILED-" + "Error when reading catalog"; 
           List<Action> readtfactldbutlscheduleActionComplete = Action
               .getAction("readtfactldbutlschedule", actionStatusComplete, false);
           List<Action> readtfactldbutlscheduleActionFailed = Action
               .getAction("readtfactldbutlschedule", actionStatusFailed, false);
           Output.printTrace("TFADbUtlPurgeThread : Actions completed "
              + readtfactldbutlscheduleActionComplete.size(), 3);
           Output.printTrace("TFADbUtlThread : Actions failed "
              + readtfactldbutlscheduleActionFailed.size(), 3);

           // A COMPLETE action takes priority over a failed one; continue re-tests the loop
           // condition, which is now false.
           if (readtfactldbutlscheduleActionComplete.size() >= 1) {
                actionsComplete = 1;
                Output.printTrace("TFADbUtlPurgeThread : Action readtfactldbutlschedule completed.", 3);
                continue;
           }
           else if (readtfactldbutlscheduleActionFailed.size() >= 1) { // threaded processing has been terminated with error
                LogFile.writeLog("TFADbUtlPurgeThread : Error when reading isa catalogs, exiting thread ...");
                return;
           }
           else {
               try {
                    // The wait holds this monitor so that the notifyAll in stopThread() can wake
                    // it; checking stopThread under the lock avoids sleeping a full interval after
                    // a stop already happened.
                    synchronized (this) {
                         if (!stopThread)
                              wait(this.freq * 1000);
                    }
               } catch (InterruptedException ex) {
                   Output.printTrace("Caught Interrupt Signal in TFADbUtlPurgeThread", 3);
                   // An interrupt is handled as a stop request, and the loop exits on its next
                   // test.
                   stopThread = true;
               }
           }
        } // while-do

        LogFile.writeLog("TFADbUtlPurgeThread : Action readtfactldbutlschedule completed.");
        // Returns without writing or deleting a ping when the stop came during polling.
        if (stopThread)
           return;

        LogFile.writeLog("TFADbUtlPurgeThread : Sleeping for 60 seconds before starting TFA DBA Utilities Purge Checker.");
        Output.printTrace("TFADbUtlPurgeThread sleep begin", 3);
        try
        {
            synchronized(this)
            {
                if (!stopThread)
                    wait(initWaitTime);
            }
        }
        catch (InterruptedException ex)
        {
            Output.printTrace("Caught Interrupt Signal in TFADbUtlPurgeThread", 3);
            stopThread = true;
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                Output.print("Exception in TFADbUtlPurgeThread" + e.getMessage());
                e.printStackTrace();
            }
            // Any other failure of the pause also stops the thread, whether or not a message was
            // printed.
            stopThread = true;
        }

        Output.printTrace("TFADbUtlPurgeThread sleep end", 3);
        if (stopThread)
            return;

        // make sure the data indexer exists and its index writer is open
        if (IndexGlobals.dataIndexer == null)
        {
            // The index lives under outputDir/index; a missing shared indexer is created here so
            // the ping and purge calls have one to use.
            IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome, Properties.outputDir + File.separator + "index");
        }

        // The writer is reopened only when one exists and is closed; a null writer is left
        // unchanged.
        if((IndexGlobals.dataIndexer.getIndexWriter() != null) && !IndexGlobals.dataIndexer.getIndexWriter().isOpen())
        {
            IndexGlobals.dataIndexer.setIndexWriter();
        }
 
        // write the purgethread_ping record
        try {
             HashMap<String, String> fields = new HashMap<String, String>();
             fields.put("data_type", "purgethread_ping");
             fields.put("hostname", hostName);
             fields.put("timestamp", timestamp);
             TFADbUtlHelper.indexFields(fields);
        } 
        catch(Exception e) {
            LogFile.writeLog("TFADbUtlPurgeThread exception raised " + e.getMessage() + " when inserting purgethread_ping record");
            // A failed ping insert skips the purge loop, but the ping deletion at the end of run
            // is still attempted.
            stopThread = true;
        }        	

        while(!stopThread)
        {
            try
            {
                setLastRun(new Date());
 
                String format = "yyyyMMddHHmmssSSS";
                String from, to;

                SimpleDateFormat formatter = new SimpleDateFormat(format);
                Calendar tfaDbUtlCal;

                // Captured once per pass, so every cutoff and every schedule purge time in this
                // pass refer to the same instant.
                now = Calendar.getInstance().getTime();

                to = "";
                // Keyed by "pType:categoryId:commandId", so a resource shared by several data
                // types is stamped only once per pass.
                HashMap<String, TFADbUtlResourceList<String, String, String, Integer, Integer>> mergedPurgeHash = new HashMap<String, TFADbUtlResourceList<String, String, String, Integer, Integer>>();
 
                // Mode and age are re-read on each pass, so configuration changes take effect on
                // the next pass.
                String tfaDbUtlPurgeMode = Global.tfaDbUtlPurgeMode;
                int tfaDbUtlPurgeAge = Global.tfaDbUtlPurgeAge;
 
                Output.printTrace("TFADbUtlPurgeThread Ticker begin", 3);
 
                Output.printTrace("TFADbUtlPurgeThread tfaDbUtlPurgeMode:"+tfaDbUtlPurgeMode+", tfaDbUtlPurgeAge:"+tfaDbUtlPurgeAge, 3);

                // Do not purge any archives collected longer ago than 6 months
                Calendar fromCal = Calendar.getInstance();
                fromCal.setTime(new Date());
                fromCal.add(Calendar.MONTH, -6);
                // The lower bound is six months before the start of this pass and is the same for
                // every data type.
                from = formatter.format(fromCal.getTime());
                to = null;

                Output.printTrace("TFADbUtlPurgeThread running in " + tfaDbUtlPurgeMode + " mode.", 3);

                // note: the Json data will be dropped from the index
                for(String data_type : Global.tfaDbUtlDataTypesList)
                {
          
                   // In resource mode, data types missing from dbUtlResourcesList are skipped;
                   // every other mode processes all data types.
                   if(tfaDbUtlPurgeMode.equalsIgnoreCase("resource") && !Global.dbUtlResourcesList.contains(data_type)) {
                        continue;
                   }

                   Output.printTrace("TFADbUtlPurgeThread : data_type " + data_type, 3);

                   // Simple mode, or a data type without a schedule entry, uses the global age in
                   // seconds; for example an age of 86400 sets to one day before now. Any other
                   // mode uses the schedule entry when there is one.
                   if((tfaDbUtlPurgeMode.equalsIgnoreCase("simple")) ||  (Global.dbUtlResTimeCatHash.get(data_type) == null)) {                      

                     tfaDbUtlCal = Calendar.getInstance();
                     tfaDbUtlCal.setTime(now);
                     tfaDbUtlCal.add(Calendar.SECOND, (-1)*tfaDbUtlPurgeAge);
                     to = formatter.format(tfaDbUtlCal.getTime());

                   }
		   else {
                     // purge age taken from the resource schedule
                     String pType = Global.dbUtlResTimeCatHash.get(data_type).getPType();
                     String categoryId = Global.dbUtlResTimeCatHash.get(data_type).getCategoryId();
                     String commandId = Global.dbUtlResTimeCatHash.get(data_type).getCommandId();
                     int seconds = Global.dbUtlResTimeCatHash.get(data_type).getSeconds();
                     int purgeSeconds = Global.dbUtlResTimeCatHash.get(data_type).getPurgeSeconds();

                     tfaDbUtlCal = Calendar.getInstance();
                     tfaDbUtlCal.setTime(now);
                     // The cutoff comes from the schedule's purgeSeconds; for example 3600 sets to
                     // one hour before now.
                     tfaDbUtlCal.add(Calendar.SECOND, (-1)*purgeSeconds);
                     to = formatter.format(tfaDbUtlCal.getTime());
                     // Only the first data type seen for a resource key creates the entry; later
                     // ones with the same key leave it unchanged.
                     if(!mergedPurgeHash.containsKey(pType+":"+categoryId+":"+commandId))
                     {
                          mergedPurgeHash.put(pType+":"+categoryId+":"+commandId, new TFADbUtlResourceList<String, String, String, Integer, Integer>(pType, categoryId, commandId, seconds, purgeSeconds));
                     }

                     Output.printTrace("TFADbUtlPurgeThread : pType:" + pType + " categoryId:" + categoryId + " commandId:" + commandId + " seconds:" + seconds + " purgeSeconds:" + purgeSeconds, 3);
		   }

                   Output.printTrace("TFADbUtlPurgeThread trying to drop data_type " + data_type + ".", 3);
                   // purge the documents of data_type and host within the from-to period
                   HashMap<String, String> fields = new HashMap<String, String>();
                   fields.put("data_type", data_type);
                   fields.put("hostname", hostName);
                   fields.put("from", from);
                   fields.put("to", to);
                   Output.printTrace("TFADbUtlPurgeThread queryFields : " + fields.entrySet(), 3);
 
                   Output.printTrace("TFADbUtlPurgeThread, trying to purge [" + data_type + "] period from-to: " + from + " - " + to, 3);
                   // The delete runs only when the existence check finds a match for the same
                   // data_type, hostname, from and to fields.
                   if(TFADbUtlHelper.existsIndexEntry(fields))
                   {
                     Output.printTrace("TFADbUtlPurgeThread existsIndexEntry() succeeded [" + data_type + "] for purge period " + from + " - " + to, 3);
                     TFADbUtlHelper.deleteDocument(fields);
                     Output.printTrace("TFADbUtlPurgeThread deleteDocument() succeeded [" + data_type + "] for purge period " + from + " - " + to, 3);
                   }
                   else
                   {
                     Output.printTrace("TFADbUtlPurgeThread no records were found [" + data_type + "] for purge period " + from + " - " + to, 3);
                   }
                }

                Output.printTrace("TFADbUtlPurgeThread setting new scheduleLastPurge", 3);
                // If the environment became invalid, the loop ends and the ping is deleted at the
                // end of run.
                if(DbManager.getInstance().isEnvironmentValid())
                {
                  // After each purge, set new scheduleLastPurge for the purged timeCategory in schedule hash
                  if(!mergedPurgeHash.isEmpty())
                  { 
                    for (TFADbUtlResourceList<String, String, String, Integer, Integer> mergedList : mergedPurgeHash.values()) {
                       String pType = mergedList.getPType();
                       String categoryId = mergedList.getCategoryId();
                       String commandId = mergedList.getCommandId();
                       // A null schedule would throw on the next line, and the outer catch would
                       // then stop the thread.
                       TFADbUtlSchedule sched = TFADbUtlScheduleManager.getSchedule(pType, categoryId, commandId);
                       String timeCategory = sched.getTimeCategory();
                       String purgeTimeCategory = sched.getPurgeTimeCategory();

                       // Records now, the pass's start time, as the last purge for this schedule's
                       // time and purge categories.
                       TFADbUtlScheduleManager.addTFADbUtlSchedulePurgeTimeCategory(pType, categoryId, commandId, timeCategory, purgeTimeCategory, now);

                       Output.printTrace("TFADbUtlPurgeThread, set new scheduleLastPurge to " + now + " (" + pType + "," + categoryId + "," + commandId + "," + timeCategory + "," + purgeTimeCategory + ")", 3);
                      }
                    }

                  synchronized(this)
                  {
                     // The delay is in minutes and re-read every pass. For example, 5 gives 5 * 60
                     // * 1000 = 300000 ms. stopThread() wakes it early, or skips it when already called.
                     if (!stopThread)
                        wait(Global.getTfaDbUtlPurgeThreadDelay()*60L*1000L);
                  }

                  Output.printTrace("TFADbUtlPurgeThread Ticker end", 3);
                } else {
                    LogFile.writeLog("TFADbUtlPurgeThread : BDB Environment is invalid, exiting thread ...");
                    // Ends the loop without another wait; the ping is still removed below.
                    stopThread = true;
                }
            }
            catch (InterruptedException ex)
            {
               Output.printTrace("Caught Interrupt Signal in TFADbUtlPurgeThread", 3);
               Output.printTrace("TFADbUtlPurgeThread InterruptedException, stopThread:"+stopThread, 3);
               Output.printTrace("TFADbUtlPurgeThread InterruptedException, sampleNow:"+isPurgeNow(), 3);
	       // An interrupt during the delay or the work ends the loop, and the ping cleanup still
	       // runs.
	       stopThread = true;
            }
            catch (Exception e)
            {
               if (e.getMessage() != null)
               {
                   Output.print("Exception in TFADbUtlPurgeThread : " + e.getMessage());
                   e.printStackTrace();
               }
               else
               {
                   Output.print("Exception in TFADbUtlPurgeThread : " + e);
                   e.printStackTrace();
               }
               // Any other exception also ends the purge loop, so one failing data type halts all
               // further passes.
               stopThread = true;
            }
        }

        // Repeats the startup check so that the ping deletion has an indexer with an open writer.
        if (IndexGlobals.dataIndexer == null)
        {
            IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome, Properties.outputDir + File.separator + "index");
        }

        if((IndexGlobals.dataIndexer.getIndexWriter() != null) && !IndexGlobals.dataIndexer.getIndexWriter().isOpen())
        {
            IndexGlobals.dataIndexer.setIndexWriter();
        }

        // remove the purgethread_ping record
        try {
             HashMap<String, String> fields = new HashMap<String, String>();
             fields.put("data_type", "purgethread_ping");
             fields.put("hostname", hostName);
             fields.put("timestamp", timestamp);
             // Matches the startup ping through the same data_type, hostname and timestamp values.
             TFADbUtlHelper.deleteDocument(fields);
        }
        catch(Exception e) {
             LogFile.writeLog("TFADbUtlPurgeThread exception raised " + e.getMessage() + " when deleting purgethread_ping record");
             stopThread = true;
        }
    }

    public void purgeNow()
    {
        purgeNow = true;
    }

    public void cancelPurgeNow()
    {
        purgeNow = false;
    }

    public boolean isPurgeNow()
    {
        return purgeNow;
    }

    /**
     * Synchronized because notifyAll requires this monitor; it wakes the wait in run, which then
     * sees stopThread set.
     */
    public synchronized void stopThread()
    {
        stopThread = true;
        notifyAll();
    }

    public void setFreq(int freq)
    {
        this.freq = freq;
    }

    public int getFreq()
    {
        return this.freq;
    }

    public void setLastRun(Date lastRun)
    {
        this.lastRun = lastRun;
    }

    public Date getLastRun()
    {
        return lastRun;
    }

    public static void main(String [] args)
    {
        // Starts a standalone purge thread, which still requires a valid environment and a
        // completed catalog action.
        new TFADbUtlPurgeThread().start();
    }
}
