/*
 * Reports recent unsuccessful transactions from cstate.xml as telemetry records. execute parses
 * the file and walks its txn elements. It keeps each one whose ts falls within the last 1200
 * seconds and whose status mentions neither Success nor Starting. Each kept element's attributes
 * are copied into a string map, together with the data type, one run timestamp and
 * Global.myhostname. The maps then go first to TFAHandler.indexUniqueData and then to
 * LuceneCache.addRecords, both keyed on the timestamp field; when no element qualifies, neither
 * call is made.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* Cstate class reads recent transactions that did not succeed from cstate.xml
*
*/
public class Cstate extends TFAQueryLucene implements TFAHandler {
    /**
     * The attribute holders are declared outside the loop and overwritten for each element. The
     * run timestamp is taken once, before parsing, so every record from one call carries the same
     * value.
     */
    public static void execute(String p_data_type) {
        List<HashMap<String,String>> m_records = new ArrayList<>();

        String id = null;
        String msg = null;
        String object = null;
        long ts = 0;
        String status = null;
        String err = null;
        String outputfile = null;
        String errmsg = null;
        String patchnum = null;
        String patch_homes = null;
        String action = null;
        String operation = null;
        String logfile = null;
        String module = null;
        String timestamp = dateFormat.format(new Date());

        try {

            // The file is /var/opt/oracle/cstate.xml.
            File m_cstatexml = new File(File.separator + "var" + File.separator + "opt" + File.separator + "oracle" + File.separator + "cstate.xml");
            // A missing file ends the call quietly: nothing is logged, traced or indexed.
            if (!m_cstatexml.exists()) return;

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

            // With this feature set, parsing a cstate.xml that holds any DOCTYPE declaration
            // throws. The catch below then logs the error and nothing from the file is recorded.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(m_cstatexml);

            doc.getDocumentElement().normalize();

            NodeList nList = doc.getElementsByTagName("txn");

            // only transactions from the last 20 minutes are reported
            long epochnow = new Date().getTime() / 1000;
            // Worked example: with epochnow 5000, tslimit is 3800. A txn with ts 3801 can be
            // reported, while ts 3800 or older cannot, because the test below is strictly greater
            // than.
            long tslimit = epochnow - 1200;
            Output.printTrace("Timestamp - secs now since Epoch "+epochnow,3);

            for (int temp = 0; temp < nList.getLength(); temp++) {

                Node nNode = nList.item(temp);

                 if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element eElement = (Element) nNode;

                    id = eElement.getAttribute("id");
                    msg = eElement.getAttribute("msg");
                    object = eElement.getAttribute("object");
                    // DOM returns an empty string for an absent attribute, so a txn with a missing
                    // or non-numeric ts makes Long.valueOf throw. That ends the whole loop, but
                    // records already gathered are still indexed after the catch.
                    ts = Long.valueOf(eElement.getAttribute("ts"));
                    status = eElement.getAttribute("status");
                    err = eElement.getAttribute("err");
                    outputfile = eElement.getAttribute("outputfile");
                    errmsg = eElement.getAttribute("errmsg");
                    patchnum = eElement.getAttribute("patchnum");
                    patch_homes = eElement.getAttribute("patch_homes");
                    action = eElement.getAttribute("action");
                    operation = eElement.getAttribute("operation");
                    logfile = eElement.getAttribute("logfile");
                    module = eElement.getAttribute("module");
                }
                
                Output.printTrace("Read cstate Line "+id+":"+msg+":"+ts+":"+status,3);
                // contains is case-sensitive and matches substrings. A status of Failed is kept,
                // while Success, Starting or any text containing them, such as Partial Success, is
                // skipped.
                if (ts > tslimit && ! (status.contains("Success") || status.contains("Starting")) ) {
                    Output.printTrace("Adding cstate record with ID "+id+"TS:"+ts,3);

                    HashMap<String, String> recordMap = new HashMap<>();

                    recordMap.put("data_type", p_data_type);
                    recordMap.put("timestamp",timestamp);
                    recordMap.put("hostname",Global.myhostname);
                    recordMap.put("id",id);
                    recordMap.put("msg",msg);
                    recordMap.put("object",object);
                    recordMap.put("ts",String.valueOf(ts));
                    recordMap.put("status",status);
                    recordMap.put("err",err);
                    recordMap.put("outputfile",outputfile);
                    recordMap.put("errmsg",errmsg);
                    recordMap.put("patchnum",patchnum);
                    recordMap.put("patch_homes",patch_homes);
                    recordMap.put("action",action);
                    recordMap.put("operation",operation);
                    recordMap.put("logfile",logfile);
                    recordMap.put("module",module);

                    m_records.add(recordMap);
                    recordMap = null;
                } else {
                    Output.printTrace("Not Adding cstate record with ID "+id+"TS:"+ts,3);
                }
             }
        } catch (Exception e) {
            // Parse and conversion errors stop here after logging, and control moves on to the
            // indexing step with whatever was collected before the failure.
            LogFile.writeLog("Exception : " + e.getMessage() + " when reading cstate.xml.");
        }

        // The size check keeps both calls from running on an empty list. When records exist,
        // indexUniqueData runs before addRecords, and timestamp is the only index field.
        if (m_records.size() > 0 ){
            List<String> indexFields = new ArrayList<>();
            indexFields.add("timestamp");
            TFAHandler.indexUniqueData(m_records, indexFields, false);
            LuceneCache.addRecords(m_records, indexFields, true);
            m_records = null;
        } else {
            Output.printTrace("Not Adding cstate To Global Telemetry Cache as records empty" , 3);
        }
    }
}
