/*
 * Checked exception of the log lifecycle code. The second constructor keeps the underlying cause,
 * as RestoreFilesManager does when it wraps an IOException.
 */
package oracle.tfa.lcm;

/**
 * An error of the log lifecycle: a bad command, policy or archive store, or a failed segment,
 * archive or restore. Its message is the one shown to the user.
 */
public class LCMException extends Exception {

	private static final long serialVersionUID = 1L;

	public LCMException(String message) {
		super(message);
	}

	public LCMException(String message, Throwable cause) {
		super(message, cause);
	}
}
