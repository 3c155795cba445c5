/*
 * Carries what a diagnostic collection covers: the set of component names it gathers and the end
 * time of its window, both fixed at construction.
 */
package oracle.rat.tfa.entity;

import java.util.Date;
import java.util.Set;

/**
 * A diagnostic collection: the components whose logs it takes (lower case) and the end of the time
 * window it covers.
 */
public class Collection {

    private Set<String> componentList;

    private Date endTime;

    public Collection(Set<String> m_componentList, Date m_endTime) {
        this.componentList = m_componentList;
        this.endTime = m_endTime;
    }

    public Set<String> getComponentList() {
        return componentList;
    }

    public Date getEndTime() {
        return endTime;
    }
}
