// Stand-in replacing the store library's ThreadInterruptedException type, written for this project.
package com.sleepycat.je;

/** Raised when a thread is interrupted while working with the store. */
public class ThreadInterruptedException extends DatabaseException {
    public ThreadInterruptedException(String message) { super(message); }
}
