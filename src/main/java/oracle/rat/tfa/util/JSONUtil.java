/*
 * Handles the JSON records through the javax.json API. Every reader goes through one private
 * parse, which turns text into a JsonValue or null. So null or invalid text never throws to the
 * caller: it shows up as null, as false, or as a fallback that splits the text line by line. A
 * file comes out as a list of record texts, and an object comes out as a flat map of strings that
 * can fill a template of expected keys. Writing takes a JsonObject to a file, and failures are
 * reported by the return value.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.JsonWriter;

/**
 * Reading and writing of the JSON records the daemon indexes.
 */
public class JSONUtil {

	/**
	 * The JSON value of the text, or null when it is not valid JSON.
	 */
	private static JsonValue parse(String json) {
		if (json == null) {
			return null;
		}
		try (JsonReader reader = Json.createReader(new StringReader(json))) {
			// readValue accepts any JSON value, not only an object or an array, so each caller
			// checks the type it needs.
			return reader.readValue();
		} catch (JsonException | IllegalStateException e) {
			return null;
		}
	}

	/**
	 * The records of a JSON file, one JSON text each: the elements of an array, a single object, or
	 * else each non-empty line of the file.
	 */
	public static List<String> jsonFileToList(String path) throws IOException {
		String content = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		List<String> records = new ArrayList<String>();
		JsonValue value = parse(content);
		// An array gives one record per element, each written out again as JSON: [{"a":1},{"a":2}]
		// gives two records.
		if (value != null && value.getValueType() == JsonValue.ValueType.ARRAY) {
			for (JsonValue record : value.asJsonArray()) {
				records.add(record.toString());
			}
		} else if (value != null) {
			// Any other single value, whether an object or not, becomes one record: the file text
			// itself, trimmed.
			records.add(content.trim());
		} else {
			// Text that is not a single JSON value, such as one object per line, falls back to one
			// record per non-blank line, and those lines are not checked.
			for (String line : content.split("\\r?\\n")) {
				if (!line.trim().isEmpty()) {
					records.add(line.trim());
				}
			}
		}
		return records;
	}

	/**
	 * True when the text is one valid JSON object.
	 */
	public static boolean isJSONValid(String json) {
		JsonValue value = parse(json);
		return value != null && value.getValueType() == JsonValue.ValueType.OBJECT;
	}

	/**
	 * The members of a JSON object as text (strings as they are, other values as JSON), or null when
	 * the text is not a JSON object.
	 */
	public static HashMap<String, String> getJSONFields(String json) {
		JsonValue object = parse(json);
		if (object == null || object.getValueType() != JsonValue.ValueType.OBJECT) {
			return null;
		}
		HashMap<String, String> fields = new HashMap<String, String>();
		for (Map.Entry<String, JsonValue> member : object.asJsonObject().entrySet()) {
			JsonValue value = member.getValue();
			// Strings lose their quotes and everything else stays JSON: {"n":5,"s":"x","o":{}}
			// gives n=5, s=x and o={}.
			fields.put(member.getKey(), value instanceof JsonString ? ((JsonString) value).getString() : value.toString());
		}
		return fields;
	}

	/**
	 * Sets each key of the template that the JSON object holds to its value there, and returns the
	 * template.
	 */
	public static HashMap<String, String> populateFieldsFromJSONFields(String json, HashMap<String, String> template) {
		HashMap<String, String> fields = getJSONFields(json);
		if (fields != null) {
			// Only the template's keys are filled. JSON members that are not in the template are
			// ignored, and template keys missing from the JSON keep their old value.
			for (String key : template.keySet()) {
				if (fields.containsKey(key)) {
					template.put(key, fields.get(key));
				}
			}
		}
		// The map passed in is changed in place and returned; it is not a copy.
		return template;
	}

	/**
	 * Writes the object to the file, making its directory; false when it cannot be written.
	 */
	public static boolean writeJson(JsonObject object, String path) {
		File file = new File(path);
		if (file.getParentFile() != null) {
			// The result of mkdirs is not checked. A directory that could not be made shows up as
			// the IOException from FileWriter below.
			file.getParentFile().mkdirs();
		}
		// The JsonWriter closes before the FileWriter. FileWriter encodes with the platform's
		// default charset.
		try (Writer out = new FileWriter(file); JsonWriter writer = Json.createWriter(out)) {
			writer.writeObject(object);
			return true;
		} catch (IOException | JsonException e) {
			Output.printTrace("JSONUtil could not write " + path + ": " + e.getMessage(), 1);
			return false;
		}
	}
}
