// Stand-in replacing the store library's CursorConfig type, written for this project.
package com.sleepycat.je;

/** Cursor options. Accepted for compatibility; cursors here are always committed-data snapshots. */
public class CursorConfig {

    public CursorConfig setReadUncommitted(boolean readUncommitted) {
        // Ignored; in JE this flag lets the cursor read uncommitted writes.
        return this;
    }
}
