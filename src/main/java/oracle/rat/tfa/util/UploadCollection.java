/*
 * Uploads a collection file with an external curl PUT on its own thread, then records each file's
 * outcome in a Berkeley DB Java Edition store keyed by collection ID, where each record holds a
 * set of per-file entries. run checks the file and URL, builds a shell command and reads curl's
 * combined output for the HTTP code written by -w. It turns that code into an exit code and calls
 * store. store takes a class-wide lock so concurrent upload threads update a collection's record
 * one at a time. The static methods read that store to print records or report status, re-run
 * failed uploads, move records from the older entity store into the newer one, and purge entries
 * by age.
 */
package oracle.rat.tfa.util;

import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.rat.tfa.CommandLine;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFACollectionUploadInfoDA;
import oracle.rat.tfa.db.DataAccessor.TFACollectionUploadInfoNewDA;
import oracle.rat.tfa.entity.CollectionUploadFile;
import oracle.rat.tfa.entity.TFACollectionUploadInfo;
import oracle.rat.tfa.entity.TFACollectionUploadInfoNew;
import oracle.rat.tfa.singletons.DbManager;

public class UploadCollection extends Thread {
	private String collectionId;
	private String fileName;
	/**
	 * Copied into each stored entry; retryUpload starts a thread only when this equals PAR, and
	 * otherwise uploads through Utilities.upload_to_OSS.
	 */
	private String urlType;
	private String urlAddress;
	/**
	 * Set only through setExitCode, so it holds the HTTP code or process status after remapping;
	 * store copies it into the entry.
	 */
	private int exitCode;

	/**
	 * Leaves every field null, so fileName and urlAddress must be set before start: run builds a
	 * File from the name and gives up when the URL is null.
	 */
	public UploadCollection() {
	}

	public UploadCollection(String collectionId, String fileName,
			String urlType, String urlAddress) {
		this.collectionId = collectionId;
		this.fileName = fileName;
		this.urlType = urlType;
		this.urlAddress = urlAddress;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setUrlAddress(String urlAddress) {
		this.urlAddress = urlAddress;
	}

	public String getUrlAddress() {
		return urlAddress;
	}

	/**
	 * The resulting ranges are 300-324, 400-424 and 500-524, so 130 becomes 305, 160 becomes 410
	 * and 180 becomes 505; values outside 125-199, such as HTTP 200 or 404, are kept as given.
	 */
	public void setExitCode(int exitCode) {
		// Remap exit codes 125-149, 150-174 and 175-199 to distinct ranges:
		// offset 175, 250 and 325 respectively
		if (exitCode > 124 && exitCode < 150)
			exitCode = exitCode + 175;
		else if (exitCode > 149 && exitCode < 175)
			exitCode = exitCode + 250;
		else if (exitCode > 174 && exitCode < 200)
			exitCode = exitCode + 325;

		this.exitCode = exitCode;
	}

	public int getExitCode() {
		return exitCode;
	}

	// Wrap a value in single quotes so the shell passes it through literally
	private static String shellQuote(String value) {
		// Each embedded quote is closed, escaped and reopened, so it's becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Returns without storing anything when the file is missing or the URL is unset, so those
	 * attempts leave no entry.
	 */
	public void run() {
		setName("UploadCollection");
		File uploadFile = new File(getFileName());
		if (!uploadFile.exists()) {
			Output.printTrace("Upload File " + uploadFile.getAbsolutePath()
					+ " not exits. Upload Failed", 1);
			return;
		}

		if (getUrlAddress() == null) {
			Output.printTrace("Upload URL Address is not set. Upload Failed", 1);
			return;
		}

		LogFile.writeLog("Started Uploading : " + uploadFile.getName());
		LogFile.writeLog("File : " + getFileName());
		LogFile.writeLog("URL : " + getUrlAddress());

		// A fixed path; curl is not looked up on PATH.
		String curlCmdLocation = File.separator + "usr" + File.separator
				+ "bin" + File.separator + "curl";
		Output.printTrace("CURL Binary : " + curlCmdLocation, 3);

		// Generate curl command
		String insecureOption = "";
		if ("false".equals(Utilities.getpropertyValue("oss.secure.upload",
				Properties.configPropertiesFile))
				|| urlAddress.matches(".*r1.oracleiaas.com.*")) {
			// -k ignores all errors related to CA certification; used when
			// secure upload is set to false or for r1 endpoints.
			insecureOption = " -k ";
		}

		// Form the basic command to upload the collections
		String cmd = curlCmdLocation + insecureOption + " -v -X PUT -T "
				+ shellQuote(getFileName()) + " -i "
				+ shellQuote(getUrlAddress())
				+ " -w '\\nHTTP_CODE=%{http_code}\\n'";

		// The variable is exported in the same shell, so the curl process run through -c inherits
		// it.
		String curlCmd = "NSS_SDB_USE_CACHE=\"yes\"; export NSS_SDB_USE_CACHE; "
				+ cmd;

		Output.printTrace("Curl Command : " + curlCmd, 3);

		String httpProxy = CommandLine.getConfigValue(Properties.tfaHome,
				"oss.proxy");
		// The literal string null counts as no proxy.
		if (httpProxy != null && !httpProxy.equals("null")) {
			// Turns the placeholder into a colon, so host.COLON.8080 becomes host:8080.
			httpProxy = httpProxy.replaceAll(".COLON.", ":");
			// Prepended so the proxy export runs before curl in the same shell.
			curlCmd = "https_proxy=" + shellQuote(httpProxy)
					+ ";export https_proxy; " + curlCmd;
		}

		Output.printTrace("Upload Command : " + curlCmd, 3);

		BufferedReader stdError = null;
		BufferedReader stdInput = null;
		String httpCode = null;
		try {
			// These are JVM-wide properties, so clearing them affects every thread in this
			// process, not only this upload.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			// Stderr (curl's verbose and progress output) goes into stdout, which is read to its
			// end, so a full stderr pipe cannot block curl.
			Process process = new ProcessBuilder("/bin/sh", "-c", curlCmd)
					.redirectErrorStream(true).start();
			stdInput = new BufferedReader(new InputStreamReader(process
					.getInputStream()));

			String ln = null;
			// The -w line follows the response, and later matches overwrite earlier ones, so the
			// last HTTP_CODE line wins; substring(10) drops the ten-character HTTP_CODE= prefix.
			while ((ln = stdInput.readLine()) != null) {
				Output.printTrace("Upload [" + uploadFile.getName() + "] : " + ln,
						3);
				if (ln.startsWith("HTTP_CODE="))
					httpCode = ln.substring(10).trim();
			}
			// Stderr was redirected to stdout, so this reads nothing
			stdError = new BufferedReader(new InputStreamReader(process
					.getErrorStream()));

			while ((ln = stdError.readLine()) != null) {
				Output.printTrace("Upload [" + uploadFile.getName() + "] : " + ln,
						3);
				if (ln.startsWith("HTTP_CODE="))
					httpCode = ln.substring(10).trim();
			}

			// Called after the output has been read to its end, so curl has already closed its
			// output.
			int status = process.waitFor();
			// A parsable HTTP code replaces the shell's exit status: a 201 response stores 201,
			// and 000 becomes 0; an unparsable code keeps the exit status.
			if (httpCode != null && httpCode.length() > 0) {
				try {
					status = Integer.parseInt(httpCode);
				} catch (Exception err) {
				}
			}
			setExitCode(status);
			LogFile.writeLog("Upload Status [" + uploadFile.getName() + "] : "
					+ getExitCode());
			// Reached only after a completed run; an exception above skips the store and is only
			// printed.
			store();
		} catch (Exception err) {
			err.printStackTrace();
		} finally {
			try {
				if (stdInput != null)
					stdInput.close();
			} catch (IOException err) {
			}

			try {
				if (stdError != null)
					stdError.close();
			} catch (IOException err) {
			}
		}
	}

	public void store() {
		// retryUpload can start several threads for the same collection, and the store reads,
		// changes and writes back one record, so without this lock one thread's update could
		// overwrite another's.
		synchronized (UploadCollection.class) {
			synchronizedstore();
		}
	}

	private void synchronizedstore() {
		try {
			TFACollectionUploadInfoNewDA tfaCuinDA = new TFACollectionUploadInfoNewDA();
			// A null result means this is the first upload stored for the collection.
			TFACollectionUploadInfoNew tfacuin = tfaCuinDA.pIdx
					.get(collectionId);
			CollectionUploadFile filesUploaded = new CollectionUploadFile(
					fileName, urlType, urlAddress, exitCode);
			if (tfacuin == null) {
				Set<CollectionUploadFile> filesUploadedSet = new HashSet<CollectionUploadFile>();
				filesUploadedSet.add(filesUploaded);
				tfacuin = new TFACollectionUploadInfoNew(collectionId,
						filesUploadedSet);
			} else {
				if (tfacuin.getCollections().size() != 0) {
					// A set's add keeps an existing equal element, so the old entry is removed
					// first to make the new exit code and URL the ones written.
					if (tfacuin.getCollections().contains(filesUploaded))
						tfacuin.getCollections().remove(filesUploaded);
					tfacuin.getCollections().add(filesUploaded);
				}
			}
			// put replaces the whole stored record for this collection ID.
			tfaCuinDA.pIdx.put(tfacuin);
		} catch (Exception err) {
			Output.printTrace("Exception while storing Upload Collection Details ["
					+ new File(fileName).getName() + "] " + err.getMessage(), 1);
			err.printStackTrace();
		}
	}

	public static void printCollection(PrintWriter out, String collId) {
		try {
			TFACollectionUploadInfoNewDA tfaCuinDA = new TFACollectionUploadInfoNewDA();
			TFACollectionUploadInfoNew tfacuin = tfaCuinDA.pIdx.get(collId);
			if (tfacuin != null) {
				Iterator<CollectionUploadFile> itr = tfacuin.getCollections()
						.iterator();
				while (itr.hasNext()) {
					CollectionUploadFile cuf = itr.next();
					// Writes one line per file: collection ID, URL type, base file name, exit
					// code, upload status and date, joined by exclamation marks.
					out.println(tfacuin.getCollectionID() + "!"
							+ cuf.getUrlType() + "!"
							+ new File(cuf.getFileName()).getName() + "!"
							+ cuf.getExitCode() + "!" + cuf.getUploadStatus()
							+ "!" + cuf.getUploadDate().toString());
				}
			}
		} catch (Exception e) {
			Output.printTrace("Exception in printCollection [" + collId + "] : "
					+ e.getMessage(), 1);
			e.printStackTrace();
		}
	}

	/**
	 * Returns true as soon as any file in the collection is marked uploaded; no record, no
	 * uploaded file or an exception all give false.
	 */
	public static boolean getCollectionUploadStatus(String collId) {
		boolean status = false;
		try {
			TFACollectionUploadInfoNewDA tfaCuinDA = new TFACollectionUploadInfoNewDA();
			TFACollectionUploadInfoNew tfacuin = tfaCuinDA.pIdx.get(collId);
			if (tfacuin != null) {
				Iterator<CollectionUploadFile> itr = tfacuin.getCollections()
						.iterator();
				while (itr.hasNext()) {
					CollectionUploadFile cuf = itr.next();
					if (cuf.isUploaded())
						return true;
				}
			}
		} catch (Exception e) {
			status = false;
			Output.printTrace("Exception in getCollectionUploadStatus ["
					+ collId + "] : " + e.getMessage(), 1);
			e.printStackTrace();
		}
		return status;
	}

	public static void printCollections(PrintWriter out) {
		try {
			TFACollectionUploadInfoNewDA tfaCuinDA = new TFACollectionUploadInfoNewDA();
			// Prints every stored collection in the same format as printCollection.
			EntityCursor<TFACollectionUploadInfoNew> cursor = tfaCuinDA.pIdx.entities();
			Iterator<TFACollectionUploadInfoNew> itrCuin = cursor.iterator();
			while (itrCuin.hasNext()) {
				TFACollectionUploadInfoNew tfacuin = itrCuin.next();
				if (tfacuin != null) {
					Iterator<CollectionUploadFile> itr = tfacuin
							.getCollections().iterator();
					while (itr.hasNext()) {
						CollectionUploadFile cuf = itr.next();
						out.println(tfacuin.getCollectionID() + "!"
								+ cuf.getUrlType() + "!"
								+ new File(cuf.getFileName()).getName() + "!"
								+ cuf.getExitCode() + "!"
								+ cuf.getUploadStatus() + "!"
								+ cuf.getUploadDate().toString());
					}
				}
			}
			cursor.close();
		} catch (Exception e) {
			Output.printTrace("Exception in printCollections : " + e.getMessage(), 1);
			e.printStackTrace();
		}
	}

	/**
	 * Re-sends each file that is not marked uploaded and still exists on disk. PAR uploads run on
	 * their own thread, which stores its result when done. The others go through
	 * Utilities.upload_to_OSS on this thread when Global.ossUrl is set, and the value it returns
	 * becomes the stored exit code.
	 */
	public static void retryUpload() {
		try {
			TFACollectionUploadInfoNewDA tfaCuinDA = new TFACollectionUploadInfoNewDA();
			PrimaryIndex<String, TFACollectionUploadInfoNew> pIdx = tfaCuinDA.pIdx;
			EntityCursor<TFACollectionUploadInfoNew> cursor = pIdx.entities();
			Iterator<TFACollectionUploadInfoNew> itrCuinNew = cursor
					.iterator(LockMode.READ_UNCOMMITTED);
			while (itrCuinNew.hasNext()) {
				TFACollectionUploadInfoNew tfacuin = itrCuinNew.next();
				if (tfacuin != null) {
					Iterator<CollectionUploadFile> itrCol = tfacuin
							.getCollections().iterator();
					while (itrCol.hasNext()) {
						CollectionUploadFile cuf = itrCol.next();
						// Caught per file, so one failed retry does not stop the rest.
						try {
							if (cuf != null) {
								if (!cuf.isUploaded()
										&& new File(cuf.getFileName())
												.exists()) {
									Output.printTrace(
											"Retrying upload - Collection ID : "
													+ tfacuin.getCollectionID()
													+ ", File : "
													+ new File(
															cuf.getFileName())
															.getName(), 3);

									UploadCollection upload = new UploadCollection(
											tfacuin.getCollectionID(),
											cuf.getFileName(), cuf.getUrlType(),
											cuf.getUrlAddress());
									if (cuf.getUrlType().equals("PAR")) {
										upload.start();
									} else {
										// null, an empty string and the string null all count as
										// an unset URL.
										if (Global.ossUrl == null
												|| Global.ossUrl.isEmpty()
												|| Global.ossUrl.equals("null")) {
											Output.printTrace(
													"OSS URL "
															+ Global.ossUrl
															+ " not found while retrying upload : "
															+ new File(cuf
																	.getFileName())
																	.getName(),
													1);
										} else {
											upload
													.setExitCode(Utilities
															.upload_to_OSS(cuf
																	.getFileName()));
											upload.store();
										}
									}
								}
							}
						} catch (Exception e) {
							Output.printTrace(
									"Exception in retryUpload for "
											+ cuf.getFileName() + " : "
											+ e.getMessage(), 1);
							e.printStackTrace();
						}
					}
				}
			}
			cursor.close();
		} catch (Exception e) {
			Output.printTrace("Exception in retryUpload : " + e.getMessage(), 1);
			e.printStackTrace();
		}
	}

	/**
	 * Moves every record from the older store into the newer one in a single transaction. Records
	 * with files are written under the same collection ID, replacing any newer record with that
	 * ID, and every old record is deleted whether or not it had files. A failure aborts the
	 * transaction, leaving both stores as they were.
	 */
	public static void copyOldCollections() {
		Transaction txn = null;
		EntityCursor<TFACollectionUploadInfo> cursor = null;
		try {
			txn = DbManager.getInstance().getEnvironment()
					.beginTransaction(null, null);

			TFACollectionUploadInfoDA coloDA = new TFACollectionUploadInfoDA();
			PrimaryIndex<String, TFACollectionUploadInfo> pIdx = coloDA.pIdx;
			cursor = pIdx.entities();
			Iterator<TFACollectionUploadInfo> itrOld = cursor
					.iterator(LockMode.READ_UNCOMMITTED);

			TFACollectionUploadInfoNewDA tfacuinDA = new TFACollectionUploadInfoNewDA();
			PrimaryIndex<String, TFACollectionUploadInfoNew> pIdxNew = tfacuinDA.pIdx;
			while (itrOld.hasNext()) {
				TFACollectionUploadInfo tfacui = itrOld.next();
				if (tfacui.getCollections() != null
						&& tfacui.getCollections().size() > 0) {
					// Copies the files into a fresh HashSet owned by the new record.
					Set<CollectionUploadFile> filesUploadedSet = new HashSet<CollectionUploadFile>();
					for (CollectionUploadFile cuf : tfacui.getCollections())
						filesUploadedSet.add(cuf);
					if (filesUploadedSet.size() > 0)
						pIdxNew.put(txn, new TFACollectionUploadInfoNew(tfacui
								.getCollectionID(), filesUploadedSet));
				}
				pIdx.delete(txn, tfacui.getCollectionID());
			}
			txn.commit();
			// Cleared after commit so the catch block never aborts a committed transaction.
			txn = null;
		} catch (Exception err) {
			Output.printTrace("Exception while moving Upload Data : " + err.getMessage(), 1);
			err.printStackTrace();
			if (txn != null)
				txn.abort();
		} finally {
			txn = null;
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Removes file entries older than ageInSeconds from every record, rewrites records that keep
	 * some entries and deletes records left empty. With ageInSeconds 3600, a file uploaded 7200
	 * seconds ago is removed, while one uploaded 3600.9 seconds ago truncates to 3600 and stays,
	 * since the test is strictly greater.
	 */
	public static int purgeTFAUploads(long ageInSeconds) {
		Transaction txn = null;
		EntityCursor<TFACollectionUploadInfoNew> cursor = null;
		int rows = 0;
		try {
			txn = DbManager.getInstance().getEnvironment()
					.beginTransaction(null, null);
			TFACollectionUploadInfoNewDA tfaCuinDA = new TFACollectionUploadInfoNewDA();
			PrimaryIndex<String, TFACollectionUploadInfoNew> pIdx = tfaCuinDA.pIdx;
			cursor = pIdx.entities();
			Iterator<TFACollectionUploadInfoNew> itrCuinNew = cursor
					.iterator(LockMode.READ_UNCOMMITTED);
			// One cut-off time for the whole walk, so every entry is measured against the same
			// instant.
			long cutOffTimeStamp = Calendar.getInstance().getTimeInMillis();
			rows = 0;

			try {
				while (itrCuinNew.hasNext()) {
					TFACollectionUploadInfoNew tfacuin = itrCuinNew.next();
					if (tfacuin != null) {
						boolean removed = false;
						if (tfacuin.getCollections().size() > 0) {
							Iterator<CollectionUploadFile> itrCol = tfacuin
									.getCollections().iterator();
							while (itrCol.hasNext()) {
								CollectionUploadFile cuf = itrCol.next();
								long age = (cutOffTimeStamp - cuf
										.getUploadDate().getTime()) / 1000;
								if (age > ageInSeconds) {
									// Removing through the iterator keeps the walk over the set
									// valid.
									itrCol.remove();
									Output.print("Removed TFACollectionUploadInfoNew : ID - "
											+ tfacuin.getCollectionID()
											+ ", File - "
											+ new File(cuf.getFileName())
													.getName());
									rows++;
									removed = true;
								}
							}
							// Only changed records are rewritten; a record emptied here falls
							// through to the delete below.
							if (removed && tfacuin.getCollections().size() > 0)
								pIdx.put(txn, tfacuin);
						}
						// This also deletes records that were already empty before the purge.
						if (tfacuin.getCollections().size() == 0)
							pIdx.delete(txn, tfacuin.getCollectionID());
					}
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			// A failure while walking is printed, and the changes made up to that point are still
			// committed.
			txn.commit();
		} catch (Exception err) {
			err.printStackTrace();
			if (txn != null)
				txn.abort();
		} finally {
			txn = null;
			if (cursor != null)
				cursor.close();
		}

		// Counts file entries, not records: a record that loses three files adds 3.
		return rows;
	}
}
