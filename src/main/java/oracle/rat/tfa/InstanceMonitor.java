package oracle.rat.tfa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.rat.tfa.analysis.DriverClassMT;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

/**
 * This thread will run constantly and keep a check on the instances that are running. If there
 * are any new instances that have come up then they are discovered and tailing threads are
 * started for them; threads of instances that are no longer running are stopped.
 */
public class InstanceMonitor extends Thread {
    /**
     * Set by stopThread() or by an interrupt during the wait, and checked once per poll.
     */
    private boolean stopThread = false;
    /* The instances list will be used to monitor if there are any new instances running
     * The instances which are running now are compared with this list and if the two differ
     * then new instances have been discovered
     */
    public static List<String> instances = new ArrayList<String>();

    public InstanceMonitor() {

    }

    /**
     * Polls the running instances about every 30 s. It stops tailing threads for instances that
     * are gone, adds threads for new ones, and asks for a scanner start when none is running.
     */
    public void run() {
        List<String> liveInstances;
        setName("InstanceMonitor");

        while (!stopThread) {
            try {
                liveInstances = Utilities.getOracleInstanceList(Properties.isWindows());
                // Both lists are sorted so the equals check and the merge walk below do not depend
                // on discovery order.
                if (liveInstances.size() != 0) {
                    Collections.sort(liveInstances);
                }

                // An empty previous list means the first pass or no instances last time. Then the
                // only action is requesting a scanner start if something is live.
                if ((instances.size() != 0)) {
                    Collections.sort(instances);
                    if (!instances.equals(liveInstances)) {
                        // Merge walk over two sorted lists. With old [A,B,D] and live [A,C,D]: A
                        // matches; B < C, so B is gone and its thread stopped; C < D, so C is new;
                        // D matches.
                        if(Global.isRtScanRunning()) {
                            int i = 0;
                            int j = 0;
                            boolean added = false;
                            while (i < instances.size() && j < liveInstances.size()) {
                                if (instances.get(i).compareTo(liveInstances.get(j)) == 0) {
                                    i++;
                                    j++;
                                } else {
                                    if (instances.get(i).compareTo(liveInstances.get(j)) < 0) {
                                        //instance compared is not running anymore.
                                        String alertLogInstance = instances.get(i);
                                        Thread alertLogThread = Global.alertLogThreadMap.get(alertLogInstance);
                                        if(alertLogThread != null && alertLogThread.isAlive()) {
                                            LogFile.writeLog("Stopping thread: "+ alertLogThread.getName() + " as instance " + alertLogInstance + " is not running");
                                            ((DriverClassMT)alertLogThread).interruptRTScan();
                                            Global.alertLogThreadMap.remove(alertLogInstance);
                                        }
                                        i++;
                                    } else {
                                        //new instances discovered
                                        j++;
                                        added = true;
                                    }
                                }
                            }

                            // Old entries left after the walk sort after every live one, so they
                            // are no longer running.
                            while (i < instances.size()) {
                                String alertLogInstance = instances.get(i);
                                Thread alertLogThread = Global.alertLogThreadMap.get(alertLogInstance);
                                if (alertLogThread != null && alertLogThread.isAlive()) {
                                    LogFile.writeLog("Stopping thread: " + alertLogThread.getName() + "as instance " + alertLogInstance + " is not running");
                                    ((DriverClassMT) alertLogThread).interruptRTScan();
                                    Global.alertLogThreadMap.remove(alertLogInstance);
                                }
                                i++;
                            }

                            // Leftover live entries, or any found during the walk, count as new.
                            if (j < liveInstances.size() || added) {
                                // new instances are running: start tailing threads for them
                                LogFile.writeLog("New instance(s) has/have been discovered adding new threads");
                                instances = liveInstances;
                                Global.rtScanThread.addNewTailingThreads();
                            }
                        } else {
                            // The list changed but no scanner is running, so a startrtscan action
                            // is stored instead of starting threads here.
                            String hostName = new Host().getHostname().trim();
                            LogFile.writeLog("InstanceMonitor restarting scanner: ");
                            Action action = new Action("startrtscan", hostName, "InstanceMonitor", "");
                            action.store();
                        }
                    } else {
                        //If there is no new instance, we check if the corresponding threads have stopped
                        if (Global.isRtScanRunning()) {
                            //check for instances which do not have alert log threads running
                            for (String instance : instances) {
                                // One instance without a thread is enough. addNewTailingThreads is
                                // called at most once per pass.
                                if (!Global.alertLogThreadMap.containsKey(instance)) {
                                    Global.rtScanThread.addNewTailingThreads();
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    if (liveInstances.size() > 0 && !Global.isRtScanRunning()) {
                        //Atleast one db needs to be up and runnning for rtscan.
                        String hostName = new Host().getHostname().trim();
                        LogFile.writeLog("InstanceMonitor restarting scanner: ");
                        Action action = new Action("startrtscan", hostName, "InstanceMonitor", "");
                        action.store();
                    }
                }
                // Always replaced with the latest poll, so the next pass compares against this
                // one.
                instances = liveInstances;

                Output.printTrace("Instance List : " + instances.toString(), 3);
                Output.printTrace("InstanceMonitor wait begins", 3);
               //wait for 30 seconds
                synchronized(this) {
                    this.wait(30 * 1000);
                }
                Output.printTrace("InstanceMonitor wait ends", 3);
            } catch (InterruptedException e) {
                stopThread = true;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized because notifyAll needs this monitor, the same one run() waits on.
     */
    public synchronized void stopThread() {
        stopThread = true;
        this.notifyAll();
    }
}
