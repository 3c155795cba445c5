package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Map;

/**
 * Blackout entity container for Blackout::targets
 */
@Entity
public class BlackoutEntity {

    /**
     * key for the blackout entity
     */
    @PrimaryKey
    private String targetType;

    /**
     * map for the Blackout targets
     */
    private Map<String, BlackoutTarget> targets;

    /**
     * Constructor for BlackoutEntity class
     */
    public BlackoutEntity(){
    }

    /**
     * Constructor for blackout entity with target type and target attribute
     * @param m_targetType key for the Blackout entity entry
     * @param m_targets Map for BlackoutTarget
     */
    public BlackoutEntity(String m_targetType, Map<String, BlackoutTarget> m_targets){
        // targetType is the primary key. The map is kept as passed, not copied, so later changes
        // by the caller show in this entity.
        this.targetType = m_targetType;
        this.targets = m_targets;
    }
  
    /**
     * Method to set target type
     * @param m_targetType sets the targetType attribute
     */
    public void setTargetType(String m_targetType){
        // Changing the key means a later store writes under the new key. A record under the old
        // key stays as it was.
        this.targetType = m_targetType;
    }

    /**
     * Returns the target type attribute value
     * @return String targetType
     */
    public String getTargetType(){
        return this.targetType;
    }

    /**
     * Method to set target
     * @param m_targets sets the target attribute
     */
    public void setTargets(Map<String, BlackoutTarget> m_targets){
        this.targets = m_targets;
    }

    /**
     * Returns the target attribute
     * @return target attribute
     */
    public Map<String, BlackoutTarget> getTargets(){
        // Returns the internal map itself, so callers' edits change this entity.
        return this.targets;
    }
}
