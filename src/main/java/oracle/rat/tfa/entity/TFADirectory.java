/*
 * Persistent row of one registered log directory, keyed by its absolute path. loadDirectories
 * brings the stored rows into line with a text file: it stores one row for each usable line, then
 * removes every stored path the file no longer lists. Rows are rebuilt from the file rather than
 * merged, so a directory's components and sub components always match its current line.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * A registered log directory: its path, its components (upper-case, e.g. RDBMS) and its sub
 * components (e.g. "RDBMS|database" to the database name).
 */
@Entity(version = 6)
public class TFADirectory {

    @PrimaryKey
    private String directoryPath;

    /**
     * Holds at most one entry when filled by loadDirectories: the upper-cased second field.
     */
    private List<String> components = new ArrayList<String>();

    /**
     * Filled only for three-field lines, under the key "<COMPONENT>|database".
     */
    private Map<String, String> subComponents = new HashMap<String, String>();

    public TFADirectory() {
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public List<String> getComponents() {
        return components;
    }

    public Map<String, String> getSubComponents() {
        return subComponents;
    }

    /**
     * Stores a row for each line of the directories file and deletes the rows of directories no
     * longer listed. A line is "path|component" or, for RDBMS, "path|RDBMS|database"; blank lines
     * and lines starting with '#' are skipped. A missing file lists no directory.
     */
    public static void loadDirectories(File file) throws IOException {
        PrimaryIndex<String, TFADirectory> index =
            DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFADirectory.class);
        Set<String> listed = new HashSet<String>();
        // A missing file gives no lines, so every stored directory is deleted below.
        List<String> lines = file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
        for (String line : lines) {
            // Splits the trimmed line on '|'. A blank line splits to [""], so its first field is
            // empty and it is skipped. "/logs/db|rdbms|orcl" gives path "/logs/db", component
            // "RDBMS" and sub component "RDBMS|database" → "orcl".
            String[] fields = line.trim().split("\\|");
            if (fields[0].isEmpty() || fields[0].startsWith("#")) {
                continue;
            }
            TFADirectory dir = new TFADirectory();
            // Resolves relative paths against the working directory, so the key and the listed set
            // both hold absolute paths. A path listed twice leaves only the row from its later
            // line.
            dir.directoryPath = new File(fields[0].trim()).getAbsolutePath();
            if (fields.length > 1) {
                // String.split drops trailing empty fields, so "path|" has length 1 and adds no
                // component.
                dir.components.add(fields[1].trim().toUpperCase());
            }
            if (fields.length > 2) {
                // A third field implies a second, so components.get(0) exists here.
                dir.subComponents.put(dir.components.get(0) + "|database", fields[2].trim());
            }
            index.put(dir);
            listed.add(dir.directoryPath);
            Output.printTrace("Registered directory " + dir.directoryPath + " " + dir.components, 3);
        }
        // Paths to remove are gathered first and deleted only after the cursor is closed, so the
        // index is not changed while the cursor walks it.
        List<String> gone = new ArrayList<String>();
        EntityCursor<TFADirectory> cursor = index.entities();
        try {
            for (TFADirectory dir : cursor) {
                if (!listed.contains(dir.directoryPath)) {
                    gone.add(dir.directoryPath);
                }
            }
        } finally {
            // Closed in finally so the cursor is released even when iteration throws.
            cursor.close();
        }
        for (String path : gone) {
            index.delete(path);
            Output.printTrace("Dropped directory " + path, 3);
        }
    }
}
