// Stand-in replacing the store library's EntityCursor type, written for this project.
package com.sleepycat.persist;

import com.sleepycat.je.LockMode;

import java.io.Closeable;
import java.util.Iterator;
import java.util.List;

/**
 * Entities of one index in key order, as committed when the cursor was opened. Each entity is
 * read as a fresh copy.
 */
public class EntityCursor<E> implements Iterable<E>, Closeable {
    private final PrimaryIndex<?, E> index;
    private final List<byte[]> rows;

    EntityCursor(PrimaryIndex<?, E> index, List<byte[]> rows) {
        this.index = index;
        this.rows = rows;
    }

    @Override
    public Iterator<E> iterator() {
        // Works even after close, unlike JE, which throws once a cursor is closed.
        return rows.stream().map(index::decode).iterator();
    }

    /** As {@link #iterator()}; the lock mode makes no difference here. */
    public Iterator<E> iterator(LockMode lockMode) {
        return iterator();
    }

    /** Releases nothing; a cursor holds only its snapshot. */
    @Override
    public void close() {
    }
}
