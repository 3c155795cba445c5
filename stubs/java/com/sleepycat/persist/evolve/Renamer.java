// Stand-in replacing the store library's Renamer type, written for this project.
package com.sleepycat.persist.evolve;

/** Renames a field of a class version. Has no effect here (see {@link Mutations}). */
public class Renamer {

    /**
     * Ignores arguments the library's Renamer keeps.
     */
    public Renamer(String className, int classVersion, String fieldName, String newName) {
    }
}
