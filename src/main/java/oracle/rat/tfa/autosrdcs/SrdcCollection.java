/*
 * Builds an SRDC collection description from a name and from ordered, duplicate-free parameter and
 * component names, and renders it as an XML document; SrdcMergeManager reads the two sets directly
 * to combine collections.
 */
package oracle.rat.tfa.autosrdcs;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An SRDC collection as its XML file gives it: its name, the parameters its command needs and the
 * components whose logs it collects.
 */
public class SrdcCollection {

	String name;
	/**
	 * These sets are package-private and keep insertion order so that SrdcMergeManager can union
	 * them, and adding a name already present changes nothing.
	 */
	Set<String> parameters = new LinkedHashSet<String>();
	Set<String> components = new LinkedHashSet<String>();

	public SrdcCollection(String name) {
		this.name = name;
	}

	/**
	 * Adds a parameter the command needs.
	 */
	public void addParameter(String parameter) {
		parameters.add(parameter);
	}

	/**
	 * Adds a component whose logs are collected.
	 */
	public void addComponent(String component) {
		components.add(component);
	}

	/**
	 * The collection as an SRDC XML document.
	 */
	@Override
	public String toString() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<srdc name=\"").append(name).append("\">\n");
		// Each parameter and then each component becomes one empty element, in the order it was
		// first added.
		for (String parameter : parameters) {
			xml.append("  <parameter name=\"").append(parameter).append("\"/>\n");
		}
		for (String component : components) {
			xml.append("  <component name=\"").append(component).append("\"/>\n");
		}
		return xml.append("</srdc>\n").toString();
	}
}
