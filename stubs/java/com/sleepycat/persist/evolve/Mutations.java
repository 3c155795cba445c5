// Stand-in replacing the store library's Mutations type, written for this project.
package com.sleepycat.persist.evolve;

import java.util.ArrayList;
import java.util.List;

/**
 * Class-evolution instructions. Accepted and kept, but have no effect: stored fields are matched
 * by name, so added fields read as defaults and removed fields are skipped.
 */
public class Mutations {
    private final List<Object> mutations = new ArrayList<>();

    public void addRenamer(Renamer renamer) { mutations.add(renamer); }

    public void addDeleter(Deleter deleter) { mutations.add(deleter); }
}
