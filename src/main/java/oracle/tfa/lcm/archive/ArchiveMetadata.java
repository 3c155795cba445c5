package oracle.tfa.lcm.archive;

import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonWriter;

import oracle.rat.tfa.util.Output;
import oracle.tfa.lcm.LCMException;

/**
 * Provides storage and interface to Metadata of an Archive store.
 *
 */
public class ArchiveMetadata {

    /**
     * Default no-arg constructor.
     */
    protected ArchiveMetadata() {
        m_metadata = new HashMap<>();
    }

    /**
     * Load metadata from the given json file. Any existing metadata will be
     * lost.
     *
     * @param jsonFilePath Absolute file path of the json file to read metadata
     *                     from.
     * @param emptyOnError Set to true to keep this metadata empty on an error
     *                     while reading. If set to
     *                     false, the method will throw LCM exception.
     */
    public void load(Path jsonFilePath, boolean emptyOnError) throws LCMException {
        // The map is replaced before reading, so entries from an earlier load never carry over,
        // even when this read fails.
        m_metadata = new HashMap<>();
        try (FileReader fileReader = new FileReader(jsonFilePath.toString());
            JsonReader jsonReader = Json.createReader(fileReader)) {
            JsonObject jsonObject = jsonReader.readObject();
            // The file must hold a top-level "metaData" object. If it is absent, the null result
            // makes the next line throw, which the catch below handles like any other read error.
            JsonObject content = jsonObject.getJsonObject("metaData");
            content.forEach((key, values) -> {
                Set<String> v = new HashSet<>();
                ((JsonArray) values).forEach((value) -> {
                    v.add(((JsonString) value).getString());
                });
                m_metadata.put(key.toString(), v);
            });
        } catch (Exception e) {
            // Every exception lands here, including a missing file, which is the usual case when a
            // metadata layer is written for the first time.
            if (!emptyOnError) {
                Output.printTrace("Exception while loading metadat from file " + jsonFilePath + ". message:" + e.getMessage(), 1);
                e.printStackTrace();
                throw new LCMException("Exception while loading metadat from file " + jsonFilePath);
            } else {
                // Entries read before a malformed one are dropped too, so the metadata stays empty.
                m_metadata = new HashMap<>();
                Output.printTrace("Ignoring IOException while loading metadat from file " + jsonFilePath + ". message:" + e.getMessage(), 2);
            }
        }
    }

    /**
     * Stores the archive metadata to a json file.
     *
     * @param jsonFilePath Absolute file path of the json file to store metadata
     *                     to.
     */
    public void store(Path jsonFilePath) throws LCMException {
        try (FileWriter fileWriter = new FileWriter(jsonFilePath.toString());
            JsonWriter jsonWriter = Json.createWriter(fileWriter)) {
            JsonObjectBuilder valueBuilder = Json.createObjectBuilder();
            m_metadata.forEach((k, v) -> {
                JsonArrayBuilder ab = Json.createArrayBuilder();
                v.forEach(e -> {
                    ab.add(e);
                });
                valueBuilder.add(k, ab);
            });

            // Written as {"metaData": {key: [values]}}, the shape load expects. Value order
            // follows set iteration, not insertion order.
            JsonObject content = Json.createObjectBuilder().add("metaData", valueBuilder).build();
            jsonWriter.write(content);
        } catch (Exception e) {
            Output.printTrace("Exception while saving metadat to file " + jsonFilePath + ". message:" + e.getMessage(), 1);
            e.printStackTrace();
            throw new LCMException("Exception while saving metadat to file " + jsonFilePath);
        }
    }

    /**
     * Adds/updates a key-value pair to this metadata.
     *
     * @param mkey   Key of this entry.
     * @param mvalue Value of the entry.
     */
    public void update(String mkey, String mvalue) {
        // Adding a value the key already holds changes nothing, so repeated archives within one
        // year keep a single year entry.
        Set<String> v = m_metadata.get(mkey);
        if (v == null) {
            v = new HashSet<>();
            m_metadata.put(mkey, v);
        }
        v.add(mvalue);
    }

    /**
     * Returns all values for a given key.
     *
     * @param mkey Key of entry.
     *
     * @return Values of entry.
     */
    public String[] getAll(String mkey) {
        Set<String> v = m_metadata.get(mkey);
        String[] s = {};
        if (v == null) {
            return s;
        }
        return v.toArray(s);
    }

    /**
     * Returns all values for all keys in this metadata.
     *
     * @return Values for all keys.
     */
    public String[] getAll() {
        // Values are merged across keys without duplicates, e.g. {"/a": [2016], "/b": [2016,
        // 2017]} gives 2016 and 2017, in no set order.
        Set<String> v = new HashSet<>();
        for (String key : m_metadata.keySet()) {
            v.addAll(m_metadata.get(key));
        }
        return v.toArray(new String[0]);
    }

    // Internal variables
    private Map<String, Set<String>> m_metadata = null;

    /**
     * Utility method to suport command line execution of this class.
     *
     * @param args
     *
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        ArchiveMetadata metadata = new ArchiveMetadata();

        Path jsonFilePath = Paths.get(args[0]);// Should be valid path.

        // Expects args: json file, key, value. A missing or unreadable file starts from empty
        // metadata and is then overwritten.
        metadata.load(jsonFilePath, true);
        System.out.println("loaded json" + metadata.m_metadata);
        metadata.update(args[1], args[2]);
        System.out.println("updated json" + metadata.m_metadata);
        metadata.store(jsonFilePath);
    }

}
