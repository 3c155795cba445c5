/*
 * Static holder for the data indexer, the search-string searcher and the per-type schema map, all
 * read and set directly by other code.
 */
package oracle.rat.tfa.index;

import java.util.HashMap;
import java.util.Map;

/**
 * The index objects the daemon's parts share.
 */
public class IndexGlobals {

	/**
	 * The indexer of the data index (Properties.outputDir/index), made on first use.
	 */
	public static TFAIndexer dataIndexer;

	/**
	 * The searcher of the search strings, an in-memory index made when AllSearchStrings reads
	 * them: one document a search string with its id, filetype, pattern and upper_pattern.
	 */
	public static TFAIndexSearcher ssSearcher;

	/**
	 * The schema of the data types of the data index: db_param records capture changes.
	 */
	public static Map<String, DataTypeSchema> indexSchema = new HashMap<String, DataTypeSchema>();

	static {
		// db_param is the only type registered, so looking up any other type in indexSchema
		// returns null.
		indexSchema.put("db_param", new DataTypeSchema(true));
	}
}
