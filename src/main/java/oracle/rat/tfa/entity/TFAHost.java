/*
 * Persistent row for one cluster host, keyed by its name. storeHosts rebuilds the whole set each
 * time: it deletes every stored host, then stores the local short host name and each non-blank
 * line of the hosts file under Properties.tfaHome. getHostsInTFA reads the names back through a
 * cursor it always closes. Any host that is neither local nor listed in the file is gone after a
 * rebuild.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * A host of the cluster known to the daemon.
 */
@Entity(version = 1)
public class TFAHost {

    @PrimaryKey
    private String hostname;

    public TFAHost() {
    }

    public TFAHost(String m_hostname) {
        this.hostname = m_hostname;
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * Replaces the stored hosts with the local host and the hosts listed in the home's hosts file
     * (one name a line; the file may be missing).
     */
    public static void storeHosts() {
        PrimaryIndex<String, TFAHost> pIdx = new DataAccessor.TFAHostDA().pIdx;
        // The full list is read through getHostsInTFA before deleting, so the cursor is closed
        // before the index changes.
        for (String hostname : getHostsInTFA()) {
            pIdx.delete(hostname);
        }
        // The short name from Host, trimmed. It is stored even when the hosts file is missing or
        // unreadable.
        pIdx.put(new TFAHost(new Host().getHostname().trim()));
        File hostsFile = new File(Properties.tfaHome, "hosts");
        try {
            if (hostsFile.exists()) {
                for (String line : Files.readAllLines(hostsFile.toPath())) {
                    if (!line.trim().isEmpty()) {
                        // A name listed twice, or the same as the local host, collapses into one
                        // row because the name is the key.
                        pIdx.put(new TFAHost(line.trim()));
                    }
                }
            }
        } catch (IOException e) {
            // readAllLines reads the whole file before any put, so a read failure leaves only the
            // local host stored.
            Output.printTrace("Could not read " + hostsFile + ": " + e.getMessage(), 1);
        }
    }

    /**
     * The names of the stored hosts.
     */
    public static List<String> getHostsInTFA() {
        List<String> hosts = new ArrayList<String>();
        EntityCursor<TFAHost> cursor = new DataAccessor.TFAHostDA().pIdx.entities();
        try {
            for (TFAHost host : cursor) {
                hosts.add(host.getHostname());
            }
        } finally {
            cursor.close();
        }
        // An empty list when no host is stored.
        return hosts;
    }
}
