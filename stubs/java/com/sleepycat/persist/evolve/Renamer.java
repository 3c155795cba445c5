// Stand-in replacing the store library's Renamer type, written for this project.
package com.sleepycat.persist.evolve;

/** Renames a class (3 arguments) or a field of a class version (4 arguments). Has no effect here. */
public class Renamer {
    private final String className;
    private final int classVersion;
    private final String fieldName;
    private final String newName;

    public Renamer(String className, int classVersion, String newName) {
        this(className, classVersion, null, newName);
    }

    public Renamer(String className, int classVersion, String fieldName, String newName) {
        this.className = className;
        this.classVersion = classVersion;
        this.fieldName = fieldName;
        this.newName = newName;
    }
}
