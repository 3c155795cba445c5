/*
 * Stores resource records and per-host score counters as documents in a Lucene index, and runs SQL
 * through a shell command on a named host. Writes go through indexFields and deleteDocument, which
 * use either the shared on-disk writer held in IndexGlobals or an IMCache writer bracketed by
 * beginWrite and endWrite. Reads go through existsIndexEntry and the getIndexEntry overloads,
 * which open a fresh reader on the index directory or borrow the cache searcher and hand it back
 * with endCacheSearcher. Each query is built from a map of field names to values, where every
 * non-empty value becomes a required clause. manageResource flips a resource's status and then
 * walks a chain of score data types through updateCurrScore, which replaces a host's totalscore
 * and maxscore document with new values.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.SortedNumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.FSDirectory;

/*
 * TFA Database Utilities score coalescing methods
 */
public class TFADbUtlHelper {

    /**
     * Wraps the value in single quotes for a POSIX shell and turns each embedded quote into '\''
     * (close the quote, add an escaped quote, reopen the quote), so it's becomes 'it'\''s'.
     * String.valueOf turns a null value into the text null rather than throwing.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Undoes the escaping a shell applies inside double quotes: a backslash is dropped only when
     * it precedes $, `, ", \ or a newline, and any other backslash is kept. For example, a\$b
     * becomes a$b and a\\b becomes a\b, while \t stays as the two characters \t.
     */
    private static String unescapeDoubleQuoted(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The i + 1 bound check keeps a trailing lone backslash as it is, because there is no
            // following character to test.
            if (c == '\\' && i + 1 < text.length() && "$`\"\\\n".indexOf(text.charAt(i + 1)) >= 0) {
                char next = text.charAt(++i);
                // A backslash-newline pair is a line continuation, so the newline is dropped along
                // with the backslash.
                if (next != '\n') {
                    sb.append(next);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds one shell script that sets the home, PATH and SID variables and then pipes two
     * sqlplus settings plus the SQL text into a silent sqlplus session that connects as the given
     * role; ExecUtil runs it on hostName with a 30-second limit. The output is returned as plain
     * text. Any output carrying an ORA- error code is turned into an Exception.
     */
    public static String runSql(String ora_home, String ora_sid, String sql, String usr, String hostName) throws Exception {
        // The double-quoted settings and the single-quoted SQL sit next to each other, so the
        // shell joins them into one echo argument. Single-quoting the SQL keeps $ and backticks in
        // it from being expanded, and echo -e turns each literal \n into a line break.
        String script = "export ORACLE_HOME=" + shellQuote(ora_home) + ";" +
        "export PATH=$ORACLE_HOME/bin:$PATH;" +
        "export ORACLE_SID=" + shellQuote(ora_sid) + "; " +
        "echo -e \"" +
        "set heading off; " + "\\n " +
        "set tab off; " + "\\n " +
        "\"" + shellQuote(unescapeDoubleQuoted(sql)) + " | " +
        "sqlplus -s -L / as " +  shellQuote(usr);
        String result="";
        try {
            result = ExecUtil.execCommand(hostName, script, 30L, TimeUnit.SECONDS);

        } catch(Exception e) {
            // Any failure to run the command, including a timeout, leaves the output empty, so the
            // method returns "" instead of throwing.
            result = "";
        }
        String pattern = ".*ORA\\-\\d+:.*";
        if (Pattern.compile(pattern,Pattern.DOTALL).matcher(result).find()) {
            throw new Exception("SQL Exception Error " + result);
        } else {
            return result;
        }
    }

    /**
     * Only the name StandardAnalyzer, in any letter case, selects Lucene's StandardAnalyzer; every
     * other name, including an unknown one, gets CaseInsensitiveWhitespaceAnalyzer. The name must
     * not be null, because equalsIgnoreCase is called on it.
     */
    public static Analyzer getAnalyzer(String analyzerName) {
        Analyzer analyzer = new CaseInsensitiveWhitespaceAnalyzer();
        if (analyzerName.equalsIgnoreCase("StandardAnalyzer")) {
            analyzer = new StandardAnalyzer();
        }
        return analyzer;
    }

    /**
     * Splits data into lines on LF or CRLF and, for each line where the regex is found, records
     * capture groups 1 to n as one row; lines with no match are skipped. For example, regex
     * (\w+)=(\d+), data "a=1\nb\nc=2" and n 2 give [[a,1],[c,2]]. A group that did not take part
     * in the match is added as null.
     */
    static public ArrayList<ArrayList<String>> getNGroups(String regex, String data, int n) {
    	ArrayList<ArrayList<String>> ret = new ArrayList<ArrayList<String>>();
    	try {
	    	Pattern p = Pattern.compile(regex);
	    	String[] lines = data.split("\\r?\\n"); 
	        for(String line : lines)
	        {
	        	Output.printTrace("TFADbUtlHelper, line : " + line, 3);
	            Matcher m = p.matcher(line);
	            if (m.find()) {
	            	ArrayList<String> groups = new ArrayList<String>();
	            	// If n is greater than the pattern's group count, m.group throws; the catch
	            	// below then returns only the rows collected before that line.
	            	for (int i=1;i<=n;i++) {
						groups.add(m.group(i));
					}
	            	ret.add(groups);
	            }
	        }
	        return ret;
    	} catch (Exception e) {
    		// An invalid regex or a null data string also ends up here and yields whatever rows
    		// were gathered, which is often an empty list.
    		return ret;
    	}

    }

    /**
     * Scans every line and keeps overwriting the result, so it returns group 1 of the last
     * matching line, not the first. For example, data "x:1\nx:2" with regex x:(\d) gives 2. It
     * returns "none" when no line matches, when the regex has no group 1 or does not compile, or
     * when data is null.
     */
    static public String getFirstGroup(String regex, String data) {
    	String ret = "none";
    	try {
	    	Pattern p = Pattern.compile(regex);
	    	String[] lines = data.split("\\r?\\n"); 
	        for(String line : lines)
	        {
	        	Output.printTrace("TFADbUtlHelper, line : " + line, 3);
	            Matcher m = p.matcher(line);
	            if (m.find()) {
	            	ret = m.group(1);
	            }
	        }
	        return ret;
    	} catch (Exception e) {
    		return "none";
    	}
    }

    /**
     * Adjusts the totalscore and maxscore document kept for one host and data_type. Other types
     * replace that document with new totals. The type scorethread instead writes a _snap copy at
     * the given timestamp, and only once for each timestamp. Worked example with a stored total of
     * 120 and a max of 150: ddudisable with score 10 gives 110 and 140, unavailable with 10 gives
     * 110 and 150, and any other type with 10 gives 130 and 160.
     */
    public static synchronized void updateCurrScore (String hostname, String type, int score, String data_type_param, String timestamp) throws Exception {

        HashMap<String,String> queryParams = new HashMap<String,String>();
        HashMap<String,String> toBeIndexed = new HashMap<String,String>();
        int existingtotalscore    = 0;
        int existingmaxscore      = 0;

        Output.printTrace("TFADbUtlHelper updateCurrScore entry.", 3);

        queryParams.put("data_type" ,data_type_param);
        queryParams.put("hostname"  ,hostname);

        toBeIndexed.put("data_type" ,data_type_param);
        toBeIndexed.put("hostname"  ,hostname);

        // These two types subtract: the score is negated here, and the same signed value is used
        // for both counters below.
        if(type.equalsIgnoreCase("ddudisable") || type.equalsIgnoreCase("unavailable")) {
            score = -1 * score;
        }
        if (existsIndexEntry(queryParams) == true) {

            Output.printTrace("TFADbUtlHelper updating index entry for "+data_type_param, 3);

            HashMap<String, String> oldEntry = null;

            // Empty values never become query clauses, but the keys make getIndexEntry return
            // these two stored values in the result map. getIndexEntry also adds an empty
            // timestamp key to this map, so the result carries that value as well.
            queryParams.put("totalscore"  ,"");
            queryParams.put("maxscore"   ,"");

            // existsIndexEntry has just found a match, so one map is expected here. If the list
            // turns out empty or null, get(0) throws and the update is abandoned with nothing
            // written.
            oldEntry=getIndexEntry(queryParams,false,1).get(0);

            // Both counters must be stored as decimal integers. A missing or non-numeric value
            // makes parseInt throw, and nothing is changed.
            existingtotalscore = Integer.parseInt(oldEntry.get("totalscore"));
            existingmaxscore   = Integer.parseInt(oldEntry.get("maxscore"));

            Output.printTrace("TFADbUtlHelper totalscore : " + oldEntry.get("totalscore") + " maxscore : " + oldEntry.get("maxscore"), 3);


            // For the deletion, oldEntry carries data_type, hostname, both counters and the exact
            // timestamp, and every non-empty one becomes a required clause in deleteDocument, so
            // the removal is narrowed to that stored document.
            if (!type.equalsIgnoreCase("scorethread")) {
                //delete the existing entry from the index to replace with updated score
                deleteDocument(oldEntry);
                Output.printTrace("TFADbUtlHelper deleted previous " + data_type_param, 3);
            } else {
                // A scorethread call leaves the base document alone. It redirects the query to the
                // _snap data type at one instant, because from and to equal the same timestamp. If
                // timestamp is empty or not a number, both stay 0, no time clause is added, and
                // any snapshot for the host counts as existing.
                queryParams.remove("totalscore");
                queryParams.remove("maxscore");
                queryParams.put("data_type" ,data_type_param+"_snap");
                queryParams.put("from" ,timestamp);
                queryParams.put("to"   ,timestamp);
                // This timestamp becomes the snapshot's own timestamp; an empty value makes
                // indexFields stamp the current time instead.
                toBeIndexed.put("timestamp" ,timestamp);
            }

            // The condition reduces to this: write unless the type is scorethread and a snapshot
            // already exists at that timestamp. As a result, repeated scorethread calls for one
            // timestamp produce only one snapshot.
            if (!(type.equalsIgnoreCase("scorethread")) || (type.equalsIgnoreCase("scorethread") && !existsIndexEntry(queryParams))) {
                if (type.equalsIgnoreCase("scorethread")) {
                    toBeIndexed.put("data_type"  ,data_type_param+"_snap");
                }

                // The new total is the stored total plus the signed score, so a disable of 50 on a
                // total of 200 leaves 150.
                toBeIndexed.put("totalscore" ,Integer.toString(existingtotalscore + score));

                if (type.equalsIgnoreCase("unavailable") || type.equalsIgnoreCase("insert_re")) {
                    //maxscore is ever increasing for all discovered resources. If a resource is unavailable at any point in time,
                    //maxscore reflects the maximum score for a particular resource type that could be achieved if all the discovered resources were available.
                    toBeIndexed.put("maxscore" ,Integer.toString(existingmaxscore));
                } else {
                    // All other types move maxscore by the same signed score: a max of 150 becomes
                    // 170 for +20 and 130 for ddudisable with 20.
                    toBeIndexed.put("maxscore" ,Integer.toString(existingmaxscore + score)); 
                }

                indexFields(toBeIndexed);
                Output.printTrace("TFADbUtlHelper updated previous " + data_type_param, 3);
            }
        } else if (!(type.equalsIgnoreCase("scorethread"))) {         

            // This is the first document for this host and data_type, so both counters start at
            // the signed score; ddudisable with 10 starts both at -10. A scorethread call with no
            // base document writes nothing at all.
            toBeIndexed.put("totalscore" ,Integer.toString(score));
            toBeIndexed.put("maxscore" ,Integer.toString(score)); 

            indexFields(toBeIndexed);
        }

        // The traced score is the signed value, after any negation, and the two existing values
        // stay 0 when no earlier document was found.
        Output.printTrace("TFADbUtlHelper updateCurrScore completed. ["+data_type_param+","+hostname+","+score+","+existingtotalscore+","+existingmaxscore, 3);
    }

    /**
     * For each data type named in Global.tfaDbUtlScoreDataTypesList, removes every document that
     * matches both that data_type and the host. A delete query removes all matches, not just one.
     */
    public static synchronized void purgeCurrScore (String hostname) throws Exception {
        for (String dbUtlScoreDataType : Global.tfaDbUtlScoreDataTypesList) {
            HashMap<String,String> queryParams = new HashMap<String,String>();
            queryParams.put("data_type" ,dbUtlScoreDataType);
            queryParams.put("hostname"  ,hostname);
            Output.printTrace("TFADbUtlHelper purgeCurrScore queryFields : " + queryParams.entrySet(), 3);
            // The existence check comes first, so a data type with nothing stored causes no delete
            // and no commit.
            if (existsIndexEntry(queryParams) == true) {
                Output.printTrace("TFADbUtlHelper purgeCurrScore existsIndexEntry() succeeded" + " [" + dbUtlScoreDataType + "]", 3);
                deleteDocument(queryParams);
                Output.printTrace("TFADbUtlHelper purgeCurrScore deleteDocument() succeeded" + " [" + dbUtlScoreDataType + "]", 3);
            }
        }
    }

    /**
     * Reads a JSON file into a list of record strings, and for each valid record swaps the status
     * of its stored resource document. It then pushes that resource's weight through the chain of
     * score data types. A null type is treated as ddudisable, which disables; any other type
     * enables. The method returns false only when the file is missing or is a directory, and
     * otherwise returns true even if no record was valid.
     */
    public static synchronized boolean manageResource (String json_file, String type) throws Exception {

        List<String> resourceList = null;
        File file = new File(json_file);

        if (type == null) {
            type = "ddudisable";
        }

        Output.printTrace("TFADbUtlHelper manageResource entry.", 3);

        if(!file.exists() || file.isDirectory()) { 
            return false;
        } else {
            resourceList = JSONUtil.jsonFileToList(json_file);

            for (String jsonResource : resourceList) {
                boolean validjson = JSONUtil.isJSONValid(jsonResource);
                if(validjson==true) {
                    HashMap<String, String> fields = new HashMap<String, String>();
                    // Keys that are still empty after population are left out of the delete query,
                    // because deleteDocument skips empty values.
                    fields.put("data_type", "");
                    fields.put("resource_data_type", "");
                    fields.put("hostname", "");
                    fields.put("keyname", "");
                    fields.put("keyvalue", "");
                    
                    fields = JSONUtil.populateFieldsFromJSONFields(jsonResource,fields);

                    // The document in its old status is removed first: disabling deletes the
                    // enabled copy and enabling deletes the disabled copy. If there is no such
                    // copy, nothing is deleted.
                    if (type.equals("ddudisable")) {
                        fields.put("status", "enabled");
                    } else {
                        fields.put("status", "disabled");
                    }
                    
                    deleteDocument(fields);

                    Output.printTrace("TFADbUtlHelper " + type + " document deleted", 3);

                    // The same fields are then indexed again with the opposite status, so each
                    // resource keeps a single document whose status reflects the last call.
                    if (type.equals("ddudisable")) {
                        fields.put("status", "disabled");
                    } else {
                        fields.put("status", "enabled");
                    }

                    indexFields(fields);

                    Output.printTrace("TFADbUtlHelper " + type + " document marked as disabled", 3);


                    String resourceDataType = "";
                    String currscoreStartPoint = "";
                    int resourceScore = 0;

                    // The type is found by checking whether any field value equals one of these
                    // names, in the order listed, with the first hit winning. If none matches, the
                    // type stays empty and the weight stays 0, so the chain starts at the key
                    // _currscore and adds nothing.
                    if (fields.containsValue("server_disk")) {
                        resourceDataType = "server_disk";
                        resourceScore    = 10;
                    } else if (fields.containsValue("server_network")) {
                        resourceDataType = "server_network";
                        resourceScore    = 20;
                    } else if (fields.containsValue("db_instance")) {
                        resourceDataType = "db_instance";
                        resourceScore    = 50;
                    } else if (fields.containsValue("asm_instance")) {
                        resourceDataType = "asm_instance";
                        resourceScore    = 70;
                    } else if (fields.containsValue("mgmtdb_instance")) {
                        resourceDataType = "mgmtdb_instance";
                        resourceScore    = 50;
                    }

                    String hostname = fields.get("hostname");  //fields now has hostname and keyname

                    // The chain starts at <type>_currscore. Each entry in Global.dbUtlScoreHash
                    // must name the next key, ending with done; a missing key gives null, and the
                    // loop then throws.
                    currscoreStartPoint = resourceDataType+"_currscore";

                    // walk the chain of score data types until the "done" marker
                    while (!currscoreStartPoint.equalsIgnoreCase("done")) {

                        // The type is passed on unchanged, so disabling a db_instance subtracts 50
                        // from both counters at each level of the chain, while enabling adds 50
                        // back. The empty timestamp only matters to scorethread, which is never
                        // passed from here.
                        updateCurrScore(hostname, type, resourceScore, currscoreStartPoint, "");

                        currscoreStartPoint = Global.dbUtlScoreHash.get(currscoreStartPoint);
                    }
                }
            }
            Output.printTrace("TFADbUtlHelper manageResource jsonFile : " + json_file, 3);
            Output.printTrace("TFADbUtlHelper manageResource completed.", 3);
        }
        return true;
    }

    /**
     * Lists the resources of one type on this machine that have the given status, as lines of
     * text. The host matched is the trimmed name returned by Host.getHostname(). Up to 1000
     * entries are returned, and any failure gives back the lines built so far.
     */
    public static synchronized List<String> dduResList (String tzone, String resourceType, String hostname, String status) {
        List<String> returnvalue = new ArrayList<>();
        HashMap<String,String> queryParams = new HashMap<String,String>();
        String hostName  = new Host().getHostname().trim();

        Output.printTrace("TFADbUtlHelper dduResList entry.", 3);

        // Anything other than exactly enabled or disabled (case-sensitive), including null, falls
        // back to enabled.
        if (status == null || (status != null && !(status.equals("enabled") || status.equals("disabled")))) {
            status = "enabled";
        }

        queryParams.put("data_type","server_resource");
        queryParams.put("resource_data_type",resourceType);
        queryParams.put("hostname",hostName);
        // The empty keyname and keyvalue are not query clauses, but they make each result map
        // carry those two stored values.
        queryParams.put("keyname","");
        queryParams.put("keyvalue","");
        queryParams.put("status",status);

        Output.printTrace("TFADbUtlHelper dduResList hostName " + hostName, 3);

        try {
            // The three-argument getIndexEntry returns null on failure. Looping over null then
            // throws NullPointerException, which the catch below turns into a trace line.
            for (HashMap<String,String> result : getIndexEntry(queryParams,false,1000)) {
                // Each line has the form tzone,type,keyname,keyvalue. For example, UTC,
                // server_disk, disk and sda give "UTC,server_disk,disk,sda".
                returnvalue.add(tzone+","+resourceType+","+result.get("keyname")+","+result.get("keyvalue"));
            }
        } catch (Exception e) { 
            Output.printTrace("TFADbUtlHelper exception in dduResList " + e.getMessage(), 3);
        }

        Output.printTrace("TFADbUtlHelper dduResList completed.", 3);

        return returnvalue;
    }

    /**
     * Deletes from the on-disk index using the default case-insensitive whitespace analyzer.
     */
    public static synchronized void deleteDocument(HashMap<String, String> entryMap) throws Exception {
        deleteDocument(entryMap, null, null);
    }

    /**
     * Deletes every document matching all non-empty values in entryMap, then commits. The from/to
     * keys become a timestamp range, a timestamp key becomes an exact point match, and any other
     * key becomes an analyzed required clause. If no value is non-empty, the query has no clauses,
     * which matches nothing in Lucene, so nothing is deleted.
     */
    public static synchronized void deleteDocument(HashMap<String, String> entryMap, IMCache cache, Analyzer analyzer) throws Exception {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        IndexWriter writer = null;
        String mode = "";

        Output.printTrace("TFADbUtlHelper deleteDocument entry.", 3);

        Analyzer analyzerToUse = null;
        if (analyzer == null) {
            analyzerToUse = new CaseInsensitiveWhitespaceAnalyzer();
        } else {
            analyzerToUse = analyzer;
        }
                
        if (cache == null) {

            // The shared indexer is created lazily on first use, at <outputDir>/index, which is
            // the same directory that readers open.
            if (IndexGlobals.dataIndexer == null) {
                String indexLoc = Properties.outputDir + File.separator + "index";
                IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome, indexLoc);
            }
            writer = IndexGlobals.dataIndexer.getIndexWriter();

            // A writer that has been closed is replaced with a new one before use.
            if (writer != null && !writer.isOpen()) {
                IndexGlobals.dataIndexer.setIndexWriter();
                writer = IndexGlobals.dataIndexer.getIndexWriter();
            } 
        } else {
            // When the cache refuses the write, the method returns quietly without deleting
            // anything or throwing.
            if (!cache.beginWrite()) {
                return;
            }
            writer = cache.getIndexWriter();
            mode = "IMMODE";
        }

        String criteria = "";
        long from = 0L;
        long to   = 0L;
        for (String entity : entryMap.keySet()) {
            String fvalue=entryMap.get(entity);

           //If the field's value is null, the term/field needs to be left out of the boolean query for proper
           //query evaluation
           if (fvalue != null && fvalue.length() > 0) {
                criteria += "(" + entity + "," + fvalue + ")";
                // A non-numeric from or to counts as 0, which suppresses the range clause.
                if (entity.equalsIgnoreCase("from")) {
                    try {
                        from = Long.parseLong(fvalue);
                    } catch (NumberFormatException nfe) {
                        from = 0L;
                    }
                } else if (entity.equalsIgnoreCase("to")) {
                    try {
                        to = Long.parseLong(fvalue);
                    } catch (NumberFormatException nfe) {
                        to = 0L;
                    }
                    // The range is added only when to is reached after a non-zero from has already
                    // been read. Both bounds are inclusive, so from = to = T matches the single
                    // instant T.
                    if (from != 0L && to != 0L) {
                        Query time = LongPoint.newRangeQuery("timestamp", from, to);
                        builder.add(time, BooleanClause.Occur.MUST);                    
                    }
                } else if (entity.equalsIgnoreCase("timestamp")) {
                    try {
                        // A timestamp that is not a number aborts the whole delete: no documents
                        // are removed, and in cache mode the write is released first.
                        Query time = LongPoint.newExactQuery("timestamp", Long.parseLong(fvalue));
                        builder.add(time, BooleanClause.Occur.MUST);
                    } catch (NumberFormatException nfe) {
                        Output.printTrace("TFADbUtlHelper delete document failed: " + nfe.toString(), 1);
                        if (mode.equalsIgnoreCase("IMMODE")) {
                            cache.endWrite();
                        }
                        return;
                    }                    
                } else {
                    // The value is escaped before parsing, so query syntax characters such as : or
                    // * are taken literally. The analyzer then splits the value into terms within
                    // that field.
                    QueryParser queryParser = new QueryParser(entity, analyzerToUse);
                    BooleanClause clause = new BooleanClause(queryParser.parse(QueryParser.escape(fvalue)), BooleanClause.Occur.MUST);
                    builder.add(clause);
                }
            }
        }

        Output.printTrace("TFADbUtlHelper delete criteria [" + criteria + "]" , 3);

        // The delete and its commit happen in the same call. In cache mode the cache writer
        // commits directly and the write is ended; otherwise the shared indexer commits.
        writer.deleteDocuments(builder.build());

        if (mode.equalsIgnoreCase("IMMODE")) {
            writer.commit();
            cache.endWrite();
        } else {
            IndexGlobals.dataIndexer.commit();
        }

        Output.printTrace("TFADbUtlHelper deleteDocument document deleted using criteria successfully", 3);
    }

    /**
     * Adds each record to the on-disk index through indexFields.
     */
    public static void indexRecords(List<HashMap<String, String>> fieldsList){
        indexRecords(fieldsList, null, null);
    }

    /**
     * Each map is indexed as its own document with its own commit. A record that throws is logged,
     * and the rest are still indexed, so one bad map does not stop the batch.
     */
    public static void indexRecords(List<HashMap<String, String>> fieldsList, IMCache cache, Analyzer analyzer){
        if (fieldsList.size() > 0) {
            for(HashMap<String, String> fields : fieldsList) {
                try {
                    if (indexFields(fields, cache)==true) {
                        Output.printTrace("TFADbUtlHelper indexRecords Record indexed: " + fields.toString(), 3);
                    } else {
                        Output.printTrace("TFADbUtlHelper indexRecords Unable to index record :" + fields.toString(), 3);
                    }
                } catch (Exception e) {
                    Output.printTrace("TFADbUtlHelper indexRecords Exception while indexing record " + fields.toString() + " " + e.toString(), 1);
                }
            }
        }
    }

    /**
     * Adds each record to the on-disk index only if no matching document already exists.
     */
    public static void indexUniqueData(List<HashMap<String, String>> fieldsList, List<String> ignoreList, boolean deleteIfFound) {
        indexUniqueData(fieldsList, ignoreList, deleteIfFound, null, null);
    }

    /**
     * Runs indexUniqueFields for each record in turn and discards the per-record true or false
     * results.
     */
    public static void indexUniqueData(List<HashMap<String, String>> fieldsList, List<String> ignoreList, boolean deleteIfFound, IMCache cache, Analyzer analyzer) {
        if (fieldsList.size() > 0) {
            for(HashMap<String, String> fields : fieldsList) {
                indexUniqueFields(fields, ignoreList, deleteIfFound, cache, analyzer);
            }
        }
    }

    /**
     * Runs the duplicate-checked insert against the on-disk index.
     */
    public static synchronized boolean indexUniqueFields(HashMap<String, String> newFields, List<String> ignoreList, boolean deleteIfFound){
        return indexUniqueFields(newFields, ignoreList, deleteIfFound, null, null);
    }

    /**
     * Indexes newFields only if no existing document matches its key fields, and returns true when
     * a document was written. If Global.dbUtlCacheKeys lists keys for the record's data_type, only
     * those keys are compared; otherwise every field is compared. For example, with keys
     * [hostname, keyname], a record differing only in keyvalue counts as a duplicate. With
     * deleteIfFound, the first match is deleted and the new record is written in its place.
     */
    public static synchronized boolean indexUniqueFields(HashMap<String, String> newFields, List<String> ignoreList, boolean deleteIfFound, IMCache cache, Analyzer analyzer){
        String mode = "";
        if (cache != null) {
            mode = "IMMODE";
        }
        if (newFields != null) {
            try{
                // The copy lets the key set be cut down without changing the record that is
                // actually indexed.
                HashMap<String, String> queryFields = new HashMap<String, String>(newFields);
                if (newFields.containsKey("data_type")) {
                    List<String> queryFieldsList = Global.dbUtlCacheKeys.get(newFields.get("data_type"));
                    if (queryFieldsList != null) {
                        queryFields.clear();
                        queryFieldsList.forEach(entity -> {
                            // A listed key that the record lacks maps to null, and
                            // existsIndexEntry skips null values, so that key does not narrow the
                            // check.
                            queryFields.put(entity, newFields.get(entity));
                        });
                    }
                }
                
                // Names in ignoreList are dropped from the comparison, so records that differ only
                // in those fields still count as duplicates.
                if (ignoreList != null) {
                    ignoreList.forEach(entity -> {
                        queryFields.remove(entity);
                    });
                }
                // If no comparison key is left, the query has no clauses and matches nothing, so
                // the record is always indexed. A missing index directory also counts as no match,
                // so the first write succeeds.
                if(!existsIndexEntry(queryFields, cache, analyzer)){
                    if (indexFields(newFields, cache)==true) {
                        Output.printTrace("TFADbUtlHelper indexUniqueFields "+ mode + " Record indexed: " + newFields.toString(), 3);
                        return true;
                    } else {
                        Output.printTrace("TFADbUtlHelper indexUniqueFields "+ mode + " Unable to index record : " + newFields.toString(), 3);
                        return false;
                    }
                }else{
                    if (deleteIfFound) {
                        // With returnSavedFieldsOnly set to true, the map holds every stored field
                        // of the old document, including its timestamp, which lets deleteDocument
                        // target that document by all of its values.
                        HashMap<String, String> oldVersion = getIndexEntry(queryFields, true, 1, cache, analyzer).get(0);
                        deleteDocument(oldVersion, cache, analyzer);
                        if (indexFields(newFields, cache)==true) {
                            Output.printTrace("TFADbUtlHelper indexUniqueFields "+ mode + " Record indexed: " + newFields.toString(), 3);
                            return true;
                        } else {
                            Output.printTrace("TFADbUtlHelper indexUniqueFields "+ mode + " Unable to index record : " + newFields.toString(), 3);
                            return false;
                        }
                    }
                    // Without deleteIfFound, a duplicate is left in place and false is returned,
                    // with nothing written.
                    Output.printTrace("TFADbUtlHelper indexUniqueFields "+ mode + " Record " + newFields.toString() + " already exists ", 3);
                    return false;
                } 
             } catch (Exception e) {
                // Any exception, whether from the search, the delete or the write, results in
                // false; the stack trace goes to the level-3 trace.
                Output.printTrace("TFADbUtlHelper indexUniqueFields "+ mode + " Exception while indexing record" + newFields.toString() + " " + e.toString(), 1);
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String exceptionAsString = sw.toString(); 
                Output.printTrace("TFADbUtlHelper indexUniqueFields  stacktrace " + exceptionAsString, 3);
                return false;
            }
        }
        return false;
    }

    /**
     * Adds one document to the on-disk index.
     */
    public static synchronized boolean indexFields(HashMap<String, String> fields) throws Exception{
        return indexFields(fields, null);
    }

    /**
     * Builds one Lucene document from the map and commits it. A timestamp key is indexed three
     * ways: as a LongPoint for range and exact queries, as a StoredField for reading back, and as
     * timestamp_sort doc values for sorting. Every other key becomes a stored, analyzed TextField.
     * A map without a timestamp key produces a document that time ranges and sorting cannot find
     * by timestamp.
     */
    public static synchronized boolean indexFields(HashMap<String, String> fields, IMCache cache) throws Exception {
        boolean isException    = false;
        String fieldValue      = "";
        String logRecordFields = "";
        Document doc           = new Document();
        IndexWriter writer     = null;
        Field.Store ifStored   = Field.Store.YES;
        String mode            = "";


        Output.printTrace("TFADbUtlHelper indexFields entry.", 3);

        if (cache == null) {    
            if (IndexGlobals.dataIndexer == null) {
                String indexLoc = Properties.outputDir + File.separator + "index";
                IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome, indexLoc);
            }
            writer = IndexGlobals.dataIndexer.getIndexWriter();
            if (writer != null && !writer.isOpen()) {
                IndexGlobals.dataIndexer.setIndexWriter();
                writer = IndexGlobals.dataIndexer.getIndexWriter();
            }
        } else {
            // When the cache refuses the write, the method returns false and adds nothing.
            if (!cache.beginWrite()) {
                return false;
            }
            writer  = cache.getIndexWriter();
            mode = "IMMODE";
        }

        Output.printTrace("TFADbUtlHelper indexFields " + mode + " entrySet : " + fields.entrySet() , 3);

        for (String entity : fields.keySet()) {
           fieldValue=fields.get(entity);

           if (entity.equalsIgnoreCase("timestamp")) {

                // A missing or empty timestamp is filled with the current local time as
                // yyyyMMddHHmmssSSS, a 17-digit number that fits in a long and sorts in time
                // order.
                if(fieldValue == null || (fieldValue != null && fieldValue.length()==0)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                    Calendar cal = Calendar.getInstance();
                    fieldValue = sdf.format(cal.getTime());
                }

                Long timestamp = null;

                try { 
                    // Text that is not a number, or a value outside the long range, throws here.
                    // The loop stops, and the whole document is dropped below.
                    timestamp = new Long(fieldValue);
                }
                catch(Exception e){ 
                    Output.printTrace("TFADbUtlHelper indexFields " + mode + " Exception " + e.getMessage(), 3); 
                    isException = true;
                    break;
                }

                Field point = new LongPoint(entity, timestamp);
                Field longField = new StoredField(entity, timestamp);
                Field sortedField = new SortedNumericDocValuesField(entity + "_sort" ,timestamp);

                doc.add(sortedField);
                doc.add(point);
                doc.add(longField);
            } else {
                // Every other value is stored and analyzed as text; a null value makes the
                // TextField constructor throw, once the cache's write is ended.
                try {
                    doc.add(new TextField(entity, fieldValue, ifStored));
                } catch (IllegalArgumentException e) {
                    if (mode.equalsIgnoreCase("IMMODE")) {
                        cache.endWrite();
                    }
                    throw e;
                }
           }

           // Trace text only; it shows each key with the value actually used, including a
           // generated timestamp.
           logRecordFields += "("+entity+","+fieldValue+")";
        }

        if (isException==true) {
            Output.printTrace("TFADbUtlHelper indexFields " + mode + " not added due to an exception.", 3);
            if (mode.equalsIgnoreCase("IMMODE")) {
                cache.endWrite();
            }
            return false;
        } else {
            Output.printTrace("TFADbUtlHelper indexFields " + mode + " added fields [" + logRecordFields + "]", 3);
        }

        // Each call adds a single document and commits it immediately, so every indexed record
        // costs one commit.
        writer.addDocument(doc);

        if (mode.equalsIgnoreCase("IMMODE")) {
            writer.commit();
            // A false from endWrite is returned as failure, even though the document has already
            // been added and committed by this point.
            if(!cache.endWrite()) {
                return false;
            }
            Output.printTrace("TFADbUtlHelper indexFields " + mode + " writer.commit()", 3);
        } else {
            IndexGlobals.dataIndexer.commit();
            Output.printTrace("TFADbUtlHelper indexFields " + mode + " IndexGlobals.dataIndexer.commit()", 3);
        }
        
        Output.printTrace("TFADbUtlHelper indexFields " + mode + " document added", 3);
        return true;
    }

    /**
     * Checks the on-disk index using the default analyzer.
     */
    public static synchronized boolean existsIndexEntry(HashMap<String, String> queryFields) throws Exception{
        return existsIndexEntry(queryFields, null, null);
    }

    /**
     * Checks the on-disk index using the analyzer given.
     */
    public static synchronized boolean existsIndexEntry(HashMap<String, String> queryFields, Analyzer analyzer) throws Exception{
        return existsIndexEntry(queryFields, null, analyzer);
    }

    /**
     * Returns true when at least one document matches all non-empty query values. A missing or
     * unreadable index directory, or a cache with no searcher, gives false. Each on-disk check
     * opens a new reader, so it sees only what has been committed. Query keys are handled as in
     * getIndexEntry: from/to give a timestamp range, and wildcard keys give unanalyzed wildcard
     * terms.
     */
    public static synchronized boolean existsIndexEntry(HashMap<String, String> queryFields, IMCache cache, Analyzer analyzer) throws Exception{
        String fieldValue      = "";
        IndexSearcher searcher = null;
        IndexReader reader     = null;
        TopDocs topdocs        = null;
        String mode            = "";
        
        Output.printTrace("TFADbUtlHelper existsIndexEntry() entry.", 3);

        Analyzer analyzerToUse = null;
        if (analyzer == null) {
            analyzerToUse = new CaseInsensitiveWhitespaceAnalyzer();
        } else {
            analyzerToUse = analyzer;
        }

        if (cache == null) {
            String indexLoc = Properties.outputDir + File.separator + "index";

            try{
                reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexLoc)));
                searcher = new IndexSearcher(reader);
            }catch(Exception e){ 
                return false;
            }
        } else {
            TFAIndexSearcher cacheSearcher = cache.getCacheSearcher();
            if (cacheSearcher == null) {
                return false;
            }
            searcher = cacheSearcher.getSearcher();
            mode = "IMMODE";
        }

        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        Query query = null;

        String criteria = "";
        long from = 0L;
        long to   = 0L;
        for (String entity : queryFields.keySet()) {
            boolean wildcard = false;
            String fvalue=queryFields.get(entity);
            // A key containing wildcard in any letter case is renamed to the text after wildcard:,
            // so wildcard:keyname with value sd* becomes a WildcardQuery on keyname. The
            // extraction pattern is case-sensitive, so a key such as WILDCARD:x becomes the field
            // none.
            if(Pattern.compile(Pattern.quote("wildcard"),Pattern.CASE_INSENSITIVE).matcher(entity).find()) {
                entity = getFirstGroup("wildcard:(.*)",entity);
                wildcard = true;
            }
            if (fvalue != null && fvalue.length() > 0) {
                criteria += "(" + entity + "," + fvalue + ")";
                if (entity.equalsIgnoreCase("from")) {
                    try {
                        from = Long.parseLong(fvalue);
                    } catch (NumberFormatException nfe) {
                        from = 0L;
                    }
                } else if (entity.equalsIgnoreCase("to")) {
                    try {
                        to = Long.parseLong(fvalue);
                    } catch (NumberFormatException nfe) {
                        to = 0L;
                    }
                    // As in deleteDocument, the range is added only once to is reached after a
                    // non-zero from.
                    if (from != 0L && to != 0L) {
                        Query time = LongPoint.newRangeQuery("timestamp", from, to);
                        builder.add(time, BooleanClause.Occur.MUST);                    
                    }
                } else {
                    QueryParser parser = null;
                    if (wildcard) {
                        // Wildcard terms skip the analyzer, so the pattern is compared with the
                        // indexed tokens exactly as given.
                        query = new WildcardQuery (new Term(entity, fvalue));
                        builder.add(query, BooleanClause.Occur.MUST);
                    } else {
                        parser = new QueryParser(entity, analyzerToUse);
                        BooleanClause clause = null;
                        try {
                            // A value of blanks alone does not parse; the searcher is given back.
                            clause = new BooleanClause(parser.parse(QueryParser.escape(fvalue)), BooleanClause.Occur.MUST);
                        } catch (Exception e) {
                            if (reader != null) {
                                reader.close();
                            }
                            if (mode.equalsIgnoreCase("IMMODE")) {
                                cache.endCacheSearcher();
                            }
                            throw e;
                        }
                        builder.add(clause);
                    }
                }
            }
        }

        Output.printTrace("TFADbUtlHelper existsIndexEntry " + mode + " bqd fields [" + criteria + "]", 3);
        // Only the existence of a hit matters, so the cap of 100 affects nothing beyond how many
        // hits are gathered.
        topdocs = searcher.search(builder.build(), 100);

        ScoreDoc[] hits = topdocs.scoreDocs;
        Document doc = null;
        int totalMatchingDocs = Math.toIntExact(topdocs.totalHits);

        Output.printTrace("TFADbUtlHelper existsIndexEntry " + mode + " total matching documents : " + totalMatchingDocs, 3);

        if(totalMatchingDocs<1) { 
            if(reader!=null)
                reader.close();
            if (mode.equalsIgnoreCase("IMMODE")) {
                cache.endCacheSearcher();
            }
            return false;
        }

        // The first hit's values are read only for the trace lines below; they do not affect the
        // result.
        doc = searcher.doc(hits[0].doc);

        for (String entity : queryFields.keySet()) {
            if(Pattern.compile(Pattern.quote("wildcard"),Pattern.CASE_INSENSITIVE).matcher(entity).find()) {
                String field = getFirstGroup("wildcard:(.*)",entity); 
                fieldValue = doc.get(field);
                Output.printTrace("TFADbUtlHelper existsIndexEntry " + mode + " result field : " + field + " " + fieldValue, 3);
                
            } else {
                fieldValue = doc.get(entity);
                Output.printTrace("TFADbUtlHelper existsIndexEntry " + mode + " result field : " + entity + " " + fieldValue, 3);
            }
        }
        // The reader opened for this call is closed, or the borrowed cache searcher is given back,
        // on both the match and no-match paths.
        if(reader!=null) {
            reader.close();
        }
        if (mode.equalsIgnoreCase("IMMODE")) {
            cache.endCacheSearcher();
        }
        return true;
    }

    /**
     * Each row of kvArr is a key and value pair; a later row with the same key overwrites an
     * earlier one. Any failure returns null.
     */
    public static synchronized List<HashMap<String,String>> getIndexEntry(String[][] kvArr, boolean sorted, int maxHits, String analyzerName) {
        List<HashMap<String,String>> returnValue = null;
        HashMap<String,String> queryFields = new HashMap<String,String>();

        Analyzer analyzer = getAnalyzer(analyzerName);

        for (int i=0; i < kvArr.length; ++i) {
            queryFields.put(kvArr[i][0], kvArr[i][1]);
        }
        
        try {
            returnValue = getIndexEntry(queryFields,sorted,maxHits,analyzer);
        } catch (Exception e) {
            returnValue = null;
        }
        return returnValue;
    }
    
    /**
     * Runs each key/value array as a separate query with the default analyzer and joins the
     * results in order. A document matched by more than one query appears more than once.
     */
    public static synchronized List<HashMap<String,String>> getIndexEntry(List<String[][]> listKvArr, boolean sorted, int maxHits) {
        List<HashMap<String,String>> returnValue = new ArrayList<HashMap<String,String>>();
        for (String[][] kvArr : listKvArr) {
            HashMap<String,String> queryFields = new HashMap<String,String>();
            List<HashMap<String,String>> result = null;
            for (int i=0; i < kvArr.length; ++i) {
                queryFields.put(kvArr[i][0], kvArr[i][1]);
            }
            try {
                result = getIndexEntry(queryFields,sorted,maxHits,new CaseInsensitiveWhitespaceAnalyzer());
            } catch (Exception e) {
                result = null;
            }
            // A query that fails adds nothing; the others are still returned.
            if (result != null) {
                returnValue.addAll(result);
            }
        }
        return returnValue;
    }
    
    /**
     * Same as the analyzer-name variant, but always uses the default analyzer.
     */
    public static synchronized List<HashMap<String,String>> getIndexEntry(String[][] kvArr, boolean sorted, int maxHits) {
        List<HashMap<String,String>> returnValue = null;
        HashMap<String,String> queryFields = new HashMap<String,String>();
        for (int i=0; i < kvArr.length; ++i) {
            queryFields.put(kvArr[i][0], kvArr[i][1]);
        }
        try {
            returnValue = getIndexEntry(queryFields,sorted,maxHits,new CaseInsensitiveWhitespaceAnalyzer());
        } catch (Exception e) {
            returnValue = null;
        }
        return returnValue;
    }

    /**
     * Chooses the analyzer by name, then returns null instead of throwing on any failure.
     */
    public static synchronized List<HashMap<String,String>> getIndexEntry(HashMap<String, String> queryFields, boolean sorted, int maxHits, String analyzerName) throws Exception{
        List<HashMap<String,String>> returnValue = null;

        Analyzer analyzer = getAnalyzer(analyzerName);

        try {
            returnValue = getIndexEntry(queryFields,sorted,maxHits,analyzer);
        } catch (Exception e) {
            returnValue = null;
        }
        return returnValue;
    }

    /**
     * Searches the on-disk index with the default analyzer. Of the overloads that turn failures
     * into null, only this one also logs the failure at level 1.
     */
    public static synchronized List<HashMap<String,String>> getIndexEntry(HashMap<String, String> queryFields, boolean sorted, int maxHits) throws Exception{
        List<HashMap<String,String>> returnValue = null;
        try {
            returnValue = getIndexEntry(queryFields,sorted,maxHits,null, null);
        } catch (Exception e) {
            Output.printTrace("TFADbUtlHelper getIndexEntry failed: " + e.toString(), 1);
            returnValue = null;
        }
        return returnValue;
    }

    /**
     * Searches the on-disk index with the analyzer given, returning only the query's own keys, and
     * null on any failure.
     */
    public static synchronized List<HashMap<String,String>> getIndexEntry(HashMap<String, String> queryFields, boolean sorted, int maxHits, Analyzer analyzer) throws Exception{
        List<HashMap<String,String>> returnValue = null;

        try {
            returnValue = getIndexEntry(queryFields,sorted,maxHits,null,analyzer);
        } catch (Exception e) {
            returnValue = null;
        }

        return returnValue;
    }

    /**
     * Returns only the keys named in the query, not every stored field.
     */
    public static synchronized List<HashMap<String,String>> getIndexEntry(HashMap<String, String> queryFields, boolean sorted, int maxHits, IMCache cache, Analyzer analyzer) throws Exception{
        return getIndexEntry(queryFields, sorted, maxHits, cache, analyzer, false);
    }

    /**
     * Converts kvArr rows into a map with Utilities.toMap and chooses the analyzer by name.
     */
    public static synchronized List<HashMap<String,String>> getIndexEntry(String[][] kvArr, boolean sorted, int maxHits, IMCache cache, String analyzerName, boolean returnSavedFieldsOnly) throws Exception {
        HashMap<String,String> queryFields = Utilities.toMap(kvArr);
        return getIndexEntry(queryFields,sorted,maxHits,cache,getAnalyzer(analyzerName),returnSavedFieldsOnly);
    }
    
    public static synchronized List<HashMap<String,String>> getIndexEntry(String[][] kvArr, boolean sorted, int maxHits, IMCache cache, Analyzer analyzer, boolean returnSavedFieldsOnly) throws Exception {
        HashMap<String,String> queryFields = Utilities.toMap(kvArr);
        return getIndexEntry(queryFields,sorted,maxHits,cache,analyzer,returnSavedFieldsOnly);
    }
    
    /**
     * Runs each array as its own query with the default analyzer against the given index or cache.
     * A failing query is skipped, and the remaining results are still joined.
     */
    public static synchronized List<HashMap<String,String>> getIndexEntry(List<String[][]> listKvArr, boolean sorted, int maxHits, IMCache cache, Analyzer analyzer, boolean returnSavedFieldsOnly) {
        List<HashMap<String,String>> returnValue = new ArrayList<HashMap<String,String>>();
        for (String[][] kvArr : listKvArr) {
            List<HashMap<String,String>> result = null;
            try {
                result = getIndexEntry(Utilities.toMap(kvArr),sorted,maxHits,cache,new CaseInsensitiveWhitespaceAnalyzer(),returnSavedFieldsOnly);
            } catch (Exception e) {
                result = null;
            }
            // A query that fails adds nothing; the others are still returned.
            if (result != null) {
                returnValue.addAll(result);
            }
        }
        return returnValue;
    }
    
    public static synchronized List<HashMap<String,String>> getIndexEntry(HashMap<String, String> queryFields, boolean sorted, int maxHits, IMCache cache, Analyzer analyzer, boolean returnSavedFieldsOnly) throws Exception{
        return getIndexEntry(queryFields, sorted, maxHits, cache, analyzer, returnSavedFieldsOnly, false);
    }

    /**
     * Returns up to maxHits maps, one for each matching document. Each map is keyed by the query's
     * keys (with any wildcard: prefix stripped) or, with returnSavedFieldsOnly, by every stored
     * field; a field the document lacks maps to null. A missing index gives an empty list, while a
     * cache with no searcher gives null. With matchAll, every document is returned, but the
     * criteria are still parsed, so a bad value still throws.
     */
    public static synchronized List<HashMap<String,String>> getIndexEntry(HashMap<String, String> queryFields, boolean sorted, int maxHits, IMCache cache, Analyzer analyzer, boolean returnSavedFieldsOnly, boolean matchAll) throws Exception{

        List<HashMap<String,String>> returnValue = new ArrayList<HashMap<String,String>>();
        IndexSearcher searcher = null;
        IndexReader reader     = null;
        TopDocs   topdocs      = null;
        Query query            = null;
        String mode            = "";

        Analyzer analyzerToUse = null;
        if (analyzer == null) {
            analyzerToUse = new CaseInsensitiveWhitespaceAnalyzer();
        } else {
            analyzerToUse = analyzer;
        }

        if (cache == null) {
            String indexLoc = Properties.outputDir + File.separator + "index";

            try {
                reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexLoc)));
                searcher = new IndexSearcher(reader);
            }catch(Exception e){ 
                return returnValue;
            }
        } else {
            TFAIndexSearcher cacheSearcher = cache.getCacheSearcher();
            if (cacheSearcher == null) {
                return null;
            }
            searcher = cacheSearcher.getSearcher();
            mode = "IMMODE";
        }

        BooleanQuery.Builder builder = new BooleanQuery.Builder();

        Output.printTrace("TFADbUtlHelper getIndexEntry entry", 3);

        // This changes the caller's map: the empty timestamp key never becomes a clause, but it
        // makes every result include the stored timestamp.
        queryFields.put("timestamp","");

        String allCriteria = "";
        String criteria = "";
        long from = 0L;
        long to   = 0L;

        for (String entity : queryFields.keySet()) {
            boolean wildcard = false;
            String fvalue=queryFields.get(entity);
            if(Pattern.compile(Pattern.quote("wildcard"),Pattern.CASE_INSENSITIVE).matcher(entity).find()) {
                entity = getFirstGroup("wildcard:(.*)",entity);
                wildcard = true;
            }
            // allCriteria logs every key, including empty ones, while criteria logs only the keys
            // that became clauses.
            allCriteria += "(" + entity + "," + fvalue + ")";
            if (fvalue != null && fvalue.length() > 0) {
                criteria += "(" + entity + "," + fvalue + ")";
                if (entity.equalsIgnoreCase("from")) {
                    try {
                        from = Long.parseLong(fvalue);
                    } catch (NumberFormatException nfe) {
                        from = 0L;
                    }
                } else if (entity.equalsIgnoreCase("to")) {
                    try {
                        to = Long.parseLong(fvalue);
                    } catch (NumberFormatException nfe) {
                        to = 0L;
                    }
                    if (from != 0L && to != 0L) {
                        Query time = LongPoint.newRangeQuery("timestamp", from, to);
                        builder.add(time, BooleanClause.Occur.MUST);                    
                    }
                } else {
                    QueryParser parser = null;
                    if (wildcard) {
                        query = new WildcardQuery (new Term(entity, fvalue));
                        builder.add(query, BooleanClause.Occur.MUST);
                    } else {
                        parser = new QueryParser(entity, analyzerToUse);
                        BooleanClause clause = null;
                        try {
                            // A value of blanks alone does not parse; the searcher is given back.
                            clause = new BooleanClause(parser.parse(QueryParser.escape(fvalue)), BooleanClause.Occur.MUST);
                        } catch (Exception e) {
                            if (reader != null) {
                                reader.close();
                            }
                            if (mode.equalsIgnoreCase("IMMODE")) {
                                cache.endCacheSearcher();
                            }
                            throw e;
                        }
                        builder.add(clause);
                    }
                }
            }
        }

        Output.printTrace("TFADbUtlHelper getIndexEntry " + mode + " evaluated bqd fields [" + allCriteria + "]", 3);
        Output.printTrace("TFADbUtlHelper getIndexEntry " + mode + " added bqd fields [" + criteria + "]", 3);

        if (!matchAll) {
            query = builder.build();
        } else {
            query = new MatchAllDocsQuery();
        }

        // The reverse flag is set to true, so a sorted search returns the newest timestamp first.
        Sort sortField = new Sort(new SortedNumericSortField("timestamp_sort", SortField.Type.LONG, true));

        // maxHits is clamped to at most 1000, and zero or a negative value also becomes 1000. For
        // example, 5000 becomes 1000, 0 becomes 1000, and 25 stays 25.
        if(maxHits > 1000 || maxHits <= 0) {
            maxHits = 1000;
        }

        if (sorted)
            topdocs = searcher.search(query, maxHits, sortField);
        else
            topdocs = searcher.search(query, maxHits);

        ScoreDoc[] hits = topdocs.scoreDocs;

        Document   doc = null;
        HashMap<String, String> entryMap = null;
        int totalMatchingDocs   = Math.toIntExact(topdocs.totalHits);

        Output.printTrace("TFADbUtlHelper getIndexEntry " + mode + " total matching documents : " + totalMatchingDocs, 3);

        // The hits array holds at most maxHits entries, so the count is capped to stay in range.
        // For example, 40 matches with maxHits 10 give 10 maps.
        totalMatchingDocs = (totalMatchingDocs <= maxHits) ? totalMatchingDocs : maxHits;
        for(int i=0;i<totalMatchingDocs;i++){
            entryMap=new HashMap<String, String>();
            doc       = searcher.doc(hits[i].doc);
            List<IndexableField> indexableFields = null;
            List<String> fields = null;

            // In this mode, each result lists the names of the loaded document's stored fields, so
            // the map mirrors the whole stored record whatever keys were queried.
            if (returnSavedFieldsOnly) {
                indexableFields = doc.getFields();
                fields = new ArrayList<String>();

                for (IndexableField field : indexableFields) {
                    boolean isStored = field.fieldType().stored();
                    if (isStored) {
                        String name = field.name();
                        fields.add(name);
                    }
                }
            } else {
                fields = new ArrayList<String>(queryFields.keySet());
            }

            for (String field : fields) {
                if(Pattern.compile(Pattern.quote("wildcard"),Pattern.CASE_INSENSITIVE).matcher(field).find()) {
                    field = getFirstGroup("wildcard:(.*)",field);
                }
                entryMap.put(field, doc.get(field));
            }

            Output.printTrace("TFADbUtlHelper getIndexEntry " + mode + " completed, result ndx " + Integer.toString(i) + " : " + entryMap.entrySet(), 3);
            returnValue.add(entryMap);
        }

        // The reader is closed, or the cache searcher given back, only after every document has
        // been loaded from it.
        if(reader != null) {
            reader.close();
        }
        if (mode.equalsIgnoreCase("IMMODE")) {
            cache.endCacheSearcher();
        }
        return returnValue;
    }
}
