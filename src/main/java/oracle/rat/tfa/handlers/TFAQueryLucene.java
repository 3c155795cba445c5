/*
 * Looks up the database instances recorded in the index for this host. A first query, keyed by the
 * short host name, returns the newest timestamp and the host name as stored. A second query
 * fetches up to 1000 db_instance entries at that timestamp. Each row is given oracle_home and
 * oracle_owner values parsed from state_details and acl. Any failure returns the rows collected so
 * far.
 */
package oracle.rat.tfa.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Output;

public class TFAQueryLucene
{

	
	
	public static List<HashMap<String,String>> fetchDBs() {
		List<HashMap<String,String>> dbRows = new ArrayList<>();
		HashMap<String, String> cmdsMap=new HashMap<String, String>();
		String hostNameLong;
		String shortHostName;
		String timestampLong;
		List<HashMap<String,String>> result;
		cmdsMap.put("hostnamelong", HandlersUtil.getCommandLocation("hostname"));
		hostNameLong = HandlersUtil.execCmds(cmdsMap).get("hostnamelong");
		// Keeps the text before the first dot, so "host1.domain" becomes "host1".
		shortHostName = hostNameLong.split("\\.")[0];
		
		String[][] entry = { 
				{ "data_type", "db_instance" },			
				{ "timestamp", ""},
				  { "hostname", shortHostName },
				 } ;
		
		
		try
		{	
			result = TFADbUtlHelper.getIndexEntry( entry, true, 1 );
			if ( null != result && result.size() > 0 )
			{
				timestampLong = result.get( 0 ).get( "timestamp" );
				hostNameLong = result.get( 0 ).get( "hostname" );
				// The from and to values are the same timestamp, so only entries from that one
				// snapshot are requested.
				String[][] entries = { 
					{ "data_type", "db_instance" },
					{ "hostname", hostNameLong },
					{ "from", timestampLong },
					{ "to", timestampLong },
					{ "oracle_sid", "" },
					{ "acl", "" },
					{ "state_details", "" },
					{ "cardinality_id", "" },
					{ "db_name", "" },
					{ "db_unique_name", "" }
				} ;
				result = TFADbUtlHelper.getIndexEntry( entries, true, 1000 );
				for ( HashMap<String, String> row : result )
				{
							String oracleSid = row.get("oracle_sid");
							String oracleOwner = row.get("acl");
							String oracleHome = row.get("state_details");
							String regex = "";
							try{
								// Takes the word after "owner:". For "owner:oracle:rw", this gives
								// "oracle". With no match, the whole acl string is kept, and a
								// null acl makes the matcher throw, so the owner becomes "".
								regex = "owner:(\\w+):.*";
								Pattern pattern = Pattern.compile(regex);
								Matcher matcher = pattern.matcher(oracleOwner);
								if ( matcher.find() ){
									oracleOwner = matcher.group(1);
								}
							}catch(Exception e){
								oracleOwner    = "";
							}
							try{
								// Takes everything after ",HOME=". For "OPEN,HOME=/u01/db", this
								// gives "/u01/db". A null value throws and becomes "".
								regex = "\\S+,HOME=(.*)";
								Pattern pattern = Pattern.compile(regex);
								Matcher matcher = pattern.matcher(oracleHome);
								if ( matcher.find() ){
									oracleHome  = matcher.group(1);
								}
							}catch(Exception e){
								oracleHome = "";	
							}
							// The fetched row itself is updated and returned, with the original
							// keys kept.
							row.put("oracle_sid",oracleSid);
							row.put("oracle_home",oracleHome);
							row.put("oracle_owner",oracleOwner);
							dbRows.add(row);
						}
				}
			
				
			}
		catch ( Exception e )
		{
			Output.printTrace( "Exception while fetching dbs", 1 );
		}
		 	
		return dbRows;
	}
	
}
