/*
 * Makes a new home in a temporary directory and points the program at it. It closes the previous
 * store, copies src/main/resources, writes config.properties from the given lines and an empty
 * rconfig.properties, and clears RGlobal's maps. Only then does it set Properties' home and reload
 * Global, so no setting from an earlier home survives.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;

/**
 * A new home in a temporary directory, made as start.sh makes one, with the given config lines.
 */
public class TestHome {

	public static File make(String... configLines) throws IOException {
		DbManager.close();
		File home = Files.createTempDirectory("tfahome").toFile();
		FileUtils.copyDirectory(new File("src/main/resources"), new File(home, "resources"));
		try (FileWriter out = new FileWriter(new File(home, "config.properties"))) {
			for (String line : configLines) {
				out.write(line + "\n");
			}
		}
		new File(home, "rconfig.properties").createNewFile();
		RGlobal.kvStr.clear();
		RGlobal.kvInt.clear();
		RGlobal.kvBool.clear();
		Properties.setHome(home.getPath());
		Global.load();
		return home;
	}
}
