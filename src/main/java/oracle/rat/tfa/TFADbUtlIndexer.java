/*
 * Reads a file of JSON records and writes each record into the Lucene-backed index through
 * TFADbUtlHelper, returning false at the first invalid record, failed write or exception. Before
 * writing, server, package, OS parameter, patch and product records are looked up and skipped when
 * a matching entry already exists, and OS parameter records pick up their previously indexed
 * value. Disk, network and instance records also get a separate server_resource entry, which is
 * added as enabled when no enabled or disabled one exists, replaces an unavailable one, and
 * updates score counters along a chain kept in Global.dbUtlScoreHash. When the last record carries
 * data_type, hostname and timestamp, a processed_data_type marker for that host and type is
 * rewritten. The shared IndexGlobals.dataIndexer is created or reopened on demand before records
 * are written.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

// This class implements methods to index JSON file contents in Lucene index 
public class TFADbUtlIndexer {

    /**
     * Package-private, so code outside this package cannot create instances; both indexing methods
     * are static and need none.
     */
    TFADbUtlIndexer() {
    } // default constructor

    /**
     * Method to index the specific json file
     * Returns true or false
     * 
     * @param jsonFile path of the json file
     * @return true if all records were indexed
     */
    public static boolean indexJSON(String jsonFile) {
        // Delegates with unique set to false, so every record goes through
        // TFADbUtlHelper.indexFields and the ukeys and querysearch arguments are never read.
        return indexJSON(jsonFile, false, null, false);
    }

    /**
     * Method to index the JSON record
     * 
     * @param jsonFile path of the json file
     * @param unique index records uniquely
     * @param ukeys keys used for unique indexing
     * @param querysearch passed on to unique indexing
     * @return true if all records were indexed
     */
    public static boolean indexJSON(String jsonFile, boolean unique, List<String> ukeys, boolean querysearch) {
        // These three values and isCategory are filled only while the last record is handled; they
        // drive the processed_data_type marker written after that record.
        String data_type = "";
        String hostname = "";
        String timestamp = "";
        boolean isCategory = false;
        Output.printTrace("TFADbUtlIndexer about to index the json file : " + jsonFile, 3);
        try {
            String jsonStr = null;
            File inFile = new File(jsonFile);
            // A missing path or a directory ends the call with false before anything is logged or
            // indexed.
            if (inFile == null || !inFile.exists() || inFile.isDirectory()) {
                return false;
            } else {
                // Each list element is one JSON record as a string, handled in file order; records
                // written before a later failure stay in the index.
                List<String> jsonRecords = JSONUtil.jsonFileToList(jsonFile);
                for (int i = 0; i < jsonRecords.size(); i++) {
                    // Every quote followed by one space loses that space, e.g. {"name": " shmmax"}
                    // becomes {"name": "shmmax"}; only one space per match is removed, so a value
                    // with two leading spaces keeps one.
                    String record = jsonRecords.get(i).replaceAll("\" ", "\"");
                    // Cleared only when an identical server, package, parameter, patch or product
                    // entry is found; the resource handling below never clears it.
                    boolean indexRecord = true;
                    if (JSONUtil.isJSONValid(record)) {
                        HashMap<String, String> fields = JSONUtil.getJSONFields(record);
                        
                        // Only the last record is checked; isCategory becomes true only when all
                        // three fields are present and non-empty, and a missing key leaves null,
                        // which fails the check.
                        if (i == jsonRecords.size() - 1) {
                            data_type = fields.get("data_type");
                            hostname = fields.get("hostname");
                            timestamp = fields.get("timestamp");
                            if (data_type != null && data_type.length() > 0 && hostname != null && hostname.length() > 0 && timestamp != null && timestamp.length() > 0) {
                                isCategory = true;
                            }
                        }
                        for (String entry : fields.keySet()) {
                        	Output.printTrace("TFADbUtlIndexer entry : " + entry + " " + fields.get(entry), 3);
                        }
                        // containsValue matches the string in any field, not just data_type, and
                        // the else-if chain below picks the first match in the order server,
                        // packages, parameter, patch, product.
                        if (fields.containsValue("server") || fields.containsValue("server_ospackages") || fields.containsValue("server_osparameter") || fields.containsValue("product_patch") || fields.containsValue("product")) {
                            String dataType = "";
                            String dataValue = "";
                            HashMap<String, String> queryFields = new HashMap<>();
                            if (fields.containsValue("server")) {
                                dataType = "server";
                                dataValue = fields.get("hostname");
                                queryFields.put("domainname", fields.get("domainname"));
                                queryFields.put("osname", fields.get("osname"));
                                queryFields.put("osversion", fields.get("osversion"));
                            } else if (fields.containsValue("server_ospackages")) {
                                dataType = "server_ospackages";
                                dataValue = fields.get("package");
                                queryFields.put("package", dataValue);
                            } else if (fields.containsValue("server_osparameter")) {
                                dataType = "server_osparameter";
                                dataValue = fields.get("name");
                                queryFields.put("name", dataValue);
                                // The value is trimmed so stored and incoming values compare
                                // equal; a record without a value field makes trim throw, which
                                // the outer catch turns into false.
                                queryFields.put("value", fields.get("value").trim());
                            } else if (fields.containsValue("product_patch")) {
                                dataType = "product_patch";
                                // Trimmed so that " 12345" and "12345" are looked up as the same
                                // patch; a missing patch_number throws and ends the file with
                                // false.
                                dataValue = fields.get("patch_number").trim();
                                queryFields.put("patch_number", dataValue);
                            } else if (fields.containsValue("product")) {
                                dataType = "product";
                                dataValue = fields.get("product_name");
                                queryFields.put("product_name", fields.get("product_name"));
                                queryFields.put("central_inventory", fields.get("central_inventory"));
                                queryFields.put("home_path", fields.get("home_path"));
                                queryFields.put("owner", fields.get("owner"));
                                queryFields.put("base", fields.get("base"));
                                queryFields.put("opatch_version", fields.get("opatch_version"));
                            }
                            // Data type and host are always part of the lookup, so the same
                            // package or parameter on two hosts is kept as two entries.
                            queryFields.put("data_type", dataType);
                            queryFields.put("hostname", fields.get("hostname"));
                            // A hit means every query field matched an existing document, so the
                            // record is not written again and only the skip is logged below.
                            if (TFADbUtlHelper.existsIndexEntry(queryFields)) {
                                indexRecord = false;
                                Output.printTrace("TFADbUtlIndexer index entry found for " + dataType + " : " + dataValue, 3);
                                // Because the lookup included the trimmed value, the previous
                                // value equals the current one here.
                                if (fields.containsValue("server_osparameter")) {
                                    fields.put("previous_value", fields.get("value").trim());
                                }
                            } else if (fields.containsValue("server_osparameter")) {
                                // The value is blanked before the lookup so the stored entry for
                                // this parameter name is found even though its value differs from
                                // the new one.
                                queryFields.put("value", "");
                                // The first result's value becomes previous_value; e.g. a
                                // parameter stored as 4096 and now read as 8192 is indexed with
                                // previous_value "4096". A null result, an empty list or a missing
                                // value all give the string "null".
                                List<HashMap<String, String>> searchresult = TFADbUtlHelper.getIndexEntry(queryFields, true, 1);
                                if (searchresult != null) {
                                    try {
                                        fields.put("previous_value", searchresult.get(0).get("value").trim());
                                    } catch (Exception e) {
                                        fields.put("previous_value", "null");
                                    }
                                } else {
                                    fields.put("previous_value", "null");
                                }
                            }
                        }
                        // Resource records get an extra server_resource document keyed by one
                        // identifying field: filesystem for disks, interface for networks,
                        // db_unique_name for database and mgmtdb instances, oracle_sid for ASM
                        // instances.
                        if (fields.containsValue("server_disk") || fields.containsValue("server_network") || fields.containsValue("db_instance") || fields.containsValue("asm_instance") || fields.containsValue("mgmtdb_instance")) {
                            String keyName = "";
                            String dataType = "server_resource";
                            String resource_data_type = fields.get("data_type");
                            if (fields.containsValue("server_disk")) {
                                keyName = "filesystem";
                            } else if (fields.containsValue("server_network")) {
                                keyName = "interface";
                            } else if (fields.containsValue("db_instance") || fields.containsValue("mgmtdb_instance")) {
                                keyName = "db_unique_name";
                            } else if (fields.containsValue("asm_instance")) {
                                keyName = "oracle_sid";
                            }
                            HashMap<String, String> indexFields = new HashMap<String, String>();
                            HashMap<String, String> queryFields = new HashMap<String, String>();
                            queryFields.put("data_type", dataType);
                            queryFields.put("resource_data_type", resource_data_type);
                            queryFields.put("hostname", fields.get("hostname"));
                            queryFields.put("keyname", keyName);
                            queryFields.put("keyvalue", fields.get(keyName));
                            Output.printTrace("TFADbUtlIndexer queryFields : " + queryFields.entrySet(), 3);
                            // The same query map is reused and only status is overwritten, so the
                            // three lookups differ in that field alone; enabled or disabled counts
                            // as already present.
                            boolean entryOK = false;
                            boolean indexedUnavailable = false;
                            queryFields.put("status", "enabled");
                            if (TFADbUtlHelper.existsIndexEntry(queryFields)) {
                                entryOK = true;
                            }
                            queryFields.put("status", "disabled");
                            if (TFADbUtlHelper.existsIndexEntry(queryFields)) {
                                entryOK = true;
                            }
                            queryFields.put("status", "unavailable");
                            // A resource previously marked unavailable has its old document
                            // deleted; the new enabled entry is still written only if no enabled
                            // or disabled entry was found.
                            if (TFADbUtlHelper.existsIndexEntry(queryFields)) {
                                indexedUnavailable = true;
                                TFADbUtlHelper.deleteDocument(queryFields);
                                Output.printTrace("TFADbUtlIndexer deleted unavailable entry as resource is now re enabled, keyname: " + fields.get(keyName), 3);
                            }
                            // When the resource is already known nothing is written for it here,
                            // but the record itself is still indexed further down.
                            if (entryOK) {
                                Output.printTrace("TFADbUtlIndexer index entry found for " + fields.get(keyName), 3);
                            } else {
                                Output.printTrace("TFADbUtlIndexer index entry does not exists for " + fields.get(keyName), 3);
                                indexFields.put("data_type", dataType);
                                indexFields.put("resource_data_type", resource_data_type);
                                indexFields.put("hostname", fields.get("hostname"));
                                indexFields.put("keyname", keyName);
                                indexFields.put("keyvalue", fields.get(keyName));
                                indexFields.put("status", "enabled");
                                // In unique mode the entry is written through TFADbUtlHelper and
                                // then mirrored into LuceneCache; a failed write ends the whole
                                // file with false before the cache is touched.
                                if (unique) {
                                    if (!TFADbUtlHelper.indexUniqueFields(indexFields, ukeys, querysearch)) {
                                        Output.printTrace("TFADbUtlIndexer, resource not uniquely indexed.", 3);
                                        return false;
                                    } else {
                                        Output.printTrace("TFADbUtlIndexer, resource uniquely indexed successfully.", 3);
                                        LuceneCache.indexUniqueFields(indexFields, ukeys, querysearch);
                                        Output.printTrace("TFADbUtlIndexer, resource uniquely indexed successfully in de LuceneCache.", 3);
                                    }
                                } else if (!TFADbUtlHelper.indexFields(indexFields)) {
                                    Output.printTrace("TFADbUtlIndexer, resource not indexed.", 3);
                                    return false;
                                } else {
                                    Output.printTrace("TFADbUtlIndexer, resource indexed successfully.", 3);
                                }
                                // Update scoreboard counters for new entry in index
                                int resourceScore = 0;
                                String operation = "insert";
                                String scoreTimestamp = "";
                                // insert_re tells the score update that this resource came back
                                // after being marked unavailable, rather than appearing for the
                                // first time.
                                if (indexedUnavailable) {
                                	operation = "insert_re";
                                }
                                String scoreDataType = resource_data_type;
                                // Resource types weigh differently: disk 10, network 20, database
                                // or mgmtdb instance 50, ASM instance 70; any other type scores 0.
                                if (resource_data_type.equalsIgnoreCase("server_disk")) {
                                	resourceScore = 10;
                                } else if (resource_data_type.equalsIgnoreCase("server_network")) {
                                	resourceScore = 20;
                                } else if (resource_data_type.equalsIgnoreCase("db_instance") || resource_data_type.equalsIgnoreCase("mgmtdb_instance")) {
                                	resourceScore = 50;
                                } else if (resource_data_type.equalsIgnoreCase("asm_instance")) {
                                	resourceScore = 70;
                                }
                                String currhostname = fields.get("hostname");
                                scoreDataType = scoreDataType + "_currscore";
                                // The loop starts at "<type>_currscore", e.g.
                                // server_disk_currscore, updates it, then follows
                                // Global.dbUtlScoreHash to the next key until it reaches "done"; a
                                // key missing from the map yields null, the next check throws, and
                                // the outer catch returns false.
                                while (!scoreDataType.equalsIgnoreCase("done")) {
                                	TFADbUtlHelper.updateCurrScore(currhostname, operation, resourceScore, scoreDataType, scoreTimestamp);
                                	scoreDataType = Global.dbUtlScoreHash.get(scoreDataType);
                                }
                            }
                        }
                        if (indexRecord) {
                            // The shared indexer is created lazily under the output directory's
                            // index folder the first time any record is written.
                            if (IndexGlobals.dataIndexer == null) {
                                String luceneIdx = Properties.outputDir + File.separator + "index";
                                IndexGlobals.dataIndexer = new TFAIndexer(luceneIdx);
                            }
                            // A writer that exists but has been closed is reopened before writing;
                            // a null writer is left as it is.
                            if (IndexGlobals.dataIndexer.getWriter() != null && !IndexGlobals.dataIndexer.getWriter().isOpen()) {
                                IndexGlobals.dataIndexer.setIndexWriter();
                            }
                            if (unique) {
                                // Same split as for resources: unique writes go to TFADbUtlHelper
                                // and then LuceneCache, and any failed write stops the file with
                                // false.
                                if (!TFADbUtlHelper.indexUniqueFields(fields, ukeys, querysearch)) {
                                    Output.printTrace("TFADbUtlIndexer, record not uniquely indexed: " + record, 3);
                                    return false;
                                } else {
                                    Output.printTrace("TFADbUtlIndexer, uniquely indexed record : " + record, 3);
                                    LuceneCache.indexUniqueFields(fields, ukeys, querysearch);
                                    Output.printTrace("TFADbUtlIndexer, uniquely indexed record in de LuceneCache.", 3);
                                }
                            } else if (!TFADbUtlHelper.indexFields(fields)) {
                                Output.printTrace("TFADbUtlIndexer, record not indexed: " + record, 3);
                                return false;
                            } else {
                                Output.printTrace("TFADbUtlIndexer, indexed record : " + record, 3);
                            }
                            // isCategory can be true only during the last iteration, so at most
                            // one marker is written per file, and only when that last record was
                            // indexed.
                            if (isCategory) {
                                HashMap<String, String> queryFields = new HashMap<>();
                                queryFields.put("data_type", "processed_data_type");
                                queryFields.put("data_type_proc", data_type);
                                queryFields.put("hostname", hostname);
                                // The old marker is looked up without a timestamp so it is found
                                // whatever time it holds, and it is deleted before the new one is
                                // written with the current timestamp.
                                if (TFADbUtlHelper.existsIndexEntry(queryFields)) {
                                    TFADbUtlHelper.deleteDocument(queryFields);
                                }
                                queryFields.put("timestamp", timestamp);
                                // A failed marker write is only logged; unlike record writes it
                                // does not make the method return false.
                                if (unique) {
                                    if (!TFADbUtlHelper.indexUniqueFields(queryFields, ukeys, querysearch)) {
                                        Output.printTrace("TFADbUtlIndexer, category record not uniquely indexed: " + record, 3);
                                    } else {
                                        Output.printTrace("TFADbUtlIndexer, category record uniquely indexed: " + record, 3);
                                    }
                                } else if (!TFADbUtlHelper.indexFields(queryFields)) {
                                    Output.printTrace("TFADbUtlIndexer, category record not indexed: " + record, 3);
                                } else {
                                    Output.printTrace("TFADbUtlIndexer, category record indexed: " + record, 3);
                                }
                            }
                        } else {
                            // Skipped duplicates count as success, so a file whose records all
                            // exist still returns true.
                            Output.printTrace("TFADbUtlIndexer, record already exists : " + record, 3);
                        }
                    } else {
                        // One invalid record stops the remaining records from being processed.
                        Output.printTrace("TFADbUtlIndexer, not a valid json record : " + record, 3);
                        return false;
                    }
                }
                Output.printTrace("TFADbUtlIndexer, jsonFile : " + jsonFile, 3);
                // Reached only when every record was indexed or skipped as already present.
                return true;
            }
        } catch (Exception e) {
            // Any exception ends with false; the message and stack trace are logged only when the
            // exception carries a message.
            if (e.getMessage() != null) {
                Output.print("Exception in TFADbUtlIndexer : " + e.getMessage());
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String sStackTrace = sw.toString();
                Output.printTrace("TFADbUtlIndexer stacktrace " + sStackTrace, 3);
            }
        }
        return false;
    }

    /**
     * Empty, so running the class directly does nothing.
     */
    public static void main(String[] args) {
    }
}
