/*
 * Per-data-type settings of the data index; for now only the change-capture flag.
 */
package oracle.rat.tfa.index;

/**
 * How the index keeps the records of one data type.
 */
public class DataTypeSchema {

	private boolean captureChanges;

	public DataTypeSchema(boolean captureChanges) {
		this.captureChanges = captureChanges;
	}

	/**
	 * Whether a record is indexed only when its value changed, with the value it had before.
	 */
	public boolean getCaptureChanges() {
		return captureChanges;
	}
}
