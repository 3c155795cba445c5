// Stand-in replacing the store library's Environment type, written for this project.
package com.sleepycat.je;

import java.io.File;

/** A home directory holding the store files. Valid from construction until {@link #close()}. */
public class Environment {
    private final File home;
    private volatile boolean open = true;

    public Environment(File home, EnvironmentConfig config) {
        if (!home.isDirectory()) {
            if (!config.allowCreate) throw new DatabaseException("home directory does not exist: " + home);
            // With allowCreate this stub makes a missing home directory, unlike JE, which needs
            // the directory to exist and only creates its files there.
            if (!home.mkdirs() && !home.isDirectory()) throw new DatabaseException("cannot create home directory: " + home);
        }
        this.home = home;
    }

    /** Starts a transaction. Nested transactions are not supported: {@code parent} is ignored. */
    public Transaction beginTransaction(Transaction parent, TransactionConfig config) {
        checkOpen();
        return new Transaction();
    }

    public File getHome() { return home; }

    public boolean isValid() { return open; }

    public void close() { open = false; }

    /** Throws if this environment has been closed. */
    public void checkOpen() {
        if (!open) throw new IllegalStateException("environment is closed: " + home);
    }
}
