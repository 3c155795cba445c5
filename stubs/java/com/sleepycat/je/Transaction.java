// Stand-in replacing the store library's Transaction type, written for this project.
package com.sleepycat.je;

import java.io.Flushable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Buffers writes until {@link #commit()}; {@link #abort()} drops them. Reads made while a
 * transaction is open see committed data only.
 */
public class Transaction {
    private final Map<Flushable, List<Runnable>> pending = new LinkedHashMap<>();
    private boolean ended;

    Transaction() {
    }

    /**
     * Used by the entity store: queues {@code write} to run, while holding the {@code owner}
     * monitor, at commit; the owner is then flushed to disk once.
     */
    public synchronized void buffer(Flushable owner, Runnable write) {
        if (ended) throw new IllegalStateException("transaction has already ended");
        pending.computeIfAbsent(owner, o -> new ArrayList<>()).add(write);
    }

    /** Applies and saves all buffered writes, in order, per entity class. */
    public synchronized void commit() {
        if (ended) throw new IllegalStateException("transaction has already ended");
        ended = true;
        try {
            // If a flush fails, classes earlier in insertion order stay written and later ones are
            // dropped; JE commits a transaction all or nothing.
            for (Map.Entry<Flushable, List<Runnable>> e : pending.entrySet()) {
                synchronized (e.getKey()) {
                    e.getValue().forEach(Runnable::run);
                    e.getKey().flush();
                }
            }
        } catch (IOException e) {
            throw new DatabaseException("commit failed: " + e.getMessage(), e);
        } finally {
            pending.clear();
        }
    }

    /** Drops all buffered writes. Calling it after the transaction has ended does nothing. */
    public synchronized void abort() {
        ended = true;
        pending.clear();
    }
}
