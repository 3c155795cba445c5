/*
 * Keeps one open store for the process. It is built on the first getInstance and rebuilt whenever
 * the environment is no longer valid. close() closes the store and then the environment, and
 * clears the instance so that a later getInstance opens both again. Both methods are synchronized
 * on the class, so opening and closing never interleave.
 */
package oracle.rat.tfa.singletons;

import com.sleepycat.je.Environment;
import com.sleepycat.persist.EntityStore;

import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.util.Output;

/**
 * Holds the daemon's one open store, opened through DbGet.setup() at Properties.dbHome.
 */
public class DbManager {

	private static DbManager instance;

	private DbGet dbGet;

	private DbManager() {
		dbGet = new DbGet();
		dbGet.setup();
		Output.printTrace("Store opened", 3);
	}

	/**
	 * The manager of the open store, opening the store on the first call.
	 */
	public static synchronized DbManager getInstance() {
		// The old manager is dropped without closing its store when it is replaced here.
		if (instance == null || !instance.isEnvironmentValid()) {
			instance = new DbManager();
		}
		return instance;
	}

	public Environment getEnvironment() {
		return dbGet.getEnvironment();
	}

	public EntityStore getEntityStore() {
		return dbGet.getStore();
	}

	public boolean isEnvironmentValid() {
		return dbGet.getEnvironment() != null && dbGet.getEnvironment().isValid();
	}

	/**
	 * Closes the store; the next getInstance opens it again.
	 */
	public static synchronized void close() {
		if (instance != null) {
			// The store is closed before the environment it was opened in.
			instance.dbGet.getStore().close();
			instance.dbGet.getEnvironment().close();
			instance = null;
		}
	}
}
