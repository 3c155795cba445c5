/*
 * Turns JSON records into field maps and field maps into Lucene documents. A field named timestamp
 * is indexed three ways, for sorting, range queries and retrieval. Every other field becomes
 * stored, analysed text.
 */
package oracle.rat.tfa.index;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.util.JSONUtil;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.SortedNumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;

/**
 * Conversions between JSON records, field maps and index documents.
 */
public class TFAIndexUtils {

	/**
	 * The record of a JSON object as its one field map; an empty list for anything else.
	 */
	public static List<HashMap<String, String>> parseJSONToHash(String json) {
		List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> fields = JSONUtil.getJSONFields(json);
		// Input JSONUtil cannot read gives an empty list rather than null.
		if (fields != null) {
			records.add(fields);
		}
		return records;
	}

	/**
	 * A document of the fields as the daemon's index keeps them: "timestamp" (yyyyMMddHHmmssSSS,
	 * now when empty) as a long point, a stored value and the sort value "timestamp_sort"; every
	 * other field as stored text. A timestamp that is not a number throws NumberFormatException.
	 */
	public static Document toDocument(Map<String, String> fields) {
		Document doc = new Document();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			// The match ignores case, but the fields keep the key's own spelling. A key
			// "TimeStamp" makes "TimeStamp_sort", not the "timestamp_sort" that
			// TFAIndexSearcher.fetchLatestRecord sorts on.
			if (field.getKey().equalsIgnoreCase("timestamp")) {
				String value = field.getValue();
				if (value == null || value.isEmpty()) {
					// Uses the current local time as a 17-digit number, which Long.parseLong below
					// accepts.
					value = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
				}
				long timestamp = Long.parseLong(value);
				// Doc values serve sorting, the point serves range and exact queries, and the
				// stored field lets searchers read the number back.
				doc.add(new SortedNumericDocValuesField(field.getKey() + "_sort", timestamp));
				doc.add(new LongPoint(field.getKey(), timestamp));
				doc.add(new StoredField(field.getKey(), timestamp));
			} else {
				// Analysed by the writer's analyzer for search and stored so searchers can return
				// the original text.
				doc.add(new TextField(field.getKey(), field.getValue(), Field.Store.YES));
			}
		}
		return doc;
	}
}
