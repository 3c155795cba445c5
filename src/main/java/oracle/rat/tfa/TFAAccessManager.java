/*
 * Decides access by OS user name: root always passes, and anyone else must appear as a whole line
 * of the home's access.txt, which is read again on every check.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Who may run the command-line programs of the home.
 */
public class TFAAccessManager {

	/**
	 * True for root, and for the OS users named in the home's access list (access.txt, one user a
	 * line; blank lines and lines starting with # are skipped).
	 */
	public static boolean checkUserAccess(String osUser) {
		if ("root".equals(osUser)) {
			return true;
		}
		File list = new File(Properties.tfaHome, "access.txt");
		try {
			// Each line is trimmed and compared whole with the user name; a missing or unreadable
			// list denies everyone but root.
			if (list.exists() && Files.readAllLines(list.toPath()).stream().anyMatch(l -> l.trim().equals(osUser))) {
				return true;
			}
		} catch (IOException e) {
			Output.print("Could not read " + list + ": " + e.getMessage());
		}
		return false;
	}
}
