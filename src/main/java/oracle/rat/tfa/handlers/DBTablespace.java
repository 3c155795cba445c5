/*
 * Reports tablespace usage for every container of each database from fetchDBs. For each database
 * whose ORACLE_HOME is an existing directory, it runs one sysdba query over the CDB views. Each
 * output line is split into six columns separated by runs of two or more whitespace characters. It
 * records container name, tablespace, used space and used percentage, with host, database name,
 * data type and the shared run timestamp. A missing home or any failure adds one record of -1
 * values instead. The records then go to TFAHandler.indexUniqueData and LuceneCache.addRecords,
 * keyed on timestamp.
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
  * Retrieves the Data from the Table Spaces
  *
  */
public class DBTablespace extends TFAQueryLucene implements TFAHandler {

   /**
    * A database whose query succeeds but whose output has no line matching the regex adds no
    * record at all.
    */
   public static void execute(String p_data_type) {
       // heading off suppresses header rows. Without colsep, columns are split by spaces. Current
       // size and max size are in GB, used space is in MB, and pct is 100 × used bytes ÷ summed
       // maxbytes, or bytes for a file that does not autoextend (maxbytes 0). Example: 1000 blocks of
       // 8192 bytes is 7.8125 MB.
       String sql = "set linesize 1000\\nset heading off\\ncol max_size format 999,999 heading 'MAX SIZE(GB)'\\ncol pct format 999.999 heading 'TOTAL|PCT USED'\\ncol used_space format 999,999.99 heading 'USED|SPACE(MB)'\\ncol current_size format 999,999.99 heading 'CURRENT|SIZE(GB)'\\ncol name format a30\\nselect a.name, b.tablespace_name, (b.tablespace_size*d.block_size)/(1024*1024*1024) CURRENT_SIZE, (b.used_space*d.block_size)/(1024*1024) used_space,c.max_size/(1024*1024*1024) max_size, 100*(b.used_space*d.block_size/c.max_size) pct from v\\$containers a,cdb_tablespace_usage_metrics b, (select con_id, tablespace_name, sum(greatest(maxbytes,bytes)) max_size  from cdb_data_files group by con_id, tablespace_name) c,  cdb_tablespaces d  where a.con_id = b.con_id and b.con_id = c.con_id  and b.con_id = d.con_id  and b.tablespace_name = c.tablespace_name  and b.tablespace_name = d.tablespace_name  order by a.name, b.tablespace_name;" ;
       
       List<HashMap<String, String>> m_dbs = fetchDBs();
       
       String timestamp = dateFormat.format(new Date());
       List<HashMap<String, String>> m_records = new ArrayList<>();

       for (HashMap<String, String> m_currDB : m_dbs) {
           String oracle_sid = m_currDB.get("oracle_sid");
           String oracle_owner = m_currDB.get("oracle_owner");
           String oracle_home = m_currDB.get("oracle_home");
           String hostname = m_currDB.get("hostname");
           String db_name = m_currDB.get("db_name");
           String sqlOutput = null;
           // An empty or absent db_name falls back to db_unique_name, which may also be null.
           if (db_name == null || db_name.equals ("") ) {
               db_name=m_currDB.get("db_unique_name");
           }
           try {
               // An empty or non-directory home throws before runSql is reached, which sends this
               // database to the -1 record in the catch.
               if (oracle_home.equals("") ||  !  (new File(oracle_home).isDirectory())) {
                   throw new Exception("ORACLE_HOME " + oracle_home +" does not exist!");
               }
               sqlOutput = TFADbUtlHelper.runSql(oracle_home, oracle_sid, sql, "sysdba",oracle_owner);
               Output.printTrace("Reval: " + sqlOutput + "handler->" + className + db_name,3);
                             
               // The split needs at least two whitespace characters between columns, so single
               // spaces inside a value stay in one group, and the groups are not trimmed. size_mb
               // takes group 3, the used space in MB. used_pct takes group 5. Current size and max
               // size, groups 2 and 4, are dropped. Example: 1000 used blocks of 8192 bytes
               // against a summed max of 81920000 bytes gives pct 100 × 8192000 ÷ 81920000 = 10.
               String regex = "(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s{2,}(.+)";
               ArrayList<ArrayList<String>> rows = TFADbUtlHelper.getNGroups(regex, sqlOutput,6);
               for (ArrayList<String> res : rows)
               {
                   HashMap<String, String> recordMap = new HashMap<>();
                   recordMap.put("data_type", p_data_type );
                   recordMap.put("timestamp", timestamp);
                   recordMap.put("hostname", hostname);
                   recordMap.put("db_name", db_name);
                   // pdb_name holds the first selected column, the container name from
                   // v$containers.
                   recordMap.put("pdb_name", res.get(0));
                   recordMap.put("tablespace", res.get(1));
                   recordMap.put("size_mb", res.get(3));
                   recordMap.put("used_pct", res.get(5));
                   m_records.add(recordMap);
                   res = null;
                   recordMap = null;
               }
               rows = null;
               sqlOutput = null;
           } catch (Exception e) {
               // Any exception here, including a null home, is logged and replaced by a single
               // record whose four result fields are -1.
               LogFile.writeLog("Exception running "+className+" handler "+e.getMessage());
               HashMap<String, String> recordMap = new HashMap<>(); 
               recordMap.put("data_type", p_data_type );        
               recordMap.put("timestamp", timestamp);     
               recordMap.put("hostname", hostname);
               recordMap.put("db_name", db_name);
               recordMap.put("pdb_name", "-1");           
               recordMap.put("tablespace", "-1");
               recordMap.put("size_mb", "-1");
               recordMap.put("used_pct", "-1");
               m_records.add(recordMap);
               recordMap = null;
           }
       }
          
       List<String> indexFields = new ArrayList<>();
       indexFields.add("timestamp");
       // Both calls run in this order even when m_records is empty, with timestamp as the only
       // index field.
       TFAHandler.indexUniqueData(m_records, indexFields, false);
       LuceneCache.addRecords(m_records, indexFields, true);
       
       indexFields = null;
       m_records = null;
       timestamp = null;
       sql = null;
       m_dbs = null;
     }
}
