/*
 * Holds one automatic SRDC collection as AutoSRDCMappings reads it: the collection name, its file
 * and the ordered parameter names. None of these change after construction.
 */
package oracle.rat.tfa.type;

import java.util.List;

/**
 * An SRDC collection fired automatically for an event: its name, its XML file in the resources
 * directory and the parameters ("database", "event_time") its command takes from the event.
 */
public class AutoSRDCType {

	private String name;
	private String fileName;
	private List<String> parameters;

	public AutoSRDCType(String name, String fileName, List<String> parameters) {
		this.name = name;
		this.fileName = fileName;
		// Stores the caller's list itself and not a copy, so later changes to that list show here.
		this.parameters = parameters;
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return fileName;
	}

	public List<String> getParameters() {
		return parameters;
	}
}
