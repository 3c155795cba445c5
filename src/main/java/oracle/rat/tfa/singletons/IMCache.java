/*
 * Holds one shared index cache: a TFAIndexer, its writer, and a status string that keeps writes
 * and searches apart. Callers get the cache from getInstance, then pair beginWrite with endWrite,
 * or getCacheSearcher with endCacheSearcher. Each of these synchronized calls checks the status up
 * to three times, waiting 100 ms between checks, and returns false or null if the expected status
 * never appears.
 */
package oracle.rat.tfa.singletons;

import java.util.HashMap;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.util.Output;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;

public class IMCache {

	/**
	 * Status cycle: ready to begin and back for writes, ready to query and back for searches; each
	 * method moves the status on only from the value it expects.
	 */
	private String writeStatus = "ready";
	private IndexWriter indexWriter;
	private IndexReader indexReader;
	private TFAIndexSearcher cacheSearcher;
	private TFAIndexer cacheIndexer;
	
	private static IMCache instance = null;
	
	/**
	 * While this holds FAILED, getInstance clears the instance and returns null.
	 */
	public static String setupStatus = "";
	
	//singleton
	public static synchronized IMCache getInstance(){
		if (setupStatus.equalsIgnoreCase("FAILED")){
			instance = null;
			Output.printTrace("IMCache FAILED",3);
		}else if (instance == null){
			Output.printTrace("IMCache init",3);
			instance = new IMCache();
			instance.setCacheIndexer(new TFAIndexer());
			instance.setIndexWriter(instance.getCacheIndexer().getWriter());
			HashMap<String,String> ticker = new HashMap<String,String>();
			ticker.put("data_type", "imcache_ticker");
			ticker.put("timestamp", "");
			try{
				// A seed record with data_type imcache_ticker is indexed when the cache is
				// created. If that throws, the instance is still returned on this call, but the
				// status becomes FAILED, so later calls get null.
				TFADbUtlHelper.indexFields(ticker,instance);
			}catch(Exception e){
				Output.printTrace("IMCache initial record was not created. Message:" + e.getMessage(),3);
				setupStatus = "FAILED";
			}
		}else{
			Output.printTrace("IMCache ready",3);
		}
		return instance;
	}
	
	private IMCache(){}
	
	public synchronized boolean endCacheSearcher(){
		try{
			for (int i = 0;i<3;i++){
				if (writeStatus.equalsIgnoreCase("query")){
					writeStatus = "ready";
					indexReader.close();
					return true;
				}else{
					// wait releases the monitor for up to 100 ms so other synchronized calls on
					// this cache can change the status; after three misses the method gives up.
					wait(100);
				}
			}
			return false;
		}catch(Exception e){
			return false;
		}
	}

	
	public synchronized TFAIndexSearcher getCacheSearcher(){
		try{
			for (int i = 0;i<3;i++){
				if (writeStatus.equalsIgnoreCase("ready")){
					// If the indexer has no index yet, this returns null at once without retrying.
					if (this.getCacheIndexer().getIMIndex() != null){
						cacheSearcher = new TFAIndexSearcher(getCacheIndexer().getIMIndex());
						cacheSearcher.setMaxRows(1000);
						indexReader = cacheSearcher.getReader();
						writeStatus = "query";
						return cacheSearcher;
					}else
						return null;
				}else{
					wait(100);
				}
			}
			return null;
		}catch(Exception e){
			Output.printTrace("IMCache searcher was not opened. Message:" + e.getMessage(),1);
			return null;
		}
	}
	
	public synchronized boolean beginWrite(){
		try{
			for (int i = 0;i<3;i++){
				if (writeStatus.equalsIgnoreCase("ready")){
					writeStatus = "begin";
					return true;
				}else{
					wait(100);
				}
			}
			return false;
		}catch(Exception e){
			return false;
		}
	}

	
	public synchronized boolean endWrite(){
		try{
			for (int i = 0;i<3;i++){
				if (writeStatus.equalsIgnoreCase("begin")){
					writeStatus = "ready";
					return true;
				}else{
					wait(100);
				}
			}
			return false;
		}catch(Exception e){
			return false;
		}
	}

	public void setCacheIndexer(TFAIndexer cacheIndexer) {
		this.cacheIndexer = cacheIndexer;
	}

	public TFAIndexer getCacheIndexer() {
		return cacheIndexer;
	}

	public void setIndexWriter(IndexWriter indexWriter) {
		this.indexWriter = indexWriter;
	}

	public IndexWriter getIndexWriter() {
		return indexWriter;
	}
}
