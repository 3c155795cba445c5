/*
 * An immutable five-field tuple whose field types are chosen by its users; the scheduler and
 * Global always use String, String, String, Integer, Integer.
 */
package oracle.rat.tfa;

/**
 * The schedule of a DB-utility member as the purge thread reads it: profile type, time category,
 * command id, run interval and purge age (both in seconds).
 */
public class TFADbUtlResourceList<A, B, C, D, E> {

	private final A pType;
	private final B categoryId;
	private final C commandId;
	/**
	 * The run interval; the scheduler skips members whose value is 0 or less, which is what an
	 * absent interval gives.
	 */
	private final D seconds;
	private final E purgeSeconds;

	public TFADbUtlResourceList(A pType, B categoryId, C commandId, D seconds, E purgeSeconds) {
		this.pType = pType;
		this.categoryId = categoryId;
		this.commandId = commandId;
		this.seconds = seconds;
		this.purgeSeconds = purgeSeconds;
	}

	public A getPType() {
		return pType;
	}

	public B getCategoryId() {
		return categoryId;
	}

	public C getCommandId() {
		return commandId;
	}

	public D getSeconds() {
		return seconds;
	}

	public E getPurgeSeconds() {
		return purgeSeconds;
	}
}
