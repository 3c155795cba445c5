package oracle.rat.tfa.index;

/**
 * The index objects the daemon's parts share.
 */
public class IndexGlobals {

	/**
	 * The indexer of the data index (Properties.outputDir/index), made on first use.
	 */
	public static TFAIndexer dataIndexer;
}
