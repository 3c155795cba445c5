/*
 * Runs one background thread that periodically segments and archives the logs of every directory
 * recorded in the embedded entity store, and parses the text commands that start, stop, query and
 * configure it. startLCM builds or reuses the single static instance for a given home and starts
 * its thread. run then wakes every five seconds and calls runSegmentation whenever the policy
 * interval has elapsed. runSegmentation hands each directory to a segmenter that writes through an
 * ArchiveFilesManager, which is then archived or aborted. stopLCM sets the shared volatile stop
 * flag, waits for the thread to end and clears the instance; processCmd splits a command line and
 * routes 'set' subcommands to parsers that validate options before storing them in LCMPolicy.
 */
package oracle.tfa.lcm;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.io.File;
import java.io.PrintWriter;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.tfa.lcm.archive.ArchiveFilesManager;
import oracle.tfa.lcm.archive.RestoreFilesManager;
import oracle.tfa.lcm.common.LCMUtils;
import oracle.tfa.lcm.segment.ComponentLogSegmenter;

import org.apache.commons.io.FilenameUtils;

/**
 * A Thread subclass held as a process-wide singleton in g_instance. A stopped instance is
 * discarded rather than restarted, because a Java Thread can be started only once.
 */
public class LCMDriver extends Thread {

    /**
     * State reported by lcmState, derived from whether g_instance exists and whether its stop flag
     * is set.
     */
    public static enum LCMState {
        NOTSTARTED_OR_STOPED,
        RUNNING,
        STOP_REQUESTED,
    }
    /**
     * No instance gives NOTSTARTED_OR_STOPED, and an instance with m_stopRequested gives
     * STOP_REQUESTED. Any other instance gives RUNNING, which reflects only that the instance
     * exists, not that its thread is alive. An instance created by instance(String) but not yet
     * started therefore also reports RUNNING.
     */
    public static LCMState lcmState() {
        try {
            if(instance().m_stopRequested) {
                return LCMState.STOP_REQUESTED;
            }
            return LCMState.RUNNING;
        }catch(LCMException e) {
            return LCMState.NOTSTARTED_OR_STOPED;
        }
    }
        
    /**
     * Lazily creates the singleton for p_tfaHome and returns it. A matching home, compared with
     * equals, returns the same object each time. Once an instance exists, any call with a
     * different home throws, so only one home is served until clearInstance runs.
     */
    protected synchronized static LCMDriver instance(String p_tfaHome) throws LCMException {
        if(g_instance == null) {
            g_instance = new LCMDriver(p_tfaHome);
        }
        if (!g_instance.m_tfaHome.equals(p_tfaHome)) {
            String msg = "LCMDriver instance already exists with tfa home "+ g_instance.m_tfaHome+". cann't have one more instance with that of "+p_tfaHome;
            Output.printTrace(msg,1);
            throw new LCMException(msg);
        }
        
        return g_instance;
    }

    /**
     * Looks up the instance without creating one. Absence is signalled by LCMException, which
     * lcmState, stopLCM and processStatusCmd each treat as 'not running'.
     */
    protected static LCMDriver instance() throws LCMException {
        if(g_instance == null) {
            throw new LCMException("LCM instance does not exist");
        }
        
        return g_instance;
    }
    
    /**
     * Called from stopLCM only after the thread has ended. The next startLCM then constructs a new
     * thread object instead of calling start on a finished one, which would throw
     * IllegalThreadStateException.
     */
    private synchronized static void clearInstance() {
        g_instance = null;
    }

    public synchronized static void startLCM(String p_tfaHome, String p_mode, PrintWriter p_out) throws LCMException {
        try {
            // In autoStart mode a disabled policy skips the start silently, writing nothing to
            // p_out. Any other mode starts regardless of the enabled flag.
            if (("autoStart".equals(p_mode)) && (!LCMPolicy.instance(p_tfaHome).lcmEnabled())) {
                    Output.printTrace("Auto start for LCM is not enabled",3);
                    return;
            }
            LCMDriver l_instance = LCMDriver.instance(p_tfaHome);
            // A second start on the same still-registered instance throws
            // IllegalThreadStateException, which is reported below as 'already running'.
            l_instance.start();
            // Polls once a second until the new thread is alive, so success is reported only after
            // the thread is running.
            while(!(l_instance.isAlive())) {
                Thread.sleep(1000);
            }
        }catch(InterruptedException e) {
            throw new LCMException("InterruptedException in LCMDriver.startLCM()",e);
        }catch(IllegalThreadStateException e) {
            p_out.println("LCM is already running. Stop LCM and then try starting it.");
            throw new LCMException("LCM is already running",e);
        }
        p_out.println("Started LCM successfully");
    }
    
    public synchronized static void stopLCM(PrintWriter p_out) throws LCMException {
        Output.printTrace("Start",3);
        try {
            LCMDriver l_inst = LCMDriver.instance();
            // The flag is only a request. run and runSegmentation check it between passes and
            // between directories, so a directory already being segmented is finished first.
            l_inst.m_stopRequested = true;
            Output.printTrace("stop requested",1);
            // Joins in five-second slices, tracing each wait, until the thread has terminated;
            // there is no overall timeout.
            while(l_inst.isAlive()) {
                l_inst.join(5000);
                Output.printTrace("waiting for LCM to be stopped",3);
            }
        } catch(InterruptedException e) {
            p_out.println("Failed to stop LCM successfully. Train again...");
            throw new LCMException("InterruptedException in LCMDriver.stopLCM()",e);
        } catch(LCMException e) {
            p_out.println("LCM is not running");
            throw e;
        }
        // Reached only after the join loop sees the thread dead, so the singleton is never cleared
        // while its thread still runs.
        clearInstance();
        p_out.println("Stopped LCM successfully");
        Output.printTrace("End",3);
    }

    public static synchronized void processCmd(PrintWriter p_out,
                                               String p_cmdArgs) throws LCMException {
        String[] tokens = p_cmdArgs.split("\\s", -1);
        int j = 0;
        // compact non-empty tokens to the front of the array
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].length() > 0) {
                tokens[j++] = tokens[i];
            }
        }
        // numTokens counts the compacted tokens, and slots from numTokens onward keep stale
        // entries. The handlers below must stop at numTokens, not tokens.length. The -1 limit keeps
        // trailing empty strings, so empty or blank input leaves tokens[0] as "", which matches no
        // command and is ignored.
        int numTokens = j;

        // Dispatches on the first compacted token. 'status' and 'set' hand the remaining range
        // [start, numTokens) to their handlers. An unrecognised first token falls through every
        // branch and is ignored without output.
        if (tokens[0].equals("status")) {
            processStatusCmd(p_out, tokens, 1, numTokens);
        } else if (tokens[0].equals("set")) {

            if (numTokens < 2) {
                String errMsg = "invalid 'set' command is passed to LCM.";
                p_out.println(errMsg);
                throw new LCMException(errMsg);
            }
            if (tokens[1].equals("archivestore")) {
                processArchiveStoreCmd(p_out, tokens, 2, numTokens);
            } else if (tokens[1].equals("lrp")) {
                processLrpCmd(p_out, tokens, 2, numTokens);
            } else if (tokens[1].equals("arp")) {
                processArpCmd(p_out, tokens, 2, numTokens);
            } else {
                String errMsg =
		    "Unsupported 'set' command '" + tokens[1] + "' is passed to LCM.";
                p_out.println(errMsg);
                throw new LCMException(errMsg);
            }
        } else if (tokens[0].equals("restore")) {
	    if(numTokens < 3) {
                String errMsg =
		    "restore fromTime toTime. time is in the format yyyy-mm-ddTHH:MM:SS, e.g. 2016-03-05T10:00:00";
                p_out.println(errMsg);
                throw new LCMException(errMsg);
            }
            // Restore, enable and disable use the policy for Properties.tfaHome rather than the
            // running instance's home, so they work whether or not LCM has been started.
            RestoreFilesManager l_restoreManager = new RestoreFilesManager(LCMPolicy.instance(Properties.tfaHome));
            try {
            // Both times must parse as ISO local date-times, and tokens after the second are
            // ignored. A parse failure, like any other failure in restore, lands in the catch
            // below, which prints the message to p_out and wraps the exception.
            l_restoreManager.restore(LocalDateTime.parse(tokens[1]),
                                     LocalDateTime.parse(tokens[2]));
            }catch(Exception e) {
                e.printStackTrace();
                p_out.println(e.getMessage());
                throw new LCMException("exception while restore",e);
	    }
	} else if (tokens[0].equals("enable")) {
            // Only the enabled flag changes here, and a running thread is neither started nor
            // stopped. startLCM consults the flag only in autoStart mode.
            LCMPolicy.instance(Properties.tfaHome).setLcmEnabled(true);
        } else if (tokens[0].equals("disable")) {
            LCMPolicy.instance(Properties.tfaHome).setLcmEnabled(false);
        }
    }
    
    /**
     * Checks the stop flag every five seconds. A pass runs on the first iteration and afterwards
     * whenever interval() seconds have passed since the previous pass began. For example, with an
     * interval of 600 and a pass starting at t, the next pass starts at the first wake-up after
     * t+600s. The start time is recorded before segmenting, so a pass longer than the interval is
     * followed by another at the next wake-up.
     */
    public void run() {
        // The name is set on the running thread itself and includes the id assigned when the
        // thread object was constructed.
        setName("SegmentThread"+"-"+getId());
        try {
            while(!m_stopRequested) {
                Instant l_now = Instant.now();
                if((m_sgmntInstant == null)
                   || (m_sgmntInstant.plusSeconds(m_lcmPolicy.interval()).isBefore(l_now))) {
                    m_sgmntInstant = l_now;
                    Output.printTrace("running segmentation",1);
                    runSegmentation();
                }
                sleep(5000);
            }
        } catch (InterruptedException e) {
            Output.printTrace("InterruptedException in LCMDriver.run() with mesage ",
                              e.getMessage(),
                              1);
        }
    }
    
    /**
     * Private, so instances come only from instance(String). m_lcmHome is the 'lcm' child of the
     * home and is passed to every segmenter. The policy is fetched once here, and interval() is
     * called on it at every wake-up rather than cached.
     */
    private LCMDriver(String p_tfaHome) {
        m_tfaHome = p_tfaHome;
        m_lcmHome = FilenameUtils.concat(p_tfaHome, "lcm");
        m_lcmPolicy = LCMPolicy.instance(p_tfaHome);
    }
    
    /**
     * Works in two phases. It first reads every TFADirectory from the entity store's primary index
     * into a set and closes the cursor, then segments each directory. No cursor is held during the
     * slow segmentation and archiving, and a failure on one directory is logged while the loop
     * moves on to the next.
     */
    private void runSegmentation() {
        Output.printTrace("Start",3);
        EntityCursor<TFADirectory> cursor = null;
        Set<TFADirectory> set = new HashSet<>();
        try {
            EntityStore store = DbManager.getInstance().getEntityStore();
            // A null store ends the pass with nothing processed; run tries again after the next
            // interval.
            if(store == null)  {
                Output.printTrace("can't instantiate EntityStore", 1);
                return;

            }
            PrimaryIndex<String,TFADirectory> index = store.getPrimaryIndex(String.class,TFADirectory.class);
            cursor = index.entities();
            for(TFADirectory l_val : cursor) {
                Output.printTrace("adding  "+l_val.getDirectoryPath(), 3);
                set.add(l_val);
            }
            // Closed and nulled on the normal path, so the finally block closes only a cursor left
            // open by an exception during iteration.
            cursor.close();
            cursor = null;
        } finally {
            try {
                if(null != cursor) {
                    cursor.close();
                    cursor = null;
                }
            } catch(Exception e) {
                Output.printTrace("Exception encountered while closing cursor", 1);
            }
        }
        for(TFADirectory l_dir: set) {
            // Checked before each directory, so a stop request is honoured at the latest before
            // the next directory starts.
            if(m_stopRequested) {
                Output.printTrace("LCM stop was requested. quitting....", 2);
                break;
            }
            List<String> l_loginfo = LCMUtils.getLogInfo(l_dir);
            try {
                // try-with-resources closes the archiver after archive or abort, and also when
                // segmentation, joining or archiving throws.
                try (ArchiveFilesManager l_archiver = new ArchiveFilesManager(l_dir.getDirectoryPath(), l_loginfo)) {
                    boolean l_success = false;
                    Output.printTrace("running Segmentation on tfaDir comps="
                        + l_dir.getComponents()
                        + ",path="
                        + l_dir.getDirectoryPath(), 3);
                    try {
                        // A segmentation LCMException is caught here rather than propagated, so
                        // the archiver is still shut down below and its partial result aborted.
                        ComponentLogSegmenter.build(m_lcmHome,
                                                    m_lcmPolicy,
                                                    l_archiver,
                                                    l_dir)
                                          .segment();
                        l_success = true;
                    } catch (LCMException e) {
                        Output.printTrace("LCMException occured while processing comps="
                            + l_dir.getComponents()
                            + ",path="
                            + l_dir.getDirectoryPath()
                            + ". exptn Msg : " + e.getMessage(), 3);
                    }
                    Output.printTrace("Closing input pipe", 3);
                    // The order matters: the output pipe is closed first, then join waits for the
                    // archiver to finish. Only after that is the result committed with archive or
                    // discarded with abort.
                    l_archiver.closeOutputPipe();
                    l_archiver.join();
                    if (l_success) {
                        l_archiver.archive();
                    } else {
                        l_archiver.abort();
                    }
                }
            } catch (LCMException e) {
                Output.printTrace("LCMException(" + e.getMessage()
                    + ") occured while archiving files",
                                  1);
                e.printStackTrace();
            } catch (InterruptedException e) {
                Output.printTrace("InterruptedException(" + e.getMessage()
                    + ") occured while joining archive thread",
                                  1);
                e.printStackTrace();
            } catch (Exception e) {
                Output.printTrace(e.getClass()
                                   .getSimpleName() + "(" + e.getMessage() + ") occured",
                                  1);
                e.printStackTrace();
            }
        }
        Output.printTrace("End",3);
    }
        
    /**
     * Accepts no arguments; p_start equal to p_end means nothing followed 'status'. The answer
     * comes from instance() and reflects only whether a singleton exists, not whether its thread
     * is alive.
     */
    private static void processStatusCmd(PrintWriter p_out,
                                         String[] p_tokens,
                                         int p_start,
                                         int p_end) throws LCMException {
        String errMsg = null;
        if (p_start != p_end) {
            errMsg =
                "Unsupported command line argument '" + p_tokens[p_start] + "' is passed to status command.";
            p_out.println(errMsg);
            throw new LCMException(errMsg);
        }
        try {
            LCMDriver.instance();
            p_out.println("LCM is running");
        }catch(LCMException e) {
            p_out.println("LCM is not running");
        }
    }

    /**
     * Scans options in any order between p_start and p_end, and a repeated option overwrites the
     * earlier value. Each option consumes the next token as its value. A missing value, or one
     * starting with '-', is reported as not specified, so negative numbers cannot be given. Only
     * -loc is mandatory; when -type or -size is omitted, setArchive receives null and 0.
     */
    private static void processArchiveStoreCmd(PrintWriter p_out,
                                               String[] p_tokens,
                                               int p_start,
                                               int p_end) throws LCMException {
        String type = null;
        String loc = null;
        int size = 0;
        for (int i = p_start; i < p_end; i++) {
            if(p_tokens[i].equals("-type")) {
                if (++i < p_end) {
                    type = p_tokens[i];
                }
                if ((type == null) || (type.charAt(0) == '-')) {
                    --i;
                    String errMsg = "Storage type is not specified with -type option.";
                    p_out.println(errMsg);
                    throw new LCMException(errMsg);
                }
                // Only 'nfs' is accepted. 'obstore' is recognised but rejected with its own
                // message, and any other type is reported as wrong.
                if (!(type.equals("nfs") || type.equals("obstore"))) {
                    String errMsg = "Wrong storage type '" + type + "' is specified.";
                    p_out.println(errMsg);
                    throw new LCMException(errMsg);
                } else if (type.equals("obstore")) {
                    String errMsg =
                        "Storage type 'obstore' is not yet supported.";
                    p_out.println(errMsg);
                    throw new LCMException(errMsg);
                }
            } else if (p_tokens[i].equals("-loc")) {
                if (++i < p_end) {
                    loc = p_tokens[i];
                }
                if ((loc == null) || (loc.charAt(0) == '-')) {
                    --i;
                    String errMsg =
                        "Storage location is not specified with -loc option.";
                    p_out.println(errMsg);
                    throw new LCMException(errMsg);
                }
                // The location must already exist as a directory when the command is processed.
                if (!(new File(loc)).isDirectory()) {
                    String errMsg =
                        "Storage location '" + loc + "' is not a directory.";
                    p_out.println(errMsg);
                    throw new LCMException(errMsg);
                }
            } else if (p_tokens[i].equals("-size")) {
                String archivesize = null;
                if (++i < p_end) {
                    archivesize = p_tokens[i];
                }
                if ((archivesize == null) || (archivesize.charAt(0) == '-')) {
                    --i;
                    String errMsg =
                        "archivesize is not specified with -size option.";
                    p_out.println(errMsg);
                    throw new LCMException(errMsg);
                }
                // Sizes are held in megabytes: M, or no suffix, keeps the number, G multiplies it
                // by 1024 and T by 1024*1024. For example '2G' gives 2048 and '1.5t' gives
                // 1572864. Fractions of a megabyte are dropped by the int cast below.
                int multiplier = 1;
                switch (archivesize.charAt(archivesize.length() - 1)) {
                case 'M':
                case 'm':
                    multiplier = 1;
                    archivesize =
                            archivesize.substring(0, archivesize.length() -
                                                  1);
                    break;
                case 'G':
                case 'g':
                    multiplier = 1024;
                    archivesize =
                            archivesize.substring(0, archivesize.length() -
                                                  1);
                    break;
                case 'T':
                case 't':
                    multiplier = 1024 * 1024; //1 TB
                    archivesize =
                            archivesize.substring(0, archivesize.length() -
                                                  1);
                    break;
                default:
                    break;
                }
                try {
                    // A bare suffix such as 'G' leaves an empty string, which parseFloat rejects
                    // with NumberFormatException; the catch reports it as a wrong size.
                    float sz = (multiplier * Float.parseFloat(archivesize));
                    // The negated comparisons make NaN fail and be rejected. Input such as '1e40'
                    // parses to infinity and is rejected here too. The ceiling of 1024^3 MB is
                    // 1024 TB and fits in an int, so the cast below cannot overflow.
                    if (!(sz >= 0) || !(sz <= 1024f * 1024 * 1024)) {
                        String errMsg =
                            "archivesize '" + p_tokens[i] + "' is too high. maximun supported is 1024 terabytes.";
                        p_out.println(errMsg);
                        throw new LCMException(errMsg);
                    }
                    size = (int) sz;
                } catch (NumberFormatException e) {
                    String errMsg =
                        "Wrong archivesize '" + p_tokens[i] + "' is specified.";
                    p_out.println(errMsg);
                    throw new LCMException(errMsg, e);
                }
            } else {
                String errMsg =
                    "Unsupported command line argument '" + p_tokens[i] +
                    "' is passed to set archivestore command.";
                p_out.println(errMsg);
                throw new LCMException(errMsg);
            }
        }

        if (loc == null) {
            String errMsg =
                "Mandatory command line option -loc is not specified with set archivestore command.";
            p_out.println(errMsg);
            throw new LCMException(errMsg);
        }
        LCMPolicy.instance(Properties.tfaHome).setArchive(type, loc, size);

        p_out.println("LCM processed 'set archivestore' Successfully.");
    }

    /**
     * Parses 'set lrp'. -compspec is optional and stays null when absent, while -period is
     * mandatory. Both values go through the shared parsers, whose messages are echoed to p_out
     * before the exception is rethrown. The result is stored as the local retention policy.
     */
    private static void processLrpCmd(PrintWriter p_out,
                                      String[] p_tokens,
                                      int p_start,
                                      int p_end) throws LCMException {
        String compSpec = null;
        // -1 marks 'not given'. parsePeriod cannot return it, because it rejects negative periods.
        int period = -1;
        for (int i = p_start; i < p_end; i++) {
            if (p_tokens[i].equals("-compspec")) {
                if (++i < p_end) {
                    compSpec = p_tokens[i];
                }

                if ((compSpec == null) || (compSpec.charAt(0) == '-')) {
                    --i;
                    String errMsg =
                        "Component specification is not specified with -compspec option.";
                    p_out.println(errMsg);
                    throw new LCMException(errMsg);
                }

                try {
                    compSpec = parseCompSpec(compSpec);
                } catch (LCMException e) {
                    p_out.println(e.getMessage());
                    throw e;
                }
            } else if (p_tokens[i].equals("-period")) {
                String periodStr = null;
                if (++i < p_end) {
                    periodStr = p_tokens[i];
                }

                if ((periodStr == null) || (periodStr.charAt(0) == '-')) {
                    --i;
                    String errMsg =
                        "period is not specified with -period option.";
                    p_out.println(errMsg);
                    throw new LCMException(errMsg);
                }
                try {
                    period = parsePeriod(periodStr);
                } catch (LCMException e) {
                    p_out.println(e.getMessage());
                    throw e;
                }
            } else {
                String errMsg =
                    "Unsupported command line argument '" + p_tokens[i] +
                    "' is passed to set lrp command.";
                p_out.println(errMsg);
                throw new LCMException(errMsg);
            }
        }

        if (period == -1) {
            String errMsg =
                "Mandatory command line option -period is not specified with set lrp command.";
            p_out.println(errMsg);
            throw new LCMException(errMsg);
        }
        LCMPolicy.instance(Properties.tfaHome).setLocalRetentionPolicy(compSpec, period);
        p_out.println("LCM processed 'set lrp' Successfully.");
    }

    /**
     * Same as processLrpCmd but for 'set arp', and the result is stored as the archive retention
     * policy. The same validation applies, and a parsePeriod failure also prints its stack trace.
     */
    private static void processArpCmd(PrintWriter p_out,
                                      String[] p_tokens,
                                      int p_start,
                                      int p_end) throws LCMException {
        String compSpec = null;
        int period = -1;
        for (int i = p_start; i < p_end; i++) {
            if (p_tokens[i].equals("-compspec")) {
                if (++i < p_end) {
                    compSpec = p_tokens[i];
                }

                if ((compSpec == null) || (compSpec.charAt(0) == '-')) {
                    --i;
                    String errMsg =
                        "Component specification is not specified with -compspec option.";
                    p_out.println(errMsg);
                    throw new LCMException(errMsg);
                }

                try {
                    compSpec = parseCompSpec(compSpec);
                } catch (LCMException e) {
                    p_out.println(e.getMessage());
                    throw e;
                }
            } else if (p_tokens[i].equals("-period")) {
                String periodStr = null;
                if (++i < p_end) {
                    periodStr = p_tokens[i];
                }

                if ((periodStr == null) || (periodStr.charAt(0) == '-')) {
                    --i;
                    String errMsg =
                        "period is not specified with -period option.";
                    p_out.println(errMsg);
                    throw new LCMException(errMsg);
                }
                try {
                    period = parsePeriod(periodStr);
                } catch (LCMException e) {
                    e.printStackTrace();
                    p_out.println(e.getMessage());
                    throw e;
                }
            } else {
                String errMsg =
                    "Unsupported command line argument '" + p_tokens[i] +
                    "' is passed to set arp command.";
                p_out.println(errMsg);
                throw new LCMException(errMsg);
            }
        }

        if (period == -1) {
            String errMsg =
                "Mandatory command line option -period is not specified with set arp command.";
            p_out.println(errMsg);
            throw new LCMException(errMsg);
        }
        LCMPolicy.instance(Properties.tfaHome).setArchiveRetentionPolicy(compSpec, period);
        p_out.println("LCM processed 'set arp' Successfully.");
    }

    /**
     * Converts a period to whole days: d, or no suffix, keeps the number, m counts 30 days and y
     * 365. For example '2y' gives 730 and '1.5m' gives 45, while '0.5d' truncates to 0. A bare
     * suffix leaves an empty string, which parseDouble rejects.
     */
    private static int parsePeriod(String s) throws LCMException {
        String originalS = s;
        int multiplier = 1;
        // Both callers pass a compacted, non-empty token, so charAt on the last index cannot fail
        // here.
        switch (s.charAt(s.length() - 1)) {
        case 'D':
        case 'd':
            multiplier = 1;
            s = s.substring(0, s.length() - 1);
            break;
        case 'M':
        case 'm':
            multiplier = 30;
            s = s.substring(0, s.length() - 1);
            break;
        case 'Y':
        case 'y':
            multiplier = 365;
            s = s.substring(0, s.length() - 1);
            break;
        default:
            break;
        }

        double period = -1;
        try {
            period = multiplier * Double.parseDouble(s);
            // The negated comparisons reject NaN as well as negatives and values above
            // Integer.MAX_VALUE - 1, so the int cast keeps the whole part unchanged.
            if (!(period >= 0) || !(period <= Integer.MAX_VALUE - 1)) {
                throw new LCMException("Period '" + originalS +
                                       "' is too high.");
            }
        } catch (NumberFormatException e) {
            throw new LCMException("Period '" + originalS +
                                   "' is not valid. Period should be specified with number optionally followed by d, m or y where d for days, m for months and y for years.");
        }
        return (int) period;
    }

    /**
     * Allows at most two comma-separated parts. When the first part is exactly 'prod:rdbms', an
     * optional second part must start with 'db:', and the first 'rdbms' is upper-cased, so
     * 'prod:rdbms,db:orcl' becomes 'prod:RDBMS,db:orcl'. That first occurrence is always in the
     * leading part, so the database name is left as given. Any other first part is returned
     * unchanged without further checks.
     */
    private static String parseCompSpec(String compSpec) throws LCMException {
        String[] compSpecs = compSpec.split(",");
        if (compSpecs.length > 2) {
            throw new LCMException("Invalid component specification '" +
                                   compSpec +
                                   "' is specified.\nTo specify logs of all databases, use 'prod:rdbms'.\n\nTo specify logs of orcl database, use 'prod:rdbms,db:orcl'.");
        } else if (compSpecs[0].equals("prod:rdbms")) {
            if (compSpecs.length == 2 && !compSpecs[1].startsWith("db:")) {
                throw new LCMException("dabatabse is not specified in '" +
                                       compSpec +
                                       "'.\nTo specify logs of orcl database, use 'prod:rdbms,db:orcl'.");
            }
            compSpec = compSpec.replaceFirst("rdbms", "RDBMS");
        }
        return compSpec;
    }
    
    /**
     * The single driver, created by instance(String) and cleared by clearInstance, both
     * synchronized.
     */
    private static LCMDriver g_instance = null;
    /**
     * Compared with equals in instance(String) to refuse a second home.
     */
    private String m_tfaHome = null;    
    private String m_lcmHome = null;

    /**
     * Set by stopLCM on the caller's thread and read by this thread in run and runSegmentation,
     * hence volatile.
     */
    private volatile boolean m_stopRequested = false;
    /**
     * Start time of the latest segmentation pass, null until the first pass. Read and written only
     * by run on the driver thread.
     */
    private Instant m_sgmntInstant = null;

    private LCMPolicy m_lcmPolicy = null;

    /**
     * Runs one segmentation pass directly on the calling thread for a fixed home. It does not
     * start the driver thread or register the driver as g_instance.
     */
    public static void main(String[] args) {
        new LCMDriver("/scratch/tfabase/tfa/node1.example/tfa_home").runSegmentation(); 
    }
}
