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
    final Table table;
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

    /** Stores the entity under its key at once; returns the entity it replaced, or null. */
    public E put(E entity) {
        return put(null, entity);
    }

    /** Stores the entity at once if {@code txn} is null, else when it commits. */
    public E put(Transaction txn, E entity) {
        store.checkOpen();
        if (entity == null) throw new IllegalArgumentException("entity is null");
        Object key;
        try {
            key = keyField.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (key == null) throw new IllegalArgumentException("primary key of " + entity.getClass().getName() + " is null");
        return decode(table.write(txn, Codec.copy(key), Codec.write(entity)));
    }

    /** Deletes the entity with this key at once; returns whether it existed. */
    public boolean delete(PK key) {
        return delete(null, key);
    }

    /** Deletes at once if {@code txn} is null, else when it commits; returns whether it exists now. */
    public boolean delete(Transaction txn, PK key) {
        store.checkOpen();
        if (key == null) throw new IllegalArgumentException("key is null");
        return table.write(txn, Codec.copy(key), null) != null;
    }

    /** A snapshot of all committed entities in key order. */
    public EntityCursor<E> entities() {
        return entities(null, null);
    }

    /** As {@link #entities()}; removals through its iterators use {@code txn}. */
    public EntityCursor<E> entities(Transaction txn, CursorConfig config) {
        store.checkOpen();
        return new EntityCursor<>(this, txn, table.snapshot());
    }

    E decode(byte[] bytes) {
        return bytes == null ? null : entityClass.cast(Codec.read(bytes));
    }

    void remove(Transaction txn, Object key) {
        store.checkOpen();
        table.write(txn, key, null);
    }
}
