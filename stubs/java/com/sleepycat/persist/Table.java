// Stand-in helper for the store library's persist package, written for this project.
package com.sleepycat.persist;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The committed records of one entity class: serialized key and entity bytes in key order, kept
 * in memory and rewritten to one file (temp file, then move) after every committed change.
 * Guarded by its own monitor.
 */
final class Table implements Flushable {
    private final Path file;
    private final TreeMap<Object, byte[]> rows;

    /** Reads the table's file, when there is one. */
    Table(Path file, Comparator<Object> order) {
        this.file = file;
        this.rows = new TreeMap<>(order);
        if (Files.exists(file)) {
            try (Input in = new Input(new FileInputStream(file.toFile()))) {
                for (int n = in.readVarInt(true); n > 0; n--) {
                    Object key = Codec.read(in.readBytes(in.readVarInt(true)));
                    rows.put(key, in.readBytes(in.readVarInt(true)));
                }
            } catch (IOException | RuntimeException e) {
                throw new DatabaseException("cannot read " + file + ": " + e, e);
            }
        }
    }

    synchronized byte[] get(Object key) {
        return rows.get(key);
    }

    /** The committed entities' bytes in key order, as they are now. */
    synchronized List<byte[]> snapshot() {
        return new ArrayList<>(rows.values());
    }

    /**
     * Stores {@code value} under {@code key}, or deletes the key if {@code value} is null: at once
     * and saved if {@code txn} is null, else at commit.
     */
    void write(Transaction txn, Object key, byte[] value) {
        if (txn != null) {
            txn.buffer(this, () -> apply(key, value));
            return;
        }
        synchronized (this) {
            apply(key, value);
            try {
                flush();
            } catch (IOException e) {
                throw new DatabaseException("cannot write " + file + ": " + e, e);
            }
        }
    }

    private void apply(Object key, byte[] value) {
        if (value == null) {
            rows.remove(key);
        } else {
            rows.put(key, value);
        }
    }

    @Override
    public synchronized void flush() throws IOException {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp.toFile()); Output out = new Output(fos)) {
            out.writeVarInt(rows.size(), true);
            for (Map.Entry<Object, byte[]> e : rows.entrySet()) {
                byte[] key = Codec.write(e.getKey());
                out.writeVarInt(key.length, true);
                out.writeBytes(key);
                out.writeVarInt(e.getValue().length, true);
                out.writeBytes(e.getValue());
            }
            out.flush();
            fos.getFD().sync();
        }
        try {
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
