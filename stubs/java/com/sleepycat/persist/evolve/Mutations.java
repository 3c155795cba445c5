// Stand-in replacing the store library's Mutations type, written for this project.
package com.sleepycat.persist.evolve;

/**
 * Class-evolution instructions. Accepted, but have no effect: stored fields are matched by name,
 * so added fields read as defaults and removed fields are skipped.
 */
public class Mutations {

    /**
     * Discarded, unlike the library, which keeps the renamer.
     */
    public void addRenamer(Renamer renamer) {
    }

    public void addDeleter(Deleter deleter) {
    }
}
