package oracle.rat.tfa.index;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Output;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * A reader and searcher on an index as it was committed when the searcher was made.
 */
public class TFAIndexSearcher {

	private IndexReader reader;
	private IndexSearcher searcher;
	private int maxRows = 1000;

	public TFAIndexSearcher(Directory directory) throws IOException {
		reader = DirectoryReader.open(directory);
		searcher = new IndexSearcher(reader);
	}

	public TFAIndexSearcher(String tfaHome, String indexLoc) throws IOException {
		this(FSDirectory.open(Paths.get(indexLoc)));
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public IndexReader getReader() {
		return reader;
	}

	public IndexSearcher getSearcher() {
		return searcher;
	}

	/**
	 * The newest document (by timestamp) whose fields match every field of the JSON record, as a
	 * JSON object of its stored fields; "{}" when none matches or the record is not valid JSON.
	 */
	public String fetchLatestRecord(String json) {
		HashMap<String, String> fields = JSONUtil.getJSONFields(json);
		JsonObjectBuilder result = Json.createObjectBuilder();
		if (fields == null || fields.isEmpty()) {
			return "{}";
		}
		try {
			BooleanQuery.Builder query = new BooleanQuery.Builder();
			for (Map.Entry<String, String> field : fields.entrySet()) {
				QueryParser parser = new QueryParser(field.getKey(), new CaseInsensitiveWhitespaceAnalyzer());
				query.add(parser.parse(QueryParser.escape(field.getValue())), BooleanClause.Occur.MUST);
			}
			Sort newestFirst = new Sort(new SortedNumericSortField("timestamp_sort", SortField.Type.LONG, true));
			TopDocs hits = searcher.search(query.build(), 1, newestFirst);
			if (hits.scoreDocs.length > 0) {
				Document doc = searcher.doc(hits.scoreDocs[0].doc);
				for (IndexableField field : doc.getFields()) {
					result.add(field.name(), doc.get(field.name()));
				}
			}
		} catch (Exception e) {
			Output.printTrace("TFAIndexSearcher could not search for " + json + ": " + e.getMessage(), 1);
		}
		return result.build().toString();
	}
}
