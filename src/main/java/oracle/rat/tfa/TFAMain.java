/*
 * Entry point of the daemon. Startup runs in a fixed order: the home, then the runtime and config
 * settings, the store, the directories and inventory, LCM, the socket settings and command
 * service, uploads, hosts, the DB-utility scheduler and purge thread, then the scanners. After
 * that the main thread becomes the action loop, polling for waiting actions every five seconds
 * until the shutdown hook sets stopped and interrupts it.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RetryUploadThread;
import oracle.rat.tfa.util.UploadCollection;
import oracle.tfa.lcm.LCMDriver;
import oracle.tfa.lcm.LCMException;

/**
 * Starts the daemon on a home directory: sets Properties from the home, loads the config, opens
 * the store, starts the parts, then runs the waiting Actions every few seconds until stopped.
 */
public class TFAMain {

	private static volatile boolean stopped = false;

	public static void main(String[] args) throws Exception {
		// Any other count of arguments ends the process with status 1.
		if (args.length != 1) {
			System.err.println("Usage: TFAMain <home>");
			System.exit(1);
		}
		Properties.setHome(args[0]);
		RGlobal.load();
		Global.load();
		// Called only to create the store singleton, before the steps that use the store.
		DbManager.getInstance();
		TFADirectory.loadDirectories(new File(Properties.tfaHome, "directories.txt"));
		FileInventory.takeInventory();
		try {
			LCMDriver.startLCM(Properties.tfaHome, "autoStart", new PrintWriter(System.out, true));
		} catch (LCMException e) {
			Output.printTrace("LCM not started: " + e.getMessage(), 1);
		}
		Properties.loadSocketSettings();
		new ConnectionAcceptor().start();
		UploadCollection.copyOldCollections();
		new RetryUploadThread().start();
		TFAHost.storeHosts();
		TFADbUtlScheduleManager.startScheduler();
		new TFADbUtlPurgeThread().start();
		if (Global.isOdScanOn()) {
			TFAScanningMainRT odScan = new TFAScanningMainRT("OD");
			odScan.start();
			// The on-demand scan is joined, so startup waits for it to finish before the real-time
			// monitor starts.
			odScan.join();
		}
		if (Global.isRtScanOn()) {
			new InstanceMonitor().start();
		}
		Output.print("TFA started on home " + Properties.tfaHome);

		final Thread mainThread = Thread.currentThread();
		// On shutdown the hook stops the action loop, waits up to 10 s for it and then up to 10 s
		// for the real-time scanner, and closes the store only after both waits.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				stopped = true;
				mainThread.interrupt();
				try {
					mainThread.join(10000);
					if (Global.rtScanThread != null) {
						Global.rtScanThread.stopRTScanner();
						Global.rtScanThread.join(10000);
					}
				} catch (InterruptedException e) {
				}
				DbManager.close();
				LogFile.writeLog("TFA stopped");
			}
		});

		// stopped is volatile, so the hook's write is seen by this loop.
		while (!stopped) {
			runWaitingActions();
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				// The hook's interrupt ends the loop at once rather than after the sleep.
				break;
			}
		}
	}

	/**
	 * Runs each waiting action of this host by its name.
	 */
	static void runWaitingActions() {
		List<Action> actions = Action.getAction(null, Action.WAITING, true);
		for (Action action : actions) {
			Output.printTrace("Running action " + action.getActionName() + " " + action.getArgs(), 3);
			switch (action.getActionName()) {
			case "startrtscan":
				// Only one real-time scanner runs; a repeated start action is just marked
				// COMPLETE.
				if (!Global.isRtScanRunning()) {
					Global.rtScanThread = new TFAScanningMainRT("RT");
					Global.setRtScanRunning(true);
					Global.rtScanThread.start();
				}
				action.setStatus("COMPLETE");
				action.store();
				break;
			case "startdiagcollection":
				// runDiagCollection sets and stores the action's status itself.
				CollectionManager.runDiagCollection(action);
				break;
			default:
				// The status of an action with no runner is left unchanged.
				Output.printTrace("No runner for action " + action.getActionName(), 3);
			}
		}
	}
}
