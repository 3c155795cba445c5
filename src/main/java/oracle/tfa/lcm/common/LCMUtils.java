/*
 * Builds the tags attached to archived files from a directory's component list: a product tag,
 * plus a database tag when RDBMS logs record a database subcomponent.
 */
package oracle.tfa.lcm.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.entity.TFADirectory;

public class LCMUtils
{
  public static List<String> getLogInfo(TFADirectory tfaDir)
  {
    List<String> logInfo = new ArrayList<>();
    List<String> comps = tfaDir.getComponents();
    if (comps.contains("RDBMS"))
    {
      logInfo.add("prod:RDBMS");
      Map<String,String> subComps = tfaDir.getSubComponents();
      if (subComps != null && subComps.containsKey("RDBMS|database"))
        logInfo.add("db:" + subComps.get("RDBMS|database"));
    } else if (comps.size() > 0) {
      // Non-RDBMS directories are tagged with only their first component; an empty component list
      // gives an empty list.
      logInfo.add("prod:" + comps.get(0));
    }
    return Collections.unmodifiableList(logInfo);
  }
}
