/*
 * Gives the path of the repository under the home and its sizes in whole megabytes, through one
 * shared instance; sizes are measured on the disk at each call and nothing is cached.
 */
package oracle.rat.tfa;

import java.io.File;

import org.apache.commons.io.FileUtils;

import oracle.rat.tfa.util.Properties;

/**
 * The repository of the home: the directory where the daemon keeps its collections.
 */
public class RepositoryManager {

	private static final RepositoryManager instance = new RepositoryManager();

	public static RepositoryManager getInstance() {
		return instance;
	}

	public String getDirectory() {
		return Properties.tfaHome + File.separator + "repository";
	}

	/**
	 * The size of the files in the repository, in megabytes.
	 */
	public long getCurrentSizeMegabytes() {
		File dir = new File(getDirectory());
		// Integer division drops the remainder, so less than 1 MB reads as 0; a missing repository
		// is also 0.
		return dir.isDirectory() ? FileUtils.sizeOfDirectory(dir) / FileUtils.ONE_MB : 0;
	}

	/**
	 * The size the repository can reach: its current size and the free space of its file system,
	 * in megabytes.
	 */
	public long getMaxSizeMegabytes() {
		// Usable space is measured on the home path; e.g. 300 MB in use and 2048 MB free gives
		// 2348.
		return getCurrentSizeMegabytes() + new File(Properties.tfaHome).getUsableSpace() / FileUtils.ONE_MB;
	}
}
