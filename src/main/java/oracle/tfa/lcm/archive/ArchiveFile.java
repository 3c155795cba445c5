/*
 * Records a file's path and maps it to its archive location, which uses the host name from the
 * shared LCMPolicy.
 */
package oracle.tfa.lcm.archive;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import oracle.tfa.lcm.LCMPolicy;

public class ArchiveFile implements Serializable {

	public ArchiveFile(Path filePath, List<String> logInfo) {
		m_fileLoc = filePath.toString();
	}

	public ArchiveFile() {
		m_fileLoc = "";
	}

	public String fileLoc() {
		return m_fileLoc;
	}

	public String archiveFileLoc() {
		String archiveFileLoc;
		try {
			Path path = Paths.get(m_fileLoc);
			int sz = path.getNameCount();
			/* Host name followed by the last six path elements. */
			Path subPath = path.subpath(sz - 6, sz);
			archiveFileLoc = Paths.get(LCMPolicy.instance().hostname(), subPath.toString()).toString();
		} catch (Exception e) {
			e.printStackTrace();
			archiveFileLoc = m_fileLoc;
		}

		return archiveFileLoc;
	}

	private String m_fileLoc;
}
