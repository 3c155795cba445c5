/*
 * Persistent row for a named receiver, with a map of its text attributes.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.HashMap;
import java.util.Map;

/**
 * A receiver known to the daemon, keyed by its name, with its attributes.
 */
@Entity(version = 3)
public class TFAReceiver {

    @PrimaryKey
    private String receivername;

    /**
     * Starts as an empty map, so getAttr never meets a null map on a new object.
     */
    private Map<String, String> attrs = new HashMap<String, String>();

    public TFAReceiver() {
    }

    public Object getAttr(String name) {
        // Null when the attribute is absent.
        return attrs.get(name);
    }
}
