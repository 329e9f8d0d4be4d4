package com.im.df.api.ddl;

/**
 * An item that can have some DFScript instances
 */
public interface DFScriptParent extends DFItem {

	String PROP_SCRIPTS = "scripts";

	/**
	 * Gets a scripts container
	 * 
	 * @return scripts container
	 */
	DFContainer<DFScript> getScripts();

	/**
	 * Schema owning this script parent.
	 */
	DFSchema getSchema();
}
