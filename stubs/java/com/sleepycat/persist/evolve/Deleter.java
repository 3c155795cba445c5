// Stand-in replacing the store library's Deleter type, written for this project.
package com.sleepycat.persist.evolve;

/** Deletes a class version, or one field of it. Has no effect here. */
public class Deleter {
    private final String className;
    private final int classVersion;
    private final String fieldName;

    public Deleter(String className, int classVersion) {
        this(className, classVersion, null);
    }

    public Deleter(String className, int classVersion, String fieldName) {
        this.className = className;
        this.classVersion = classVersion;
        this.fieldName = fieldName;
    }
}
