/*
 * Runs one configured utility command on its own thread, selected by its command id in
 * dbUtlProfMembersHash. In manual mode a java member calls a static generateJson() on a handler
 * class built from the id, and other languages run the tfactl command with a 30-second timeout.
 * For telemetry, the JSON path reported in the output is uploaded to OSS when running in ATP. In
 * any other mode, a java member calls a static execute(String) on the class returned by
 * TFAHandlerFactory. Other languages run the command with a 60-second timeout, read the "JsonFile
 * to generate <path>" line, index that file if it is readable, and then delete it.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.handlers.TFAHandlerFactory;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

/**
 * TFADbUtlRunnerThread class executes analysis utilities of TFA .
 */
public class TFADbUtlRunnerThread extends Thread
{
    /**
     * The empty defaults are overwritten in the constructor, and a key missing from the member map
     * becomes null.
     */
    private String profMemberCommandId = ""; 
    private String profMemberCmdMode = "";
    private String profMemberCmdLanguage = "";
    private String profMemberCmdMapping = "";
    private String profMemberCmdIndexUnique = "";
    private String tfactlCommand = "";

    private boolean stopThread = false;

    private Date lastRun = null;

    /**
     * Reads mode, language, mapping and indexunique from the dbUtlProfMembersHash entry for this
     * command id; a null or unknown id leaves them null, and run then does nothing.
     */
    public TFADbUtlRunnerThread(String profMemberCommandId, String tfactlCommand)
    {
        this.profMemberCommandId = profMemberCommandId;
        // A fresh empty map is the fallback, so an unknown id yields null settings instead of
        // failing here.
        HashMap<String, String> member = Global.dbUtlProfMembersHash.getOrDefault(profMemberCommandId, new HashMap<String, String>());
        profMemberCmdMode = member.get("mode");
        profMemberCmdLanguage = member.get("language");
        profMemberCmdMapping = member.get("mapping");
        profMemberCmdIndexUnique = member.get("indexunique");
        this.tfactlCommand = tfactlCommand; 
    }

    @Override
    public void run()
    {
       String retVal = "";
       File file = null;
       boolean isValid = false;        

       Thread.currentThread().setName("TFADbUtlRunnerThread");

       // Returns early when the command id has no member (no mode or language).
       if ((profMemberCmdMode == null) || (profMemberCmdLanguage == null))
            return;

       Output.printTrace("TFADbUtlRunnerThread about to execute the command: " + tfactlCommand, 3);
       Output.printTrace("TFADbUtlRunnerThread profMemberCommandId=" + profMemberCommandId + ", profMemberCmdMode=" + profMemberCmdMode + ", profMemberCmdLanguage=" + profMemberCmdLanguage + " profMemberCmdMapping=" + profMemberCmdMapping, 3);

       if(profMemberCmdMode.equalsIgnoreCase("manual")) {
          if(profMemberCmdLanguage.equalsIgnoreCase("java")) {
              //Avoid triggering telemetry at tfa startup
              if (Global.tfaDbUtlTelemetryFirstCall < 3 && profMemberCommandId.equalsIgnoreCase("telemetry")) {
                  Global.tfaDbUtlTelemetryFirstCall ++;
                  return;
              }
              //Avoid triggering telemetry on windows TFA
              if (Properties.isWindows() && profMemberCommandId.equalsIgnoreCase("telemetry"))
              {
                  return;
              }
              try {

                  // Capitalises the id, so "telemetry" becomes "Telemetry" and loads
                  // oracle.rat.tfa.handlers.TelemetryHandler; an empty id would throw on
                  // substring.
                  String onlineHandlerName = profMemberCommandId.substring(0, 1).toUpperCase() + profMemberCommandId.substring(1).toLowerCase();

                  Class handlerClass = Class.forName("oracle.rat.tfa.handlers."+onlineHandlerName+"Handler");
                  try {
                      java.lang.reflect.Method executeMethod = handlerClass.getDeclaredMethod("generateJson");
                      // Invoking with a null target requires generateJson to be static; if the
                      // call fails, retVal stays "".
                      retVal = (String) executeMethod.invoke(null);
                  } catch (NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
                        e.printStackTrace();
                  }
              } catch (ClassNotFoundException | IllegalAccessException e) {
                  e.printStackTrace();
              }
	  } 
	  else {
               // Non-java manual commands get 30 seconds and return their output for the telemetry
               // check below.
               retVal = ExecUtil.execCommand(tfactlCommand, 30, TimeUnit.SECONDS);
	  }
          Output.printTrace("TFADbUtlRunnerThread retVal="+retVal, 3);

          if (profMemberCommandId.equalsIgnoreCase("telemetry"))
          {
	     String telemetryJson = TFADbUtlHelper.getFirstGroup("JsonFile to generate" + " (.*)", retVal);
	     File f = new File(telemetryJson);
	     // A path that does not exist or is a directory is replaced by the string "null", which
	     // blocks the upload.
	     if (f==null || !f.exists() || f.isDirectory()) { telemetryJson = "null"; }

	     // The upload needs all of the following: envType ATP, an ossUrl that is set and not the
	     // literal "null", and an existing JSON file.
	     if ( Properties.envType != null && Properties.envType.equals("ATP") && Global.ossUrl != null && !Global.ossUrl.isEmpty() && !Global.ossUrl.equals("null") && telemetryJson != null && !telemetryJson.equalsIgnoreCase("null"))
	     {
	          Utilities.upload_to_OSS(telemetryJson);
	     }
          }
      }
      else {

          if(profMemberCmdLanguage.equalsIgnoreCase("java")) {
              // The factory resolves the class name from the id and mapping; a null result means
              // nothing runs for this member.
              String handlerClassName = TFAHandlerFactory.getHandler(profMemberCommandId, profMemberCmdMapping);
    
              if (handlerClassName != null) {
                  try {
                      Class handlerClass = Class.forName(handlerClassName);
                      try {
                          java.lang.reflect.Method executeMethod = handlerClass.getDeclaredMethod("execute", new Class[] { String.class });
                          // The null target again requires a static method; execute receives the
                          // command id.
                          executeMethod.invoke(null, profMemberCommandId);
                      }
                      catch(java.lang.NullPointerException npe) {
                          LogFile.writeLog("TFADbUtlRunnerThread NullPointerException, handler " + profMemberCommandId + " does not implements the execute() method.");
                      }
                      catch(NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
                          LogFile.writeLog("TFADbUtlRunnerThread " + e.getMessage() + " exception during execution of execute() method in handler " + profMemberCommandId);
                      }
		   }
		   catch(ClassNotFoundException | IllegalAccessException e) {
                          LogFile.writeLog("TFADbUtlRunnerThread " + e.getMessage() + " exception during execution of execute() method in handler " + profMemberCommandId);
                   }
              }
          }
          else {
              try {
                 // Scheduled non-java commands get 60 seconds, twice the manual timeout.
                 String output = ExecUtil.execCommand(tfactlCommand, 60, TimeUnit.SECONDS);
                 Output.printTrace("TFADbUtlRunnerThread callable retVal( " + profMemberCommandId + ") : " + output, 3);

                 String jsonFile = TFADbUtlHelper.getFirstGroup("JsonFile to generate" + " (.*)", output);
  		  // "none" in the output means the command produced no JSON file, so nothing is indexed or
  		  // deleted.
  		  if(jsonFile.equalsIgnoreCase("none")) { isValid = false; }
		  else {
                    try { // check if jsonFile exists and can be read
                       file = new File(jsonFile);
                       if( file.exists() && file.canRead()) { isValid = true; }
                    }
                    catch(Exception ex) { isValid = false; }
                  };
   
                 if (isValid) {
                    // if json_data is available, index the json file
                    if(profMemberCmdIndexUnique.equalsIgnoreCase("true")) {
                       List<String> attrList = new ArrayList<String>();                        
                       attrList.add("timestamp");
                       boolean indexed = TFADbUtlIndexer.indexJSON(jsonFile, true, attrList, true);
                       if (indexed)
                         Output.printTrace("TFADbUtlRunnerThread JsonFile uniquely indexed.", 3);
                       else
                         Output.printTrace("TFADbUtlRunnerThread JsonFile not uniquely indexed.", 3);
                    }
                    else {
         	       boolean indexed = TFADbUtlIndexer.indexJSON(jsonFile);
                       if (indexed)
                          Output.printTrace("TFADbUtlRunnerThread JsonFile indexed.", 3);
                       else
	                  Output.printTrace("TFADbUtlRunnerThread JsonFile not indexed.", 3);
                    }
                 }
                 else
                    Output.printTrace("TFADbUtlRunnerThread JsonFile " + jsonFile + " is not a valid JSON file. Not indexed.", 3);
                 
                 if(isValid) {
                    // The JSON file is deleted whenever it was readable, whether or not indexing
                    // succeeded; delete errors are ignored.
                    try { Files.deleteIfExists(file.toPath()); } 
                    catch (Exception ex) { ; }
                 }
              }
              catch (Exception e) {
                 // An exception with a null message is swallowed without output.
                 if (e.getMessage() != null)
                 {
                    Output.print("Exception in TFADbUtlRunnerThread : " + e.getMessage());
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    Output.printTrace("TFADbUtlRunnerThread stacktrace " + errors.toString(), 3);
                 }
              }
        }
     }
  }

    public void stopThread()
    {
        // Only sets the flag.
        this.stopThread = true;
    }

    public void setLastRun(Date lastRun)
    {
        this.lastRun = lastRun;
    }

    public Date getLastRun()
    {
        return this.lastRun;
    }

    public static void main(String [] args)
    {
        new TFADbUtlRunnerThread(null, null ).start();
    }

}
