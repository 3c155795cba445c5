package oracle.rat.tfa.handlers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.TFADbUtlHelper;

public interface TFAHandler {
  /**************************************************************
   *         Date formats shared by the handlers                *
  ***************************************************************/

  
  static DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");     
  /**
   * SimpleDateFormat is not thread-safe, and every handler shares these instances, so concurrent
   * formatting needs outside locking. dateFormat gives 17 digits down to milliseconds, and
   * minFormat gives only the minute, 00 to 59.
   */
  static DateFormat customFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");     
  static DateFormat minFormat = new SimpleDateFormat("mm");     

  /**************************************************************
   *         Name of the class running this initializer         *
  ***************************************************************/

  static String className = Thread.currentThread().getStackTrace()[1].getClassName();


  /**
   * type() returns the lower-case key given to each constant, so PDB gives "pdb".
   */
  enum Handler {
   DB_BACKUP("db_backup"),
   DB_RECOVERY_AREA("db_recovery_area"),
   PDB("pdb"),
   DB_TABLESPACE("db_tablespace"),
   CSTATE("cstate");

   private String name;

   private Handler(String name) {
    this.name = name;
   }

   public String type() {
    return name;
   }
  }

  /**
   * Static interface methods are not inherited, so this empty body never runs for an implementing
   * class. Each handler declares its own static execute.
   */
  static void execute(String a) {
  }

  /**
   * Helper method to index data
   * 
   * @param records
   *          Data to index
   */
  static void indexData(List<HashMap<String, String>> records) {
    TFADbUtlHelper.indexRecords(records);
  }

  /**
   * Helper method to index data and remove duplicate elements
   * 
   * @param records
   *          Data to index
   * @param removeCriteria
   *          Criteria to build query and delete matching elements
   */
  static void indexUniqueData(List<HashMap<String, String>> records,
      List<String> removeCriteria,boolean useTime) {
    TFADbUtlHelper.indexUniqueData(records, removeCriteria,useTime);
  }
}
