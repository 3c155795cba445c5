/*
 * Collects the latest RMAN backup outcome for each database returned by fetchDBs. For each
 * database it runs one query as sysdba through TFADbUtlHelper.runSql and splits the pipe-separated
 * output into rows with a regex. Each row becomes a record of status, start time and object type,
 * alongside host, database name, data type and a shared run timestamp. A database whose home is
 * missing, or whose query or parsing throws, adds one record whose three result fields are -1. All
 * records then go to TFAHandler.indexUniqueData and LuceneCache.addRecords, keyed on timestamp.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

/**
  * check db back up status
  *
  */
public class DBBackUp extends TFAQueryLucene implements TFAHandler {

    /**
     * checks db back up status
     *
     * @param p_data_type data type of the records
     */
    public static void execute(String p_data_type) {
        Output.printTrace("Entering db_backup Handler",3);

        // latest database backup and latest archivelog backup
        String sql ="set linesize 500 \\nset colsep ' | '\\nselect status, to_char(start_time,'yyyy-MM-dd HH24:mi:ss'), object_type,operation from v\\$rman_status where recid = (select max(recid) from v\\$rman_status where operation = 'BACKUP' and object_type like 'DB%') or recid = (select max(recid) from v\\$rman_status where operation = 'BACKUP' and object_type = 'ARCHIVELOG');" ;

        // The SQL text holds literal backslash-n sequences and backslash-escaped dollar signs
        // rather than real newlines, and it is passed to runSql in that form.
        Output.printTrace("SQL to Execute :" + sql,3);

        List<HashMap<String, String>> m_dbs = fetchDBs();

        Output.printTrace("Fetched dbs :" + m_dbs.size(),3);

        String timestamp = dateFormat.format(new Date());
        List<HashMap<String, String>> m_records = new ArrayList<>();

        for (HashMap<String, String> m_currDB : m_dbs) {
            String oracle_sid = m_currDB.get("oracle_sid");
            String oracle_owner = m_currDB.get("oracle_owner");
            String oracle_home = m_currDB.get("oracle_home");
            String db_name = m_currDB.get("db_name");
            String hostname = m_currDB.get("hostname");
            // An empty or absent db_name falls back to db_unique_name. If that is also absent,
            // null is stored as db_name.
            if (db_name == null || db_name.equals ("") ) {
                db_name=m_currDB.get("db_unique_name");
            }
            String sqlOutput = null;

            try {
                Output.printTrace("SID:" + oracle_sid + " Owner:"+oracle_owner+" HOME:"+oracle_home+" dbname:"+db_name,3);
                // An empty or non-directory home throws before runSql is reached. The catch then
                // adds the -1 placeholder record, so a failing database still appears once in the
                // output.
                if (oracle_home.equals("") ||  !  (new File(oracle_home).isDirectory())) {
                    throw new Exception("ORACLE_HOME " + oracle_home +" does not exist!");
                }
                sqlOutput = TFADbUtlHelper.runSql(oracle_home, oracle_sid, sql, "sysdba",oracle_owner);
                Output.printTrace("Reval :" + sqlOutput,3);
                
                // The four groups split each row at the ' | ' separator set by colsep in the SQL;
                // the second group is greedy. Each row is read as a list of its groups, indexed
                // from 0. Group 3, the operation column, is not stored.
                String regex = "(.+?)\\s+\\|(.+)\\s+\\|(.+?)\\s+\\|(.+?)";
                ArrayList<ArrayList<String>> rows = TFADbUtlHelper.getNGroups(regex, sqlOutput,4);

                for (ArrayList<String> res : rows)
                {
                    
                    HashMap<String, String> recordMap = new HashMap<>();
                    recordMap.put("data_type", p_data_type );
                    recordMap.put("timestamp", timestamp);
                    recordMap.put("hostname", hostname);
                    recordMap.put("db_name", db_name);
                    recordMap.put("status", res.get(0).trim());
                    recordMap.put("start_time", res.get(1).trim());
                    recordMap.put("type", res.get(2).trim());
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
                recordMap.put("status", "-1");         
                recordMap.put("start_time", "-1"); 
                recordMap.put("type", "-1"); 
               m_records.add(recordMap);
                recordMap = null;
            }
        }

        List<String> indexFields = new ArrayList<>();
        indexFields.add("timestamp");
        // These calls also run when m_records is empty, for example when fetchDBs returns no
        // databases.
        TFAHandler.indexUniqueData(m_records, indexFields, false);
        LuceneCache.addRecords(m_records, indexFields, true);
        
        indexFields = null;
        m_records = null;
        timestamp = null;
        sql = null;
        m_dbs = null;
     }

}
