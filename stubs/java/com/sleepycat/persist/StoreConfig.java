// Stand-in replacing the store library's StoreConfig type, written for this project.
package com.sleepycat.persist;

import com.sleepycat.persist.evolve.Mutations;

/** Options for opening an {@link EntityStore}; accepted for compatibility, none changes this store. */
public class StoreConfig {

    /**
     * Ignored here, unlike the library, which records the flag.
     */
    public StoreConfig setAllowCreate(boolean allowCreate) {
        return this;
    }

    public StoreConfig setTransactional(boolean transactional) {
        return this;
    }

    public StoreConfig setMutations(Mutations mutations) {
        return this;
    }
}
