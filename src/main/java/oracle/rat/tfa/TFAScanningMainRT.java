/*
 * Runs a real-time scanner thread that starts one tailing thread (a DriverClassMT) for each log
 * file worth following and then waits until all of them end. run() loads the search strings and
 * date matcher, waits in RT mode for InstanceMonitor to list an instance, sets up the index
 * writer, and calls addNewTailingThreads(). addNewTailingThreads() reads the ScanFileEntity store
 * twice: the first pass picks the newest file for each short name, and the second starts threads
 * or queues stale entries for deletion. The threads array, stopThreads and this object's monitor
 * are shared between run(), stopRTScanner() and addNewTailingThreads().
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import oracle.rat.tfa.analysis.DriverClassMT;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

public class TFAScanningMainRT extends Thread {

    /**
     * Set by stopRTScanner() or by an interrupt of run(); run() reads it to leave the instance
     * wait or to ask live tailing threads to stop.
     */
    private boolean stopThreads = false;
    /**
     * Facility tag passed to every Output.printTrace call in this class.
     */
    private String printfac = "SCAN";
    /**
     * Only the exact value "RT" turns on real-time mode; the default keeps it on.
     */
    private String RTFlag ="RT";
    private boolean isRT=false;
    /**
     * Current capacity of the threads array; it starts at 5 and grows by 5 whenever no slot is
     * free.
     */
    private Integer numthreads;
    /**
     * Every non-null slot holds a DriverClassMT, which is what lets run() cast the slots when it
     * asks them to stop.
     */
    private Thread []threads;
    private Vector<SearchString> allSearchStrings;
    private MatchDates dateMatcher;

    public TFAScanningMainRT()
    {
    }

    /**
     * Any flag other than "RT" skips the instance wait and the running-instance check. The flag is
     * also passed on to each DriverClassMT.
     */
    public TFAScanningMainRT(String RTFlag)
    {
        this.RTFlag=RTFlag;
        Output.printTrace("RT SCAN: Received RTFlag: " + RTFlag, printfac,1);
    }

    /**
     * The arguments are ignored, so RTFlag stays "RT".
     */
    public TFAScanningMainRT(String [] args)
    {
        
    }
    
    /**
     * Copies every old slot into a larger array and leaves the new slots null. newSize must be at
     * least original.length, or arraycopy throws.
     */
    private Thread[] expandThreads(Thread[] original, int newSize)
    {
        Thread[] expanded = new Thread[newSize];
        
        System.arraycopy(original, 0, expanded, 0, original.length);
        
        return expanded;
    }

    public void run() {

       
        // contentEquals is case-sensitive, so "rt" leaves isRT false.
        this.isRT="RT".contentEquals(this.RTFlag);

        numthreads=5;
        threads= new Thread[numthreads];

        Output.printTrace("RT SCAN: Loading All Seach Strings", printfac,3);
        allSearchStrings = AllSearchStrings.getInstance().getSearchStrings();
        Output.printTrace("RT SCAN: Completed Loading All Seach Strings", printfac,3);

        //Initialize dateMatcher
        dateMatcher = MatchDates.getInstance();

        try {

            // The matching "finish" entry is written in the finally block, which also runs when
            // the wait below returns early.
            LogFile.writeLog("RT scanner start - " + Utilities.getDateTime());

            if( this.isRT)
            {
                // Polls every 3 seconds until at least one instance is listed. A stop request
                // (stopRTScanner or an interrupt) ends the scanner here, as no thread is started yet.
                while ( InstanceMonitor.instances.size() == 0 )
                {
                    if (this.stopThreads)
                        return;
                    try
                    {
                        Output.printTrace("RT SCAN: Waiting for instance size to be at least 1", printfac, 3);
                        synchronized ( this )
                        {

                            // The wait ends after 3 seconds or sooner if stopRTScanner() calls
                            // notifyAll. An interrupt sets stopThreads, so the next pass of the
                            // loop returns.
                            this.wait(3* 1000);
                        }
                    }
                    catch (InterruptedException ex) { this.stopThreads = true; }
                    catch (Exception ex) { /* dont care */ }
                }
            }
            Output.printTrace("RT SCAN: Setting Index writer", printfac, 3);
            // The index directory is outputDir/index, and it must be set before any tailing thread
            // starts.
            String indexDir = Properties.outputDir + File.separator + "index";
            TFAIndexer.setInstance(Properties.tfaHome, indexDir);
            Output.printTrace("RT SCAN: Completed Setting Index writer", printfac, 3);

            // Entries left from an earlier run would look like live tailers and block new threads
            // for those names, so the map is cleared first.
            Global.alertLogThreadMap.clear();
            addNewTailingThreads();

            boolean looping = true;
            int liveThreads = 0;

            // sleep in a loop until all tailing threads have finished
            while ( looping )
            {
                try
                {       
                    // While a stop is pending, interruptRTScan is called on each slot every pass,
                    // which is up to once every 5 seconds until all threads have ended.
                    for(int x = 0; x< this.threads.length; x++)
                    {
                        if(this.stopThreads && threads[x] != null)
                        {
                            Output.printTrace("Waiting for Real Time Scanner to stOutput...", printfac, 3);
                            ((DriverClassMT)threads[x]).interruptRTScan();
                        }
                        if(threads[x] != null && threads[x].isAlive())
                        {
                            Output.printTrace("Thread " + threads[x].getName() + " is Alive", printfac, 4);
                            liveThreads++;
                        }
                    } 
                    // liveThreads is reset after each pass, so this test sees only the count from
                    // the current pass.
                    if(liveThreads==0)
                    {      
                        looping = false;
                     }
                     Output.printTrace("Threads Still runnning", printfac, 4);
                    liveThreads = 0;

                    synchronized ( this )
                    {
                        // Even after looping turns false, the thread still waits one more interval
                        // before it leaves the loop. stopRTScanner() can cut this wait short.
                        this.wait(5 * 1000);
                    }
                }
                catch (InterruptedException ie) {
                    Output.printTrace("Received Message to shutdown through Interrupt - waiting for Threads to stop", printfac, 3);
                    // This only flags the stop. The next pass of the loop then calls
                    // interruptRTScan on each thread and keeps waiting until none is alive.
                    this.stopThreads = true;
                }

            }
        }
        catch (Exception e)
        {
            Output.print("Exception in RT scan");
            e.printStackTrace();
        }
        finally
        {
            LogFile.writeLog("RT scanner finish - " + Utilities.getDateTime());
            Global.alertLogThreadMap.clear();
            Global.setRtScanRunning(false);
        }

    }

    /**
     * The method is synchronized because notifyAll needs this object's monitor, and that lets it
     * wake run() from either of its waits at once.
     */
    public synchronized void stopRTScanner()
    {
        Output.printTrace("Stopping Real Time Scanner", printfac, 3);
        this.stopThreads  = true;
        this.notifyAll();
    }

    /**
     * The method is synchronized on the same monitor as stopRTScanner(), so a stop request cannot
     * wake run() while threads are still being assigned.
     */
    public synchronized void addNewTailingThreads()
    {
        int count=0;
        CursorConfig cc = new CursorConfig();
        // Read-uncommitted lets the cursor read records without taking read locks, and it also
        // sees changes that are not yet committed.
        cc.setReadUncommitted(true);
        PrimaryIndex<String, ScanFileEntity> pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, ScanFileEntity.class);
        EntityCursor<ScanFileEntity> cursor = pIdx.entities(null, cc);
        HashMap<String, Date> latestTimeByName = new HashMap<String, Date>();
        HashMap<String, String> latestFileByName = new HashMap<String, String>();
        for ( ScanFileEntity scanFileEntity : cursor )
        {
            String fileName = scanFileEntity.getFileName();
            Output.printTrace("RT SCAN: Checking multiple alert for same instance "+fileName, printfac, 3);
            FileEntityDA fdao = new FileEntityDA();
            // This is a primary-key lookup by full file name. A null result means the file is no
            // longer registered, and the second pass then queues it for deletion.
            FileEntity fentity = fdao.pIdx.get(fileName);
            
            Output.printTrace("RT SCAN: Checking if scanFileEntity : File: "+fileName+" Is still in TFA",printfac,3);
            if( null == fentity ) {
                Output.printTrace("RT SCAN: scanFileEntity : File: "+fileName+" Is no longer still in TFA",printfac,3);
                continue;
            }
            //Process only rdbms file
            if(fentity!=null && fentity.getComponent()!=null
                    && !(fentity.getComponent().equalsIgnoreCase("rdbms")))
            {
                continue;
            }
            String shortname=fentity.getShortName();
            Output.printTrace("RT SCAN: Processing rdbms : File: "+shortname, printfac, 3);
            // When several base files share a short name, the one with the later lastTime wins.
            // For example, two alert_X.log paths with times 10:00 and 11:00 leave the 11:00 path
            // in latestFileByName.
            if(latestTimeByName.containsKey(shortname)) {
                Output.printTrace("RT SCAN: Already in Active Logs : File: "+shortname, printfac, 3);
                //If there is more than one base file with the same short name
                //keep the latest file in the hashmap
                Date fileLastTime = fentity.getLastTime();
                
                if(null!=fileLastTime && (null!=latestTimeByName.get(shortname))) {
                    if(fileLastTime.after(latestTimeByName.get(shortname))) {
                                Output.printTrace("Not Scanning old base file - "+latestFileByName.get(shortname), printfac,1);
                                latestTimeByName.put(shortname, fentity.getLastTime());
                                latestFileByName.put(shortname, fileName);
                    } else {
                        Output.printTrace("Not Scanning old base file - "+fileName, printfac,1);
                    }
                } else {
                    Output.printTrace("RT SCAN: Null Last_ts or fileDateHash : File: "+shortname, printfac, 3);
                    continue;
                }

            } else {
                Output.printTrace("RT SCAN: Adding to active logs : File: "+fileName+" Short: "+shortname, printfac, 3);
                latestFileByName.put(shortname, fileName);
            }
            Output.printTrace("RT SCAN: Adding lastTime to fileDateHash : File: "+shortname+
                                " Time: "+fentity.getLastTime(), printfac, 3);
            latestTimeByName.put(shortname, fentity.getLastTime());
        }
        cursor.close();
        // The first cursor has been used up and closed, so a fresh cursor walks the same entities
        // again for the second pass.
        cursor = pIdx.entities(null, cc);
        try
        {
            Vector<String> filesToDelete = new Vector<String>();
            Output.printTrace("RT SCAN: About to Loop through Scan File Entities", printfac, 3);
            for ( ScanFileEntity scanFileEntity : cursor )
            {
                FileEntityDA fdao = new FileEntityDA();
                FileEntity fentity = fdao.pIdx.get(scanFileEntity.getFileName());

                if(fentity == null)
                {
                    filesToDelete.add(scanFileEntity.getFileName());
                    Output.printTrace("RT SCAN: Added to ScanFiles to delete File: "+scanFileEntity.getFileName(), printfac, 3);
                }
                else
                {
                    boolean isTrimFile = fentity.isTrimFile;
                    Output.printTrace("Found File in database: " + fentity.getFileName() 
                                        + " -- Size: " + fentity.getFileSize() 
                                        + " -- Last Modified: " + fentity.getLastModified().toString() 
                                        + " -- Lines: " + fentity.getNumberOfLines() 
                                        + " -- Type: " + fentity.getType(), printfac, 3);

                    Output.printTrace("Check if we want to Tail this file", printfac, 3);

                    if(fentity.getComponent() == null || (fentity.getComponent()!=null && fentity.getComponent().equalsIgnoreCase("crs")))
                    {
                        // no instance or base file checks for these files
                    }
                    else if(this.isRT && ((Properties.isWindows() && !InstanceMonitor.instances.contains(fentity.getInstance().toLowerCase())) || (!Properties.isWindows() && !InstanceMonitor.instances.contains(fentity.getInstance()))))
                    {
                        LogFile.writeLog("Not tailing alert log " + fentity.getFileName() + " since instance " + fentity.getInstance() + " is not running");
                        continue;
                    }
                    else
                    {   
                        //Tail only latest active file
                        String alertfile="alert_"+fentity.getInstance()+".log";
                        //Only one base file (alert_<SID>.log) will be tailed
                        //others will be removed from ScanFiles
                        if(!(fentity.getShortName().equals(alertfile))) {
                            Output.printTrace("Not tailing alert log " + fentity.getFileName() 
                                        + " since inactive", printfac, 3);
                            filesToDelete.add(scanFileEntity.getFileName());
                            continue;
                        } else if(latestFileByName.containsKey(alertfile) && 
                                !(latestFileByName.get(alertfile).equals(scanFileEntity.getFileName())))  {
                                    Output.printTrace("Not tailing alert log " + fentity.getFileName() 
                                        + " from old base", 
                                        printfac, 3);
                            filesToDelete.add(scanFileEntity.getFileName());
                            continue;
                        }
                    }
                    if(!fentity.getFileName().contains("asmcmd") && !fentity.getFileName().contains("asmtool") && new File(scanFileEntity.getFileName()).exists())
                    {
                        // Assign a thread that is not running
                        String threadname = fentity.getInstance();
                        
                        // A crs file with an empty instance is tailed under the shared name
                        // CRS-SCAN, so all such files compete for one thread.
                        if(threadname.equals("") && "crs".equalsIgnoreCase(fentity.getComponent()))
                            threadname = "CRS-SCAN";
                        boolean start = true;
                        // Dont start a thread for trimmed files or for an instance that is already being tailed
                        if(isTrimFile || Global.alertLogThreadMap.containsKey(threadname))
                        {
                            start = false;
                        }
                        
                        if(start)
                        {

                            //assign a thread that is free
                            boolean threadstarted = false;

                            LogFile.writeLog("SCAN: File to process: "+fentity.getFileName() + " : " + threadname);
                            
                            // Dead slots are reused before the array grows.
                            for ( int i = 0; i < threads.length; i++ )
                            {
                                if ( threads[i] == null || !threads[i].isAlive() )
                                {
                                    threads[i] = new DriverClassMT(fentity, allSearchStrings, dateMatcher, this.RTFlag);
                                    threads[i].setName("Tailing " + threadname);
                                    Global.alertLogThreadMap.put(threadname, threads[i]);
                                    threads[i].start();

                                    Output.printTrace("Started New Thread : " + threads[i].getName() + "at index thr " + i, printfac, 3);
                                    threadstarted = true;
                                    break;
                                }
                            }

                            if(!threadstarted)
                            {
                                // For example, if all 5 slots are alive, the array grows to 10.
                                // The loop below then finds the first null slot, index 5, unless
                                // an older thread has ended in the meantime.
                                numthreads = threads.length + 5;
                                Output.printTrace("All threads were started :: Expanding array to : " + numthreads, printfac, 3);
                                threads = expandThreads(threads, numthreads);
                                for ( int i = 0; i < threads.length; i++ )
                                {
                                    if ( threads[i] == null || !threads[i].isAlive() )
                                    {
                                        threads[i] = new DriverClassMT(fentity, allSearchStrings, dateMatcher, this.RTFlag);
                                        threads[i].setName("Tailing " + threadname);
                                        Global.alertLogThreadMap.put(threadname, threads[i]);
                                        threads[i].start();

                                        Output.printTrace("Started New Thread : " + threads[i].getName(), printfac, 3);
                                        threadstarted = true;
                                        break;
                                    }
                                }
                                Output.printTrace("In TFAScanningMainRT for increasing the sizeof thread array. New Size : " + threads.length, 1);
                            }
                        }
                    }
                    else
                    {
                        filesToDelete.add(scanFileEntity.getFileName());
                    }
                }
                
            }
            cursor.close();
            cursor = null;

            // Deletions are gathered during the walk and applied in one call after the cursor is
            // closed, so the store is not changed while the cursor reads it.
            if ( filesToDelete.size() > 0 )
                ScanFileEntity.deleteScanEntities(filesToDelete);

        }catch(Exception e){
            e.printStackTrace();
        }
        finally
        {
            // finish up
            if ( null != cursor )
            {
                cursor.close();
                cursor = null;
            }
        }

    }

    public static void main(String[] args)
    {
        TFAScanningMainRT sm = new TFAScanningMainRT(args);
        // The scanner's run() executes on this wrapper thread. Stop requests must still go to sm,
        // whose monitor and stop flag run() uses.
        Thread sm_th = new Thread(sm);
        sm_th.start();
    }

}
