/*
 * A plain value with public fields. DirectoryMappings builds one for each registered directory,
 * and callers read the fields directly.
 */
package oracle.rat.tfa.type;

/**
 * A registered directory: its path, the database it belongs to ("" when none) and the instance
 * whose files it holds (the name of the directory above a trace directory, as in
 * diag/rdbms/orcl/orcl1/trace).
 */
public class DirectoryMappingType {

	public String directoryPath;
	public String database;
	/**
	 * From DirectoryMappings this is never null: it is "" when the path has no parent.
	 */
	public String instance;

	public DirectoryMappingType(String directoryPath, String database, String instance) {
		this.directoryPath = directoryPath;
		this.database = database;
		this.instance = instance;
	}
}
