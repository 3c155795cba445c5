/*
 * Copies single files and packs a directory tree into a zip archive, both through java.nio. copy
 * reports failure by tracing it and returning false. zipDirectory lets IOException reach its
 * caller.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Copying and zipping of the files of a collection.
 */
public class FileHelper {

	/**
	 * Copies a file, replacing an existing destination and keeping the modification time (overwrite
	 * is always "1"). False when the file could not be copied.
	 */
	public static boolean copy(String srcFile, String destFile, String overwrite) {
		try {
			// A missing source or an unwritable destination directory lands in the catch below and
			// gives false instead of an exception.
			Files.copy(Paths.get(srcFile), Paths.get(destFile), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			return true;
		} catch (IOException e) {
			Output.printTrace("Could not copy " + srcFile + " to " + destFile + ": " + e, 1);
			return false;
		}
	}

	/**
	 * Zips the files of a directory tree into one archive, each under the directory's own name
	 * (dir/sub/file).
	 */
	public static void zipDirectory(String srcDir, String zipFile) throws IOException {
		Path root = Paths.get(srcDir).toAbsolutePath();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(root)) {
			// All paths are gathered and sorted before any entry is written. The entries then
			// follow sorted path order, and the walk is closed before writing starts.
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (Path file : files) {
				// Entry names always use '/'. A root of C:\coll holding sub\a.txt gives
				// "coll/sub/a.txt".
				String name = root.getFileName() + "/" + root.relativize(file).toString().replace(File.separatorChar, '/');
				zip.putNextEntry(new ZipEntry(name));
				// Streams the file's bytes into the open entry, which closeEntry ends before the
				// next entry starts.
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
	}
}
