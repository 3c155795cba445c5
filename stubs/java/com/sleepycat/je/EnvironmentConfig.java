// Stand-in replacing the store library's EnvironmentConfig type, written for this project.
package com.sleepycat.je;

import java.util.concurrent.TimeUnit;

/** Options for opening an {@link Environment}. */
public class EnvironmentConfig {
    boolean allowCreate;
    boolean transactional;
    long lockTimeoutMillis;

    public EnvironmentConfig setAllowCreate(boolean allowCreate) {
        this.allowCreate = allowCreate;
        return this;
    }

    public EnvironmentConfig setTransactional(boolean transactional) {
        this.transactional = transactional;
        return this;
    }

    /** Kept for compatibility; this store never waits on locks, so the value is unused. */
    public EnvironmentConfig setLockTimeout(long timeout, TimeUnit unit) {
        this.lockTimeoutMillis = unit.toMillis(timeout);
        return this;
    }
}
