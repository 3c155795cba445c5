/*
 * Holds one immutable incident-type row; readCatalogFile builds one per catalog entry and files it
 * in Global.dbUtlIncidentTypeList under "component:error".
 */
package oracle.rat.tfa;

/**
 * One row of the catalog's incident types: the component and event name that an event is looked up
 * by, and the telemetry incident type and severity it is reported with.
 */
public class TFADbUtlIncidentTypeList {

	private final String incComponent;
	private final String incError;
	private final String incType;
	/**
	 * Boxed, as the catalog's severity number is passed in.
	 */
	private final Integer incSeverity;

	public TFADbUtlIncidentTypeList(String incComponent, String incError, String incType, Integer incSeverity) {
		this.incComponent = incComponent;
		this.incError = incError;
		this.incType = incType;
		this.incSeverity = incSeverity;
	}

	public String getIncComponent() {
		return incComponent;
	}

	public String getIncError() {
		return incError;
	}

	public String getIncType() {
		return incType;
	}

	public Integer getIncSeverity() {
		return incSeverity;
	}
}
