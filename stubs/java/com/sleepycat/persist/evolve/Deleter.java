// Stand-in replacing the store library's Deleter type, written for this project.
package com.sleepycat.persist.evolve;

/** Deletes a class version, or one field of it. Has no effect here (see {@link Mutations}). */
public class Deleter {

    /**
     * Arguments are ignored; the library's Deleter keeps them.
     */
    public Deleter(String className, int classVersion) {
    }

    public Deleter(String className, int classVersion, String fieldName) {
    }
}
