package oracle.rat.tfa.index;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Output;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * A reader and searcher on an index as it was committed when the searcher was made.
 */
public class TFAIndexSearcher {

	private IndexReader reader;
	private IndexSearcher searcher;
	/**
	 * Caps the hits IMSearch asks Lucene for, 1000 unless changed.
	 */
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
		// JSONUtil returns null for input it cannot read; a record with no fields gives "{}" too.
		if (fields == null || fields.isEmpty()) {
			return "{}";
		}
		JsonObjectBuilder result = Json.createObjectBuilder();
		try {
			BooleanQuery.Builder query = new BooleanQuery.Builder();
			for (Map.Entry<String, String> field : fields.entrySet()) {
				QueryParser parser = new QueryParser(field.getKey(), new CaseInsensitiveWhitespaceAnalyzer());
				// escape makes query-syntax characters in the value literal. Each field's parsed
				// query is required, but inside it QueryParser's default OR joins the value's
				// words.
				query.add(parser.parse(QueryParser.escape(field.getValue())), BooleanClause.Occur.MUST);
			}
			// Descending order (reverse true) on the long written as timestamp_sort, so the first
			// hit is the newest.
			Sort newestFirst = new Sort(new SortedNumericSortField("timestamp_sort", SortField.Type.LONG, true));
			TopDocs hits = searcher.search(query.build(), 1, newestFirst);
			if (hits.scoreDocs.length > 0) {
				Document doc = searcher.doc(hits.scoreDocs[0].doc);
				for (IndexableField field : doc.getFields()) {
					// doc.get gives the text form of a field's first value, so the stored long
					// timestamp comes out as a string of digits.
					result.add(field.name(), doc.get(field.name()));
				}
			}
		} catch (Exception e) {
			// On any failure the result holds whatever was added before it, usually nothing, so
			// the reply is "{}".
			Output.printTrace("TFAIndexSearcher could not search for " + json + ": " + e.getMessage(), 1);
		}
		return result.build().toString();
	}

	/**
	 * The documents that match every criterion, at most maxRows, each as the values of the given
	 * fields. A criterion on "pattern" matches a document one of whose pattern pieces (in
	 * "upper_pattern", where pieces end with ':' and are joined by '#') has all its words in the
	 * criterion's text, as the scanners look up the search strings of a log line; any other
	 * criterion matches a document whose field holds all the words of its value.
	 */
	public ArrayList<HashMap<String, String>> IMSearch(Map<String, String> criteria, List<String> fields) {
		ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
		try {
			BooleanQuery.Builder query = new BooleanQuery.Builder();
			Set<String> lineWords = null;
			for (Map.Entry<String, String> criterion : criteria.entrySet()) {
				// Uses the same analyzer as indexing so the query words match the indexed terms.
				Set<String> words = words(criterion.getValue());
				BooleanQuery.Builder clause = new BooleanQuery.Builder();
				for (String word : words) {
					// For "pattern" any one word of the line is enough here; the exact piece check
					// comes later. Every other criterion needs all of its words.
					clause.add(new TermQuery(new Term(criterion.getKey(), word)),
							criterion.getKey().equals("pattern") ? BooleanClause.Occur.SHOULD : BooleanClause.Occur.MUST);
				}
				// If several keys were "pattern" only the last would count, but a Map holds each
				// key once.
				if (criterion.getKey().equals("pattern")) {
					lineWords = words;
				}
				// Every criterion is required. A value with no words gives an empty clause, and an
				// empty BooleanQuery matches nothing, so the whole search returns no rows.
				query.add(clause.build(), BooleanClause.Occur.MUST);
			}
			// maxRows applies before the piece filter, so fewer than maxRows rows can come back
			// even when more documents qualify.
			for (ScoreDoc hit : searcher.search(query.build(), maxRows).scoreDocs) {
				Document doc = searcher.doc(hit.doc);
				// A hit with no upper_pattern makes hasPiece throw; the catch below then ends the
				// search with the rows gathered so far.
				if (lineWords != null && !hasPiece(doc.get("upper_pattern"), lineWords)) {
					continue;
				}
				HashMap<String, String> row = new HashMap<String, String>();
				for (String field : fields) {
					// A field the document lacks is put as null.
					row.put(field, doc.get(field));
				}
				results.add(row);
			}
		} catch (Exception e) {
			Output.printTrace("TFAIndexSearcher could not search for " + criteria + ": " + e.getMessage(), 1);
		}
		return results;
	}

	public ArrayList<HashMap<String, String>> IMSearch(Map<String, String> criteria, String field) {
		return IMSearch(criteria, Arrays.asList(field));
	}

	private static boolean hasPiece(String pattern, Set<String> lineWords) {
		// The lookbehind splits only at a '#' right after ':'. "A B:#C:" gives "A B:" and "C:",
		// while "A#B:" stays one piece.
		for (String piece : pattern.split("(?<=:)#")) {
			// An empty piece has no words and so always matches, since containsAll of an empty set
			// is true.
			if (lineWords.containsAll(words(piece))) {
				return true;
			}
		}
		return false;
	}

	private static Set<String> words(String text) {
		// LinkedHashSet keeps first-seen order and drops repeated words.
		Set<String> words = new LinkedHashSet<String>();
		try (TokenStream tokens = new CaseInsensitiveWhitespaceAnalyzer().tokenStream("", text)) {
			CharTermAttribute term = tokens.addAttribute(CharTermAttribute.class);
			// The TokenStream contract needs reset before the first incrementToken and end after
			// the last; try-with-resources then closes it.
			tokens.reset();
			while (tokens.incrementToken()) {
				words.add(term.toString());
			}
			tokens.end();
		} catch (IOException e) {
			// The words read before the error are still returned.
			Output.printTrace("TFAIndexSearcher could not read the words of " + text + ": " + e.getMessage(), 1);
		}
		return words;
	}
}
