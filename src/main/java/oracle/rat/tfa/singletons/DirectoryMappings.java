/*
 * Reads the registered directories from the store each time getDirectories is called. A cursor
 * walks every TFADirectory row, and each row becomes a DirectoryMappingType. The singleton is
 * created eagerly and holds no state, so every call sees the store as it is at that moment.
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.util.Vector;

import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.type.DirectoryMappingType;

/**
 * The registered directories (TFADirectory rows of the store) with their database and instance.
 */
public class DirectoryMappings {

	private static final DirectoryMappings instance = new DirectoryMappings();

	public static DirectoryMappings getInstance() {
		return instance;
	}

	/**
	 * The registered directories as the store holds them now.
	 */
	public Vector<DirectoryMappingType> getDirectories() {
		Vector<DirectoryMappingType> directories = new Vector<DirectoryMappingType>();
		EntityCursor<TFADirectory> cursor = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, TFADirectory.class).entities();
		try {
			for (TFADirectory dir : cursor) {
				String database = "";
				for (String component : dir.getComponents()) {
					String db = dir.getSubComponents().get(component + "|database");
					// When several components name a database, the last one in the order of
					// getComponents wins. With none, database stays "".
					database = db == null ? database : db;
				}
				String parent = new File(dir.getDirectoryPath()).getParent();
				directories.add(new DirectoryMappingType(dir.getDirectoryPath(), database,
						parent == null ? "" : new File(parent).getName()));
			}
		} finally {
			// The cursor is closed even when a row throws, so it is never left open in the store.
			cursor.close();
		}
		return directories;
	}
}
