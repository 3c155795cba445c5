/*
 * Persists daemon requests in the entity store under a random UUID, and lets callers find them by
 * name, status and host. A new action starts WAITING and records its creation time. Callers change
 * its status with setStatus and must call store again to save it, because put replaces the record
 * with that id. getAction scans and filters every stored action and then sorts the result, and
 * getRunningAutoCollections builds on it.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import oracle.rat.tfa.singletons.DbManager;

/**
 * A stored request for the daemon: its name, the host it runs on, who asked for it, its arguments
 * and its status (WAITING until the daemon's action loop runs it).
 */
@Entity
public class Action {

    public static final String WAITING = "WAITING";

    @PrimaryKey
    private String id;

    private String actionName;

    private String hostName;

    private String requester;

    private String args;

    /**
     * This is the initial status, and getAction matches status exactly and case-sensitively.
     */
    private String status = WAITING;

    /**
     * Set when the object is built; getAction orders its results by it.
     */
    private Date createTime = new Date();

    private List<Map<String, Object>> metadata;

    public Action() {
    }

    public Action(String m_actionName, String m_hostName, String m_requester, String m_args) {
        // Each action gets a fresh UUID, so two actions with the same arguments are stored as
        // separate records.
        this.id = UUID.randomUUID().toString();
        this.actionName = m_actionName;
        this.hostName = m_hostName;
        this.requester = m_requester;
        this.args = m_args;
    }

    private static PrimaryIndex<String, Action> index() {
        return DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, Action.class);
    }

    /**
     * Saves the action, replacing its earlier state.
     */
    public void store() {
        index().put(this);
    }

    /**
     * The stored actions of that name (any name for null) and status, oldest first; with localOnly
     * only those for the local host.
     */
    public static List<Action> getAction(String actionName, String status, boolean localOnly) {
        List<Action> actions = new ArrayList<Action>();
        // The local name is trimmed and compared ignoring case, so "Node1" matches a stored
        // "node1".
        String localHost = new Host().getHostname().trim();
        EntityCursor<Action> cursor = index().entities();
        try {
            for (Action action : cursor) {
                // status must not be null, since equals is called on it, while a null actionName
                // matches every action.
                if ((actionName == null || actionName.equals(action.actionName)) && status.equals(action.status)
                        && (!localOnly || localHost.equalsIgnoreCase(action.hostName))) {
                    actions.add(action);
                }
            }
        } finally {
            // Closing the cursor in finally releases it even when iteration throws.
            cursor.close();
        }
        // The cursor yields key order, which for random UUID keys is not creation order; that is
        // why the list is sorted by createTime.
        actions.sort((a, b) -> a.createTime.compareTo(b.createTime));
        return actions;
    }

    public String getActionName() {
        return actionName;
    }

    public String getArgs() {
        return args;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String m_status) {
        this.status = m_status;
    }

    public String getId() {
        return id;
    }

    /**
     * The details of each event the action was stored for (for a collection: its time, file, line,
     * database, component, ...).
     */
    public List<Map<String, Object>> getMetadata() {
        return metadata;
    }

    public void setMetadata(List<Map<String, Object>> m_metadata) {
        this.metadata = m_metadata;
    }

    /**
     * The stored action of that id, or null.
     */
    public static Action getAction(String id) {
        return index().get(id);
    }

    /**
     * The ids of the automatic collections that are running: the RUNNING "startdiagcollection"
     * actions whose metadata has collectionType "auto".
     */
    public static List<String> getRunningAutoCollections() {
        List<String> ids = new ArrayList<String>();
        for (Action action : getAction("startdiagcollection", "RUNNING", false)) {
            // Only the first metadata entry is checked, and actions with null or empty metadata
            // are never counted as automatic.
            if (action.metadata != null && !action.metadata.isEmpty()
                    && "auto".equals(action.metadata.get(0).get("collectionType"))) {
                ids.add(action.id);
            }
        }
        return ids;
    }
}
