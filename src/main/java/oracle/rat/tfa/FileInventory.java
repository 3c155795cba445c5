/*
 * Keeps the stored file rows in step with the disk. It walks every registered directory, adds a
 * FileEntity, and for alert types also a ScanFileEntity, for each file without a row, then deletes
 * the rows of files not seen in this pass. The set of paths seen links the two passes, so the
 * delete pass only works after a complete walk of all directories. TFAMain runs it once at start,
 * after loading the directories and before starting the scanners.
 */
package oracle.rat.tfa;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.MatchFileTypes;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

/**
 * The file inventory: the files of each registered directory (the TFADirectory rows) are stored
 * as FileEntity rows, and the alert logs among them as ScanFileEntity rows, the files the
 * real-time scanner tails. It is taken at start, after the registered directories are loaded.
 */
public class FileInventory {

	/** The file types whose files are tailed. */
	private static final List<String> SCANNED_TYPES = Arrays.asList("ALERT", "CRSALERT");

	/**
	 * Matches the whole short name, since matches() is used; e.g. alert_db1.log gives instance
	 * db1.
	 */
	private static final Pattern ALERT_LOG = Pattern.compile("alert_(.+)\\.log");

	/**
	 * Stores a row for each file of the registered directories that has none, with its short
	 * name, type, component, database, instance (the SID of alert_<SID>.log) and host, and deletes
	 * the rows of files that are no longer there.
	 */
	public static void takeInventory() {
		String host = new Host().getHostname().trim();
		FileEntityDA fda = new FileEntityDA();
		PrimaryIndex<String, TFADirectory> dirs = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, TFADirectory.class);
		Set<String> found = new HashSet<String>();
		int added = 0;
		EntityCursor<TFADirectory> cursor = dirs.entities();
		try {
			for (TFADirectory dir : cursor) {
				// Only regular files, not subdirectories; listFiles gives null when the path
				// cannot be listed as a directory, and that directory is skipped.
				File[] files = new File(dir.getDirectoryPath()).listFiles(File::isFile);
				if (files == null) {
					Output.printTrace("Inventory: cannot list " + dir.getDirectoryPath(), "INVENTORY", 1);
					continue;
				}
				// Only the first component of a directory is stamped on its files; a directory
				// without components gives null.
				String component = dir.getComponents().isEmpty() ? null : dir.getComponents().get(0);
				String database = dir.getSubComponents().get("RDBMS|database");
				for (File f : files) {
					String fileName = f.getAbsolutePath();
					// Recorded before the existence check, so files that already have rows count
					// as found and are not deleted below.
					found.add(fileName);
					// An existing row is left as it is; its size and time are not updated by this
					// pass.
					if (fda.pIdx.get(fileName) != null) {
						continue;
					}
					Matcher alert = ALERT_LOG.matcher(f.getName());
					FileEntity fe = new FileEntity(fileName, f.getName(), MatchFileTypes.getInstance().getFileType(f.getName()),
							component, database, alert.matches() ? alert.group(1) : "", host);
					fe.setFileState(f.length(), new Date(f.lastModified()));
					fe.store(fda);
					if (SCANNED_TYPES.contains(fe.getType())) {
						new ScanFileEntity(fileName).store();
					}
					Output.printTrace("Inventory: added " + fileName + " of type " + fe.getType(), "INVENTORY", 3);
					added++;
				}
			}
		} finally {
			// Closed in finally so the cursor is released even if a store call throws.
			cursor.close();
		}
		// Paths are gathered first and deleted after this cursor closes, not through the index
		// while iterating over it.
		Vector<String> gone = new Vector<String>();
		EntityCursor<FileEntity> files = fda.pIdx.entities();
		try {
			for (FileEntity fe : files) {
				if (!found.contains(fe.getFileName())) {
					gone.add(fe.getFileName());
				}
			}
		} finally {
			files.close();
		}
		for (String fileName : gone) {
			fda.pIdx.delete(fileName);
		}
		// The scan rows of the same removed paths are deleted in one call.
		ScanFileEntity.deleteScanEntities(gone);
		// Logged only when the pass changed something.
		if (added > 0 || gone.size() > 0) {
			LogFile.writeLog("Inventory: " + added + " file(s) added, " + gone.size() + " removed");
		}
	}
}
