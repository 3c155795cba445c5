/*
 * Collects a component name and its named sub-component values; adding a sub-component name again
 * replaces its earlier value.
 */
package oracle.rat.tfa.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * A component with its sub-components, each a name and a value.
 */
public class ComponentEntity {

    private String component;

    private Map<String, String> subComponents = new HashMap<String, String>();

    public ComponentEntity() {
    }

    public void setComponent(String m_component) {
        this.component = m_component;
    }

    public void addSubComponent(String name, String value) {
        subComponents.put(name, value);
    }
}
