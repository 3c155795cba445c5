/*
 * Supplies fallback values for configuration keys missing from the configuration file, held in one
 * static map filled once when the class is initialised. Every key and value is a String, so
 * readers parse numbers, booleans and lists themselves. A lookup must match a key exactly,
 * including case.
 */
package oracle.rat.tfa;

import java.util.HashMap;
import java.util.Map;

//class to hold default values for Configuration properties when 
//they are not present in the configuration file

public final class DefaultValues {

    /**
     * The reference is final but the HashMap itself is public and mutable, so any code can change
     * or add defaults after class initialisation.
     */
    public final static Map<String, String>
            configPropertiesDefaults =
            new HashMap<String, String>();

    static {
        // Key case differs between entries, as with maxlogsize and maxLogCount here; since HashMap
        // lookups are case-sensitive, a caller asking for maxLogSize would get null.
        configPropertiesDefaults.put("maxlogsize", "50");
        configPropertiesDefaults.put("maxLogCount", "10");

        // fileCountInventorySwitch is put again further down with the same value; the second put
        // replaces the first, so the map holds one entry for it.
        configPropertiesDefaults.put("fileCountInventorySwitch", "5000");
        configPropertiesDefaults.put("inventoryThreadPoolSizeOffline", "10");
        configPropertiesDefaults.put("inventoryThreadPoolSize", "1");
        // Boolean defaults are the strings "true" or "false", which Boolean.parseBoolean turns
        // into the matching boolean.
        configPropertiesDefaults.put("rtscan", "true");
        configPropertiesDefaults.put("diskUsageMon", "true");
        configPropertiesDefaults.put("odscan", "true");
        configPropertiesDefaults.put("trimfiles", "true");
        configPropertiesDefaults.put("trimsize", "500000");
        configPropertiesDefaults.put("firediagcollect", "true");
        configPropertiesDefaults.put("firediagcollectOD", "false");
        configPropertiesDefaults.put("firediagcollectRT", "true");
        configPropertiesDefaults.put("minTimeForAutoDiagCollection", "300");
        configPropertiesDefaults.put("collectAllDirsByFile", "true");
        // All the trace level defaults are "1": one per area plus the general traceLevel.
        configPropertiesDefaults.put("inventorytraceLevel", "1");
        configPropertiesDefaults.put("collectiontraceLevel", "1");
        configPropertiesDefaults.put("scantraceLevel", "1");
        configPropertiesDefaults.put("othertraceLevel", "1");
        configPropertiesDefaults.put("traceLevel", "1");
        configPropertiesDefaults.put("fileCountInventorySwitch", "5000");
        configPropertiesDefaults.put("internalSearchString", "true");
        configPropertiesDefaults.put("maxCoreFileSize", "50");
        configPropertiesDefaults.put("maxCoreCollectionSize", "500");
        configPropertiesDefaults.put("maxFileCollectionSize", "5120");
        configPropertiesDefaults.put("autoPurge", "true");
        configPropertiesDefaults.put("minFileAgeToPurge", "12");
        configPropertiesDefaults.put("maxFileAgeToPurge", "1440");
        configPropertiesDefaults.put("purgeFrequency", "4");
        configPropertiesDefaults.put("minPossibleSpaceForPurge", "1024");
        configPropertiesDefaults.put("minSpaceForRTScan", "500");
        configPropertiesDefaults.put("diskUsageMonInterval", "60");
        configPropertiesDefaults.put("ThreadDumpInterval", "60");
        configPropertiesDefaults.put("ThreadDumpFrequency", "3");
        configPropertiesDefaults.put("language", "en");
        configPropertiesDefaults.put("encoding", "UTF-8");
        configPropertiesDefaults.put("country", "US");
        configPropertiesDefaults.put("granulartracing", "false");
        // Integer.decode accepts this 0x-prefixed form, while Integer.parseInt rejects the prefix.
        configPropertiesDefaults.put("debugmask", "0x000000");
        configPropertiesDefaults.put("debugips", "false");
        configPropertiesDefaults.put("tfaIpsPoolSize", "5");
        configPropertiesDefaults.put("ignoreEventsInADE", "true");
        // These keys begin with digits and their values are plain path or name strings; a map key
        // need not be a valid identifier.
        configPropertiesDefaults.put("2025_BI_INSTANCE_HOME", "/u01/APPLTOP/instance/BIInstance");
        configPropertiesDefaults.put("2025_INSTANCE_HOME", "/u01/APPLTOP/instance");
        configPropertiesDefaults.put("2025_BI_DOMAIN_NAME", "BIDomain");
        configPropertiesDefaults.put("FUSION_APPS_HOME", "/u01/APPLTOP/fusionapps");
        configPropertiesDefaults.put("1479_INSTANCE_HOME", "/u01/APPLTOP/instance");
        configPropertiesDefaults.put("1479_BI_DOMAIN_NAME", "BIDomain");
        // A single comma-separated string with no spaces; a caller has to split it on commas to
        // get the individual protocol names.
        configPropertiesDefaults.put("restrictedProtocols","SSLv3,SSLv2Hello,TLSv1,TLSv1.1");
        configPropertiesDefaults.put("skipScanThreshold", "100");
        configPropertiesDefaults.put("collectTrm", "false");
        configPropertiesDefaults.put("collectionPeriod", "12");
        configPropertiesDefaults.put("diagStartWait", "60");
        configPropertiesDefaults.put("redact", "none");
        configPropertiesDefaults.put("chanotification","false");
        configPropertiesDefaults.put("chaautocollect","false");
        configPropertiesDefaults.put("tfaDbUtlPurgeThreadDelay", "60");
        configPropertiesDefaults.put("tfaDbUtlPurgeAge", "604800");
        configPropertiesDefaults.put("tfaDbUtlPurgeMode", "profile");
        // From here on, most keys come as a value key plus the same key with a .samples suffix.
        // disk.samples does not follow that pattern, so its exact spelling matters to callers.
        configPropertiesDefaults.put("disk.threshold", "90");
        configPropertiesDefaults.put("disk.samples", "2");
        configPropertiesDefaults.put("mem.util", "80");
        configPropertiesDefaults.put("mem.util.samples", "4");
        configPropertiesDefaults.put("mem.free", "20480");
        configPropertiesDefaults.put("mem.free.samples", "2");
        configPropertiesDefaults.put("mem.swaptotal", "24");
        configPropertiesDefaults.put("mem.swaptotal.samples", "2");
        configPropertiesDefaults.put("mem.swapfree", "5120");
        configPropertiesDefaults.put("mem.swapfree.samples", "2");
        configPropertiesDefaults.put("mem.swaputl", "10");
        configPropertiesDefaults.put("mem.swaputl.samples", "2");
        configPropertiesDefaults.put("cpu.usr", "98");
        configPropertiesDefaults.put("cpu.usr.samples", "2");
        configPropertiesDefaults.put("cpu.sys", "50");
        configPropertiesDefaults.put("cpu.sys.samples", "30");
        configPropertiesDefaults.put("cpu.io", "20");
        configPropertiesDefaults.put("cpu.io.samples", "30");
        configPropertiesDefaults.put("cpu.idle", "20");
        configPropertiesDefaults.put("cpu.idle.samples", "2");
        configPropertiesDefaults.put("cpu.util", "80");
        configPropertiesDefaults.put("cpu.util.samples", "2");
        // No cdb.backupstatus.samples key exists; the samples key next to it is spelled
        // cdb.backup.samples, and the arc keys follow the same spelling.
        configPropertiesDefaults.put("cdb.backupstatus", "1");
        configPropertiesDefaults.put("cdb.backup.samples", "1");
        configPropertiesDefaults.put("cdb.backupmissing", "1");
        configPropertiesDefaults.put("cdb.backupmissing.samples", "120");
        configPropertiesDefaults.put("arc.backupstatus", "1");
        configPropertiesDefaults.put("arc.backup.samples", "1");
        configPropertiesDefaults.put("arc.backupmissing", "1");
        configPropertiesDefaults.put("arc.backupmissing.samples", "20");
    }
}
