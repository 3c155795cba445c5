// Stand-in replacing the store library's EnvironmentConfig type, written for this project.
package com.sleepycat.je;

import java.util.concurrent.TimeUnit;

/** Options for opening an {@link Environment}. */
public class EnvironmentConfig {
    boolean allowCreate;

    public EnvironmentConfig setAllowCreate(boolean allowCreate) {
        this.allowCreate = allowCreate;
        return this;
    }

    /** Accepted for compatibility; every environment here is transactional. */
    public EnvironmentConfig setTransactional(boolean transactional) {
        return this;
    }

    /** Accepted for compatibility; this store never waits on locks. */
    public EnvironmentConfig setLockTimeout(long timeout, TimeUnit unit) {
        return this;
    }
}
