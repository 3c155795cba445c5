/*
 * A checked exception with no fields of its own, so every method that throws it must declare it
 * and every caller must catch it or pass it on.
 */
package oracle.rat.tfa.util;

/**
 * Thrown when there is nothing to scan in a file: its type is unknown or no search string applies
 * to it.
 */
public class BogusException extends Exception {

	private static final long serialVersionUID = 1L;

	public BogusException() {
	}

	public BogusException(String message) {
		super(message);
	}
}
