/*
 * Static entry points that pass records to TFADbUtlHelper for indexing into the IMCache singleton,
 * each call with a fresh CaseInsensitiveWhitespaceAnalyzer. Null input is skipped, in which case
 * indexUniqueFields returns false.
 */
package oracle.rat.tfa;

import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.singletons.IMCache;

public abstract class LuceneCache {
  public static void addRecords(List<HashMap<String,String>> records, List<String> uniqueFields, boolean caseSensitive) {
    IMCache cache = IMCache.getInstance();
    
    if (records != null) {
      TFADbUtlHelper.indexUniqueData(records, uniqueFields, caseSensitive, cache, new CaseInsensitiveWhitespaceAnalyzer());
    }
  }
 
  public static boolean indexUniqueFields(HashMap<String,String> record, List<String> uniqueFields, boolean caseSensitive) {
    IMCache cache = IMCache.getInstance();

    if (record != null) {
      return TFADbUtlHelper.indexUniqueFields(record, uniqueFields, caseSensitive, cache, new CaseInsensitiveWhitespaceAnalyzer());
    }
    return false;
  }
}
