/*
 * Holds lifecycle-management settings read once from the config properties file: enablement, the
 * archive store type, location and size, and two retention policies. One shared instance is
 * created by instance(String) and must exist before instance() is called. Setters change the
 * in-memory value and then write the same value back to the config file. Retention policies are
 * stored as "key,period:days;" strings, parsed into maps keyed by comma-joined component tokens,
 * and looked up from the most specific key down to a general rule.
 */
package oracle.tfa.lcm;

import java.nio.file.Paths;
import java.time.Period;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

public class LCMPolicy {

	/**
	 * Only the first call creates the instance, so baseDir is ignored on later calls.
	 */
	public synchronized static LCMPolicy instance(String baseDir) {
		if (g_instance == null)
			g_instance = new LCMPolicy(baseDir);

		return g_instance;
	}

	/**
	 * Throws until instance(String) has run, so this call depends on that order.
	 */
	public synchronized static LCMPolicy instance() throws LCMException {
		if (g_instance == null)
			throw new LCMException("No LCMPolicy instance exists");

		return g_instance;
	}

	/**
	 * This constructor does not set g_instance, so an object built here directly is never returned
	 * by instance().
	 */
	public LCMPolicy(String baseDir) {
		m_lcmHome = Paths.get(baseDir, "lcm").toString();

		m_curHostname = new Host().getHostname();

		// parseBoolean yields false for a missing value or anything other than "true" in any
		// letter case.
		m_lcmEnabled = Boolean.parseBoolean(Utilities.getpropertyValue("lcm.isEnabled",
				Properties.configPropertiesFile));

		m_archiveStoreType = Utilities.getpropertyValue("lcm.archiveStoreType", Properties.configPropertiesFile);

		String value = Utilities.getpropertyValue("lcm.archiveStoreSize", Properties.configPropertiesFile);
		// A value that is not a number makes parseInt throw NumberFormatException out of the
		// constructor.
		if (value != null)
			m_archiveStoreSize = Integer.parseInt(value.trim());

		m_nfsArchiveLocation = Utilities.getpropertyValue("lcm.nfsArchiveLocation", Properties.configPropertiesFile);

		m_obstoreArchiveLocation = Utilities.getpropertyValue("lcm.obstoreArchiveLocation",
				Properties.configPropertiesFile);

		String policy = Utilities.getpropertyValue("lcm.localRetentionPolicy", Properties.configPropertiesFile);
		if (policy != null) {
			retentionPolicyToMap(policy, m_localRetentionPolicy);
		}

		policy = Utilities.getpropertyValue("lcm.archiveRetentionPolicy", Properties.configPropertiesFile);
		if (policy != null) {
			retentionPolicyToMap(policy, m_archiveRetentionPolicy);
		}
	}

	/**
	 * Example: "a,b,period:30;null,period:7" gives {"a,b" → 30 days, null → 7 days}. Empty tokens
	 * and tokens without ",period:" are skipped, a bad day count is logged and skipped, and a
	 * repeated key keeps its last value.
	 */
	private void retentionPolicyToMap(String policy, Map<String, Period> map) {
		String[] toks = policy.split(";");
		for (String tok : toks) {
			if (tok.length() == 0)
				continue;

			int idx = tok.indexOf(",period:");
			if (idx < 0)
				continue;

			String retentionKey = tok.substring(0, idx);
			// A rule set without a component spec is kept under the key null, written as "null".
			if (retentionKey.equals("null"))
				retentionKey = null;
			// The search starts at the ",period:" match, so it finds the colon after "period" even
			// when the key itself contains colons.
			idx = tok.indexOf(':', idx);
			String numDaysStr = tok.substring(idx + 1);

			try {
				map.put(retentionKey, Period.ofDays(Integer.parseInt(numDaysStr)));
			} catch (Exception e) {
				Output.printTrace("Exception(" + e.getMessage() + ") occured while processing tok " + tok
						+ " of retention policy " + policy, 1);
			}
		}
	}

	public String lcmHome() {
		return m_lcmHome;
	}

	public boolean lcmEnabled() {
		return m_lcmEnabled;
	}

	public void setLcmEnabled(boolean isEnabled) {
		this.m_lcmEnabled = isEnabled;
		Utilities.updateConfigPropertiesFile("lcm.isEnabled", Boolean.toString(isEnabled));
	}

	public int maxLogSize(Map<String, String> logDetail) {
		/* All logs share the same maximum size. */
		return 2048;
	}

	public int interval() {
		return 60 * 60 * 6;
	}

	/**
	 * Looks up cumulative prefixes, longest first: [a, b, c] tries "a,b,c", then "a,b", then "a",
	 * so the most specific key wins; then the rule without a component spec (key null), which
	 * holds for every directory without a rule of its own.
	 */
	public Period localRetentionPeriod(List<String> toks) {
		// Each pushed entry extends the previous one, so the top of the stack is the longest
		// prefix; an empty list pushes nothing and falls through to the general rule.
		String combTok;
		Stack<String> combToks = new Stack<>();
		for (String tok : toks) {
			if (combToks.empty()) {
				combToks.push(tok);
			} else {
				combTok = combToks.peek();
				combTok = combTok + "," + tok;
				combToks.push(combTok);
			}
		}

		combTok = null;
		while (!combToks.empty()) {
			combTok = combToks.pop();
			Period period = m_localRetentionPolicy.get(combTok);
			if (period != null) {
				return period;
			}
		}

		/* Else the rule without a component spec, or a default of 7 days. */
		return m_localRetentionPolicy.getOrDefault(null, Period.ofDays(7));
	}

	/**
	 * Rewrites the whole map to the config file in HashMap order, so rule order in the file can
	 * change; a null key is written as "null", which the parser reads back as null.
	 */
	public void setLocalRetentionPolicy(String policy, int numDays) {
		m_localRetentionPolicy.put(policy, Period.ofDays(numDays));
		StringBuilder updatedRP = new StringBuilder();
		m_localRetentionPolicy.forEach((key, period) -> updatedRP.append(key).append(",period:").append(period.getDays())
				.append(";"));
		Utilities.updateConfigPropertiesFile("lcm.localRetentionPolicy",
				updatedRP.toString());
	}

	/**
	 * Uses the same write-back and "key,period:days;" format as the local policy.
	 */
	public void setArchiveRetentionPolicy(String policy, int numDays) {
		m_archiveRetentionPolicy.put(policy, Period.ofDays(numDays));
		StringBuilder updatedRP = new StringBuilder();
		m_archiveRetentionPolicy.forEach((key, period) -> updatedRP.append(key).append(",period:").append(period.getDays())
				.append(";"));
		Utilities.updateConfigPropertiesFile("lcm.archiveRetentionPolicy",
				updatedRP.toString());
	}

	public String archiveStoreType() {
		return m_archiveStoreType;
	}

	public String nfsArchiveLocation() {
		// Returns null for any store type other than "nfs", including when no type is set.
		if ("nfs".equals(m_archiveStoreType))
			return m_nfsArchiveLocation;
		return null;
	}

	public void setArchive(String archiveStoreType, String archiveStoreLocation, int archiveStoreSize)
			throws LCMException {

		// A null type defaults to "nfs"; an unknown type throws before any field or file changes.
		String localArchiveStoreType = archiveStoreType;
		if (localArchiveStoreType == null)
			localArchiveStoreType = "nfs";

		boolean isNFS = "nfs".equals(localArchiveStoreType);
		boolean isOBStore = "obstore".equals(localArchiveStoreType);
		if (!isNFS && !isOBStore) {
			throw new LCMException("Wrong storage type '" + archiveStoreType + "' is specified.");
		}

		m_archiveStoreType = localArchiveStoreType;
		Utilities.updateConfigPropertiesFile("lcm.archiveStoreType", m_archiveStoreType);

		// Only the chosen type's location is replaced; the other type's location is kept.
		if (isNFS) {
			m_nfsArchiveLocation = archiveStoreLocation;
			Utilities.updateConfigPropertiesFile("lcm.nfsArchiveLocation", m_nfsArchiveLocation);
		} else {
			m_obstoreArchiveLocation = archiveStoreLocation;
			Utilities.updateConfigPropertiesFile("lcm.obstoreArchiveLocation", m_obstoreArchiveLocation);
		}

		m_archiveStoreSize = archiveStoreSize;
		Utilities.updateConfigPropertiesFile("lcm.archiveStoreSize", "" + archiveStoreSize);
	}

	public String hostname() {
		return m_curHostname;
	}

	private static LCMPolicy g_instance = null;

	private String m_lcmHome = null;
	private String m_curHostname = null;
	private boolean m_lcmEnabled = false;
	private String m_archiveStoreType = null;
	private int m_archiveStoreSize = 0;
	private String m_nfsArchiveLocation = null;
	private String m_obstoreArchiveLocation = null;
	/**
	 * Keys are comma-joined component tokens; the null key holds the rule without a component
	 * spec.
	 */
	private Map<String, Period> m_localRetentionPolicy = new HashMap<>();
	private Map<String, Period> m_archiveRetentionPolicy = new HashMap<>();
}
