package oracle.rat.tfa.db;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.StoreConfig;
import com.sleepycat.persist.evolve.Deleter;
import com.sleepycat.persist.evolve.Mutations;
import com.sleepycat.persist.evolve.Renamer;

import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.db.DataAccessor.TFAReceiverDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.util.Properties;

/**
 * DbGet class looks up the Database and performs different fetch operations
 */
public class DbGet {
    
    /**
     * Instance of database
     */
    private Environment environment;

    /**
     * Instance of single Entity "store". An Entity store efficiently and
     * compactly stores a single logical type of information
     */
    private EntityStore store;

    /**
     * Instance of Data accessor class "FileEntityDA"
     */
    private FileEntityDA fileDa;

    /**
     * Instance of Data accessor class "TFAHostDA"
     */
    private TFAHostDA hostDa;

    /**
     * Instance of Data accessor class "TFAReceiverDA"
     */
    private TFAReceiverDA receiverDa;

    /**
     * Constructor for DbGet
     */
    public DbGet() {
    }

    /**
     * <b>setup:</b><br>
     * <code><pre>
     * 1&#46 creates environment, object storage config with lock timeout
     * 2&#46 sets trancational for environment and object storage
     * 3&#46 sets the schema mutations
     * 4&#46 calls the database environments and entity store passing main contructor
     * </pre></code>
     *
     * @throws DatabaseException
     */
    public void setup() throws DatabaseException {
        // Opens the environment and the "EntityStore" store in Properties.dbHome with a 5-second
        // lock timeout and schema mutations. The environment must exist before the store is built
        // on it.
        EnvironmentConfig envConfig = new EnvironmentConfig();
        StoreConfig storeConfig = new StoreConfig();

        envConfig.setAllowCreate(true);
        // A lock wait longer than 5 seconds fails with an exception instead of blocking.
        envConfig.setLockTimeout(5, TimeUnit.SECONDS);
        envConfig.setTransactional(true);
        storeConfig.setAllowCreate(true);
        storeConfig.setTransactional(true);
        
        // Each mutation names a class and the stored class version it applies to. The store can
        // then open records written by that older version after the field or class is renamed or
        // removed. Without a matching mutation, opening the store over such data fails.
        Mutations mutations = new Mutations();
        
        // In version 0 of TFAHost, the field "password" is read as "pass".
        mutations.addRenamer(new Renamer("oracle.rat.tfa.entity.TFAHost", 0, "password", "pass"));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.Repository", 0, "currentSizeMegabytes"));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.Repository", 0, "currentSizeBytes"));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.Repository", 0, "isOpen"));
        // A deleter with no field name drops the whole class. Versions 0 and 1 are listed
        // separately because each stored version needs its own entry.
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFALog", 0));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.FileCountInventorySwitch", 0));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.InventoryThreadPoolSize", 0));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFALog", 1));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.FileCountInventorySwitch", 1));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.InventoryThreadPoolSize", 1));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.BlackoutInfo", 0));
        // A field deleter applies only to the exact version given. TFADirectory versions 2, 4 and
        // 5 each drop "component" on their own.
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFADirectory", 2, "component"));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFADirectory", 4, "component"));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFADirectory", 5, "component"));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFAReceiver", 2, "tfaHomeDir"));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFAReceiver", 1, "tfaHomeDir"));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFAMetaData", 1, "tfaHomeDir"));
        storeConfig.setMutations(mutations);

        environment = new Environment(Properties.dbHome, envConfig);
        store = new EntityStore(environment, "EntityStore", storeConfig);

    }

    /**
     * <b>setup(Properties m_propObj):</b><br>
     * <code><pre>
     * 1&#46 creates environment, object storage config
     * 2&#46 sets trancational for environment and object storage
     * 3&#46 calls the database environments and entity store passing main contructor
     * </pre></code>
     *
     * @param m_propObj
     * @throws DatabaseException
     */
    public void setup(Properties m_propObj) throws DatabaseException {
        // Unlike setup(), this sets no lock timeout and registers no mutations, so library
        // defaults apply. It opens the same home and store name, so both variants read the same
        // data.
        EnvironmentConfig envconfig = new EnvironmentConfig();
        StoreConfig storeConfig = new StoreConfig();

        envconfig.setAllowCreate(true);
        envconfig.setTransactional(true);
        storeConfig.setAllowCreate(true);
        storeConfig.setTransactional(true);

        environment = new Environment(Properties.dbHome, envconfig);
        store = new EntityStore(environment, "EntityStore", storeConfig);
    }

    /**
     * Method to call EntityStore
     * @return instance of EntityStore
     */
    public EntityStore getStore(){
        return store;
    }

    /**
     * Method to call Environment
     * @return instance of the environment
     */
    public Environment getEnvironment(){
        return environment;
    }

    /**
     * <b>lookupFile:</b><br>
     * <code><pre>
     * 1&#46 retrieves the file details matching filename
     * 2&#46 validate if file exists
     * </pre></code>
     *
     * @param filename filename of the file we are looking for"
     * @return the file entity received
     */
    public FileEntity lookupFile(String filename) {

        FileEntity fileEntity = null;

        // A new accessor is created on every lookup. The value from pIdx is checked for null
        // below.
        fileDa = new FileEntityDA();
        fileEntity = fileDa.pIdx.get(filename);

        // The getter is called only to probe for null. A missing record throws
        // NullPointerException here, and the method returns null.
        try {
            fileEntity.getFileName();
        }
        catch(NullPointerException e) {
            return null;
        }
        return fileEntity;
    }

    /**
     * <b>lookupHost</b><br>
     * <code><pre>
     * 1&#46 retrieves the record for host from database that matches the hostname
     * 2&#46 validates if there is pointer to database for host
     * </pre></code>
     *
     * @param name name of the host
     * @return TFAHost instance for matching host
     */
    public TFAHost lookupHost(String name) {

        TFAHost hostObj = null;

        hostDa = new TFAHostDA();
        // A missing host gives null through the same NullPointerException probe as lookupFile.
        hostObj = hostDa.pIdx.get(name);

        try {
            hostObj.getHostname();
        }
        catch(NullPointerException e) {
            return null;
        }
        return hostObj;
    }

    /**
     * lookup receiver name
     * @param m_receivername receiver name
     * @return TFAReceiver instance that matches the receiver name
     */
    public TFAReceiver lookupReceiver(String m_receivername) {

        TFAReceiver receiver = null;

        receiverDa = new TFAReceiverDA();
        // A missing receiver gives null through the NullPointerException probe on getAttr.
        receiver = receiverDa.pIdx.get(m_receivername);

        try {
            receiver.getAttr("receivername");
        }
        catch(NullPointerException e) {
            return null;
        }
        return receiver;
    }

}
