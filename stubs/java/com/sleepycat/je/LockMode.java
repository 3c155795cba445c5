// Stand-in replacing the store library's LockMode type, written for this project.
package com.sleepycat.je;

/** Read isolation hint. This store has no locks: every read sees committed data. */
public enum LockMode { READ_UNCOMMITTED }
