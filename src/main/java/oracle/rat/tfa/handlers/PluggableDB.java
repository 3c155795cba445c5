/*
 * Collects one record per pluggable database for every database returned by fetchDBs, then indexes
 * the whole batch. For each database with an existing Oracle home it runs two SQL scripts as
 * sysdba. The first is a backup-status query whose rows are parsed into a name-to-status map. The
 * second lists v$pdbs, and each of its rows becomes a record joined against that map. A database
 * whose home is missing, or whose work throws, contributes a single record filled with -1. All
 * records share one timestamp taken before the loop, and that timestamp is the only key passed to
 * TFAHandler.indexUniqueData and then to LuceneCache.addRecords.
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

public class PluggableDB extends TFAQueryLucene implements TFAHandler {
  /**
   * The argument is only copied into each record's data_type field; it does not change which
   * queries run.
   */
  public static void execute(String profMemberDataType) {
    // Selects name, open mode and open time from v$pdbs; the doubled backslashes put a literal
    // backslash before n and $ in the text handed to runSql, and the fixed column widths leave the
    // three values in space-padded columns that the regex further down splits.
    String gInfoQuery =
    "set linesize 200;\\n"                            + 
    "column name format a30;\\n"                      + 
    "column open_mode format a30;\\n"                 + 
    "column open_time format a50;\\n"                 + 
    "select name,open_mode, open_time from v\\$pdbs;";

   // Each map supplies oracle_sid, oracle_owner and oracle_home for running the queries, plus
   // hostname and db_unique_name, which are copied into every record built for that database.
   List<HashMap<String, String>> dbs = fetchDBs();

    // Formatted once, so every record from this run, -1 records included, carries the same
    // 17-digit value running from year to milliseconds; that shared value is the unique key used
    // when indexing.
    String timestamp = dateFormat.format(new Date());
    List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
    
    for (HashMap<String, String> db: dbs ) {
      String sid = db.get("oracle_sid");
      String owner = db.get("oracle_owner");
      String oracleHome = db.get("oracle_home");
      // Any exception raised inside is turned into one -1 record for this database, and the loop
      // moves on to the next; a missing oracle_home key also ends up here, because equals on a
      // null reference throws NullPointerException.
      try {
        // An empty or non-directory home skips both queries and reaches the -1 record through the
        // throw below.
        if (!oracleHome.equals("") && (new File(oracleHome).isDirectory()) ) {
          String result = "";
          String runUser = null;
         
          /**************************************************************
           *                    PDB Backup Status                       *
          ***************************************************************/

         
          HashMap<String, String> pdbBkpStatus = new HashMap<String, String>();
          // Yields one row per PDB. The status comes from the RMAN session behind its latest
          // PDB-level backup piece and is 1 unless that status is exactly FAILED, which gives 0. A
          // union branch gives 1 to every PDB with no such backup. The literal ',' columns
          // separate the fields for the regex that parses the output.
          String PDBsBkpStatusQuery =
          "set linesize 200;\\n"                                                                                                    + 
          "column metric format a50;\\n"                                                                                            + 
          "column pdb_name format a50;\\n"                                                                                          + 
          "column status format a5;\\n"                                                                                             + 
          "select 'HEALTH.DB.PDB_BACKUP_STATUS' metric,',',\\n"                                                                      +
          "       f.pdb_name pdb_name,',',\\n"                                                                                       + 
          "       case\\n"                                                                                                           +
          "         when a.status like 'COMPLETED%' then '1'\\n"                                                                     + 
          "         when a.status like 'FAILED'     then '0'\\n"                                                                     + 
          "         else '1'\\n"                                                                                                     +
          "       end status\\n"                                                                                                     +  
          "       from v\\$rman_status a,\\n"                                                                                        +
          "            dba_pdbs f,\\n"                                                                                               + 
          "            (select max(d.session_recid) session_recid, c.con_id\\n"                                                     +
          "                    from v\\$backup_piece b,\\n"                                                                          + 
          "                         v\\$backup_datafile c,\\n"                                                                         +
          "                         v\\$rman_status d\\n"                                                                               +
          "                    where b.set_stamp = c.set_stamp\\n"                                                                   +
          "                          and b.set_count = c.set_count\\n"                                                               +
          "                          and c.backed_by_pdb = 'YES'\\n"                                                                 +
          "                          and b.rman_status_recid = d.recid\\n"                                                           +
          "                          and b.rman_status_stamp = d.stamp\\n"                                                           +
          "                          and d.operation = 'BACKUP PLUGGABLE DATABASE'\\n"                                               +
          "                    group by c.con_id) e\\n"                                                                              +
          "       where a.session_recid = e.session_recid\\n"                                                                        + 
          "             and e.con_id = f.pdb_id\\n"                                                                                  +
          "             and operation = 'RMAN'\\n"                                                                                   +
          "union\\n"                                                                                                                 + 
          "select 'HEALTH.DB.PDB_BACKUP_STATUS' metric,',', pdb_name,',', '1' status\\n"                                            +
          "       from dba_pdbs\\n"                                                                                                  +
          "       where pdb_name not in\\n"                                                                                          +
          "       (\\n"                                                                                                              + 
          "        select f.pdb_name pdb_name\\n"                                                                                    +
          "               from v\\$rman_status a,\\n"                                                                                + 
          "                    dba_pdbs f,\\n"                                                                                       +
          "                    (select max(d.session_recid) session_recid, c.con_id\\n"                                             + 
          "                            from v\\$backup_piece b,\\n"                                                                  +
          "                                 v\\$backup_datafile c,\\n"                                                                +
          "                                 v\\$rman_status d\\n"                                                                     +
          "                            where b.set_stamp = c.set_stamp\\n"                                                            +
          "                                  and b.set_count = c.set_count\\n"                                                        +
          "                                  and c.backed_by_pdb = 'YES'\\n"                                                          + 
          "                                  and b.rman_status_recid = d.recid\\n"                                                    + 
          "                                  and b.rman_status_stamp = d.stamp\\n"                                                    + 
          "                                  and d.operation = 'BACKUP PLUGGABLE DATABASE'\\n"                                        + 
          "                            group by c.con_id) e\\n"                                                                       + 
          "               where a.session_recid = e.session_recid\\n"                                                                 + 
          "                     and e.con_id = f.pdb_id\\n"                                                                           + 
          "                     and operation = 'RMAN'\\n"                                                                            + 
          "       );";
          result = TFADbUtlHelper.runSql(oracleHome, sid, PDBsBkpStatusQuery, "sysdba", owner);
          Output.printTrace("Retval for PDBSs Backup Status: " + result + "handler->" + className, 3);
          // Matches rows such as HEALTH.DB.PDB_BACKUP_STATUS  ,  PDB1  ,  0, which hold three
          // tokens of word characters, $ or dots; the commas need whitespace on both sides, and
          // the last token must be digits.
          ArrayList<ArrayList<String> > tokens = TFADbUtlHelper.getNGroups("([\\w\\$\\.]+)\\s+,\\s+([\\w\\$\\.]+)\\s+,\\s+(\\d+)\\s*", result, 3);
          // Keys the map by the PDB name, the second value, and stores the status digit, the
          // third; if a name repeats, the later row wins.
          for (ArrayList<String> s: tokens) pdbBkpStatus.put(s.get(1), s.get(2));

          /**************************************************************
           *                    PDB General Info                        *
          ***************************************************************/

          result = TFADbUtlHelper.runSql(oracleHome, sid, gInfoQuery, "sysdba", owner);
          Output.printTrace("Retval for PDBSs General Info: " + result + "handler->" + className, 3);
          // Splits each line at runs of two or more spaces. A single-space value such as READ
          // WRITE therefore stays in one group, while the padded columns separate into name, open
          // mode and open time.
          tokens = TFADbUtlHelper.getNGroups("(.+?)\\s{2,}(.+?)\\s{2,}(.+)", result, 3);
          for (ArrayList<String> s : tokens) {
            String pdbName = s.get(0);
            // A PDB absent from the backup map counts as 1, the same value the query's union
            // branch gives to PDBs without a PDB-level backup.
            String pdbBkpSt = "1";
            if (pdbBkpStatus.containsKey(pdbName))  pdbBkpSt = pdbBkpStatus.get(pdbName);
            Output.printTrace("Processing pdbName " + pdbName, 3);
            HashMap<String, String> pdbHash = new HashMap<String, String>();

            /**************************************************************
             *                    Resultset to be Indexed                 *
            ***************************************************************/

            pdbHash.put("data_type",          profMemberDataType);
            pdbHash.put("timestamp",          timestamp);
            pdbHash.put("hostname",           db.get("hostname"));
            pdbHash.put("name",               pdbName);
            pdbHash.put("container_name",     db.get("db_unique_name"));
            // When the third value reads MOUNTED, that word is taken as the state, and last_open
            // gets the text NULL instead of being treated as a time.
            if ( s.get(2).contentEquals("MOUNTED")) {
              pdbHash.put("state_details",    "MOUNTED");
              pdbHash.put("last_open",        "NULL");
            } else {
              // Otherwise the open mode becomes the state and the open-time text is stored
              // unchanged as last_open.
              pdbHash.put("state_details",    s.get(1));
              pdbHash.put("last_open",        s.get(2));
            }
            pdbHash.put("backup_status",      pdbBkpSt);
            // Records are added only here and in the catch block, so a database produces either
            // its PDB rows or one -1 row.
            records.add(pdbHash);
          }
        } else {
          // Caught directly below, so this message only reaches the log through the catch block.
          throw new Exception("ORACLE_HOME " + oracleHome + " does not exist!");
        }
      } catch (Exception ex) {
        LogFile.writeLog("Exception running " + className + " handler " + ex.getMessage());
        // Sentinel record: timestamp, hostname and container name are kept so the failure can be
        // tied to its database, and every PDB-specific field is set to -1.
        HashMap<String, String> pdbHash = new HashMap<String, String>();
        pdbHash.put("data_type",        profMemberDataType);
        pdbHash.put("timestamp",        timestamp);
        pdbHash.put("hostname",         db.get("hostname"));
        pdbHash.put("name",             "-1");
        pdbHash.put("container_name",   db.get("db_unique_name"));
        pdbHash.put("state_details",    "-1");
        pdbHash.put("last_open",        "-1");
        pdbHash.put("backup_status",    "-1");
        records.add(pdbHash);
      }
    }

    /**************************************************************
     *                           Index                            *
    ***************************************************************/
    
    List<String> uniqueKeys = new ArrayList<String>();
    // timestamp is the only key handed to both indexing calls; PDB name and container name are not
    // part of it.
    uniqueKeys.add("timestamp");
    // Called with useTime false, while the LuceneCache call on the next line passes true for the
    // same records and keys.
    TFAHandler.indexUniqueData(records, uniqueKeys, false);
    LuceneCache.addRecords(records, uniqueKeys, true);
  }
}
