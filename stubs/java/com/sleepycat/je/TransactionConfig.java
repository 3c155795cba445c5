// Stand-in replacing the store library's TransactionConfig type, written for this project.
package com.sleepycat.je;

/** Transaction options. Has no settings; callers pass null. */
public class TransactionConfig {
}
