/*
 * Gathers fast recovery area usage per database as telemetry records. For each database from
 * fetchDBs it runs one sysdba query that joins the recovery destination with its per-file-type
 * usage. The pipe-separated output is parsed into nine groups per row, and a subset is stored as a
 * record beside host, database name, data type and the shared run timestamp. Any exception while
 * querying or parsing yields one record whose usage fields are all -1. Records then go to
 * TFAHandler.indexUniqueData and LuceneCache.addRecords, keyed on timestamp.
 */
package oracle.rat.tfa.handlers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

/**
  * Retrieves the Data from the DB Recovery Area
  *
  */
public class DBRecoveryArea extends TFAQueryLucene implements TFAHandler {

    public static void execute(String p_data_type) {

        // Sizes come out in MB: the limit is space_limit divided by 1048576, and used or
        // reclaimable MB is the limit times the percentage over 100. Example: a 10240 MB limit
        // with 50 percent used and 20 percent reclaimable gives 5120 MB used, 2048 MB reclaimable
        // and a net used percentage of 30.
        String sql = "set linesize 1000\\nset colsep ' | '\\nselect a.name, (a.space_limit)/(1024*1024)SPACE_LIMIT, b.file_type,((b.PERCENT_SPACE_USED/100)*a.SPACE_LIMIT)/(1024*1024)  TOTAL_SPACE_USED, b.PERCENT_SPACE_USED TOTAL_PERCENT_SPACE_USED, ((b.PERCENT_SPACE_RECLAIMABLE/100)*a.SPACE_LIMIT)/(1024*1024) space_reclaimable,b.PERCENT_SPACE_RECLAIMABLE, (((b.PERCENT_SPACE_USED-b.PERCENT_SPACE_RECLAIMABLE)/100)*a.SPACE_LIMIT)/(1024*1024), b.PERCENT_SPACE_USED-b.PERCENT_SPACE_RECLAIMABLE PERCENT_SPACE_USED from V\\$RECOVERY_FILE_DEST a, V\\$FLASH_RECOVERY_AREA_USAGE b order by b.file_type;" ;

        List<HashMap<String, String>> m_dbs = fetchDBs();

        String timestamp = dateFormat.format(new Date());
        List<HashMap<String, String>> m_records = new ArrayList<>();

        for (HashMap<String, String> m_currDB : m_dbs) {
            String oracle_sid = m_currDB.get("oracle_sid");
            String oracle_owner = m_currDB.get("oracle_owner");
            String oracle_home = m_currDB.get("oracle_home");
            String hostname = m_currDB.get("hostname");
            String sqlOutput = null;
            String db_name = m_currDB.get("db_name");
            // An empty or absent db_name falls back to db_unique_name, which is stored as is, even
            // when null.
            if (db_name == null || db_name.equals ("") ) {
                db_name=m_currDB.get("db_unique_name");
            }
            try {
                // Any exception from runSql or from the parsing below is handled by the catch,
                // which records -1 values for this database.
                sqlOutput = TFADbUtlHelper.runSql(oracle_home, oracle_sid, sql, "sysdba",oracle_owner);
                Output.printTrace("Reval: " + sqlOutput + "handler->" + className, 3);
                
                // There are nine groups, one per selected column, and the second one is greedy.
                // Only groups 0, 1, 2, 3, 5 and 8 are stored. Total percent used, percent
                // reclaimable and net used MB are parsed but dropped. used_pct comes from group 8,
                // which is the used percentage minus the reclaimable one.
                String regex = "(.+?)\\s+\\|(.+)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+)";
                ArrayList<ArrayList<String>> rows = TFADbUtlHelper.getNGroups(regex, sqlOutput,9);
                
                for (ArrayList<String> res : rows)
                {
                    HashMap<String, String> recordMap = new HashMap<>();
                    recordMap.put("data_type", p_data_type );
                    recordMap.put("timestamp", timestamp);
                    recordMap.put("hostname", hostname);
                    recordMap.put("db_name", db_name);
                    recordMap.put("name", res.get(0).trim());
                    recordMap.put("space_limit_mb", res.get(1).trim());
                    recordMap.put("file_type", res.get(2).trim());
                    recordMap.put("total_used", res.get(3).trim());
                    recordMap.put("reclaimable", res.get(5).trim());
                    recordMap.put("used_pct", res.get(8).trim());
                    m_records.add(recordMap);
                    res = null;
                    recordMap = null;
                }
                rows = null;
                sqlOutput = null;
            } catch (Exception e) {
                LogFile.writeLog("Exception running "+className+" handler "+e.getMessage());
                HashMap<String, String> recordMap = new HashMap<>();
                recordMap.put("data_type", p_data_type );                            
                recordMap.put("timestamp", timestamp);                         
                recordMap.put("hostname", hostname);                           
                recordMap.put("db_name", db_name);                             
                recordMap.put("name", "-1");   
                recordMap.put("space_limit_mb", "-1"); 
                recordMap.put("file_type", "-1");        
                recordMap.put("total_used", "-1");       
                recordMap.put("reclaimable", "-1");
                recordMap.put("used_pct", "-1");  
                m_records.add(recordMap);          
                recordMap = null;
            }
        }

        List<String> indexFields = new ArrayList<>();
        indexFields.add("timestamp");
        TFAHandler.indexUniqueData(m_records, indexFields, false);
        // indexUniqueData runs before addRecords on the same list. Both calls happen even when no
        // database produced a record.
        LuceneCache.addRecords(m_records, indexFields, true);

        indexFields = null;
        m_records = null;
        timestamp = null;
        sql = null;
        m_dbs = null;
    }

}
