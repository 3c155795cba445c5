/*
 * Wraps a Lucene IndexWriter, either on a private in-memory directory or on a disk directory
 * shared through a static map. Every indexer built on the same absolute path gets the same writer,
 * and a writer found closed is replaced with a new one. Records go in through indexRecord and are
 * visible to searchers only after commit. Since the writer is shared, one commit publishes what
 * every indexer on that path has added.
 */
package oracle.rat.tfa.index;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Output;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

/**
 * A Lucene index writer, on an index directory or in memory. All indexers of one directory share
 * one writer, as Lucene allows only one writer on a directory.
 */
public class TFAIndexer {

	/**
	 * Keyed by absolute path and accessed only inside synchronized (writers).
	 */
	private static final Map<String, IndexWriter> writers = new HashMap<String, IndexWriter>();

	/**
	 * Null for an in-memory indexer, which is what stops setIndexWriter from touching the shared
	 * map.
	 */
	private String indexLoc;
	private Directory directory;
	private IndexWriter writer;

	/**
	 * An indexer on a new in-memory index.
	 */
	public TFAIndexer() {
		try {
			directory = new RAMDirectory();
			// Nothing is committed here, so commit before opening a TFAIndexSearcher on
			// getIMIndex; an uncommitted directory has no index to open. On IOException writer
			// stays null.
			writer = new IndexWriter(directory, new IndexWriterConfig(new CaseInsensitiveWhitespaceAnalyzer()));
		} catch (IOException e) {
			Output.printTrace("TFAIndexer could not open the in-memory index: " + e.getMessage(), 1);
		}
	}

	/**
	 * An indexer on the index directory, created when missing.
	 */
	public TFAIndexer(String indexLoc) {
		// Made absolute so the map key for a relative path does not depend on how it was written
		// relative to the working directory.
		this.indexLoc = new File(indexLoc).getAbsolutePath();
		setIndexWriter();
	}

	public TFAIndexer(String tfaHome, String indexLoc) {
		this(indexLoc);
	}

	/**
	 * Makes the shared indexer of the daemon's data index (IndexGlobals.dataIndexer) an indexer on
	 * that directory.
	 */
	public static void setInstance(String tfaHome, String indexLoc) {
		// Replaces the global indexer. The writer stays in the shared map and is reused by the
		// next indexer on the same path.
		IndexGlobals.dataIndexer = new TFAIndexer(tfaHome, indexLoc);
	}

	/**
	 * Takes the directory's open writer, opening a new one when there is none or it was closed.
	 */
	public void setIndexWriter() {
		if (indexLoc == null) {
			return;
		}
		synchronized (writers) {
			IndexWriter shared = writers.get(indexLoc);
			// A writer closed elsewhere is not reused; the new one takes its map entry.
			if (shared == null || !shared.isOpen()) {
				try {
					// The default config opens with CREATE_OR_APPEND, so an existing index is kept
					// and a missing one is created.
					shared = new IndexWriter(FSDirectory.open(Paths.get(indexLoc)), new IndexWriterConfig(new CaseInsensitiveWhitespaceAnalyzer()));
					// a new index is committed at once, so that readers can open it before its first record
					shared.commit();
					writers.put(indexLoc, shared);
				} catch (IOException e) {
					Output.printTrace("TFAIndexer could not open the index " + indexLoc + ": " + e.getMessage(), 1);
					// This indexer's directory and writer stay as they were, null for a new
					// indexer.
					return;
				}
			}
			directory = shared.getDirectory();
			writer = shared;
		}
	}

	public IndexWriter getIndexWriter() {
		return writer;
	}

	public IndexWriter getWriter() {
		return writer;
	}

	/**
	 * The index's directory (the in-memory one for an in-memory indexer).
	 */
	public Directory getIMIndex() {
		return directory;
	}

	/**
	 * Where the taxonomy of this index would be kept: the "taxonomy" directory beside its files.
	 */
	public String getTaxonomyIndexLoc() {
		// For example, "/x/index" gives "/x/index/taxonomy". Null for an in-memory indexer.
		return indexLoc == null ? null : indexLoc + File.separator + "taxonomy";
	}

	/**
	 * Makes the added and deleted documents visible to readers opened afterwards.
	 */
	public void commit() throws IOException {
		// Commits the shared writer, so documents added through every indexer on this directory
		// become visible.
		writer.commit();
	}

	/**
	 * Adds one JSON record as a document (see TFAIndexUtils.toDocument); the caller commits. False
	 * when the record is not valid JSON or cannot be added.
	 */
	public boolean indexRecord(String json) {
		HashMap<String, String> fields = JSONUtil.getJSONFields(json);
		try {
			if (fields == null) {
				return false;
			}
			// A non-numeric timestamp, or a null writer, throws here; the exception is caught and
			// the method returns false.
			writer.addDocument(TFAIndexUtils.toDocument(fields));
			return true;
		} catch (Exception e) {
			Output.printTrace("TFAIndexer could not index " + json + ": " + e.getMessage(), 1);
			return false;
		}
	}
}
