/*
 * Combines several collections into one named autosrdc by taking the union of their parameter and
 * component sets.
 */
package oracle.rat.tfa.autosrdcs;

import java.util.List;

/**
 * Merges the SRDC collections fired together for one database into one, named autosrdc.
 */
public class SrdcMergeManager {

	/**
	 * One collection with the parameters and components of all the given ones, or null when there
	 * are none.
	 */
	public static SrdcCollection merge(List<SrdcCollection> collections) {
		if (collections.isEmpty()) {
			return null;
		}
		SrdcCollection merged = new SrdcCollection("autosrdc");
		for (SrdcCollection collection : collections) {
			// The insertion-ordered sets keep first-seen order and drop repeats, so components [a,
			// b] and [b, c] merge to a, b, c.
			merged.parameters.addAll(collection.parameters);
			merged.components.addAll(collection.components);
		}
		return merged;
	}
}
