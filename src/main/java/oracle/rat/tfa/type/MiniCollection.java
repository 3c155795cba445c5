/*
 * An immutable holder of three settings. All are final and set only by the constructor, with no
 * check of range or sign.
 */
package oracle.rat.tfa.type;

/**
 * The settings of one mini collection type: the size in megabytes above which a file is trimmed,
 * the lines a trimmed file keeps, and how many minutes back files are taken from a directory.
 */
public class MiniCollection {

	private final double maxLogSize;
	private final int lines;
	private final int time;

	public MiniCollection(double maxLogSize, int lines, int time) {
		this.maxLogSize = maxLogSize;
		this.lines = lines;
		this.time = time;
	}

	public double getMaxLogSize() {
		return maxLogSize;
	}

	public int getLines() {
		return lines;
	}

	public int getTime() {
		return time;
	}
}
