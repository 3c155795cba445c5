// Stand-in replacing the store library's EntityCursor type, written for this project.
package com.sleepycat.persist;

import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;

import java.io.Closeable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Entities of one index in key order, as committed when the cursor was opened. Each entity is
 * read as a fresh copy. An iterator's {@code remove()} deletes the current entity from the index.
 */
public class EntityCursor<E> implements Iterable<E>, Closeable {
    private final PrimaryIndex<?, E> index;
    private final Transaction txn;
    private final List<Map.Entry<Object, byte[]>> rows;

    EntityCursor(PrimaryIndex<?, E> index, Transaction txn, List<Map.Entry<Object, byte[]>> rows) {
        this.index = index;
        this.txn = txn;
        this.rows = rows;
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            private int next;
            private boolean canRemove;

            @Override
            public boolean hasNext() {
                return next < rows.size();
            }

            @Override
            public E next() {
                if (!hasNext()) throw new NoSuchElementException();
                canRemove = true;
                return index.decode(rows.get(next++).getValue());
            }

            @Override
            public void remove() {
                if (!canRemove) throw new IllegalStateException();
                canRemove = false;
                index.remove(txn, rows.get(next - 1).getKey());
            }
        };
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
