// Stand-in replacing the store library's StoreConfig type, written for this project.
package com.sleepycat.persist;

import com.sleepycat.persist.evolve.Mutations;

/** Options for opening an {@link EntityStore}. */
public class StoreConfig {
    boolean allowCreate;
    boolean transactional;
    Mutations mutations;

    public StoreConfig setAllowCreate(boolean allowCreate) {
        this.allowCreate = allowCreate;
        return this;
    }

    public StoreConfig setTransactional(boolean transactional) {
        this.transactional = transactional;
        return this;
    }

    /** Accepted and kept; mutations have no effect in this store. */
    public StoreConfig setMutations(Mutations mutations) {
        this.mutations = mutations;
        return this;
    }
}
