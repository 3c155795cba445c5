// Stand-in replacing the store library's PrimaryIndex type, written for this project.
package com.sleepycat.persist;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;

import java.lang.reflect.Field;

/**
 * Entities of one class by primary key. Reads return fresh copies, so changing a returned
 * entity does not change the store until it is put back.
 */
public class PrimaryIndex<PK, E> {
    private final EntityStore store;
    private final Table table;
    private final Field keyField;
    private final Class<E> entityClass;

    PrimaryIndex(EntityStore store, Table table, Field keyField, Class<E> entityClass) {
        this.store = store;
        this.table = table;
        this.keyField = keyField;
        this.entityClass = entityClass;
    }

    /** The committed entity with this key, or null. */
    public E get(PK key) {
        store.checkOpen();
        if (key == null) throw new IllegalArgumentException("key is null");
        return decode(table.get(key));
    }

    /** Stores the entity under its key at once. */
    public void put(E entity) {
        // Returns nothing, unlike JE, whose put returns the entity it replaced.
        put(null, entity);
    }

    /** Stores the entity at once if {@code txn} is null, else when it commits. */
    public void put(Transaction txn, E entity) {
        store.checkOpen();
        Object key;
        try {
            key = keyField.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // A null key is not filled in, unlike JE, which assigns one from a @PrimaryKey sequence.
        if (key == null) throw new IllegalArgumentException("primary key of " + entity.getClass().getName() + " is null");
        table.write(txn, Codec.copy(key), Codec.write(entity));
    }

    /** Deletes the entity with this key at once. */
    public void delete(PK key) {
        // Returns nothing, unlike JE, whose delete reports whether an entity was there.
        delete(null, key);
    }

    /** Deletes at once if {@code txn} is null, else when it commits. */
    public void delete(Transaction txn, PK key) {
        store.checkOpen();
        if (key == null) throw new IllegalArgumentException("key is null");
        table.write(txn, Codec.copy(key), null);
    }

    /** A snapshot of all committed entities in key order. */
    public EntityCursor<E> entities() {
        store.checkOpen();
        return new EntityCursor<>(this, table.snapshot());
    }

    /** As {@link #entities()}; the transaction and the options make no difference here. */
    public EntityCursor<E> entities(Transaction txn, CursorConfig config) {
        return entities();
    }

    E decode(byte[] bytes) {
        return bytes == null ? null : entityClass.cast(Codec.read(bytes));
    }
}
