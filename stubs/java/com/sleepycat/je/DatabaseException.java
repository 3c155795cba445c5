// Stand-in replacing the store library's DatabaseException type, written for this project.
package com.sleepycat.je;

/** Unchecked failure raised by the environment or the entity store. */
public class DatabaseException extends RuntimeException {
    /**
     * Directly constructible here; in JE DatabaseException is abstract.
     */
    public DatabaseException(String message) { super(message); }
    public DatabaseException(String message, Throwable cause) { super(message, cause); }
}
