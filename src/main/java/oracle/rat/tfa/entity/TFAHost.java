package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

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
}
