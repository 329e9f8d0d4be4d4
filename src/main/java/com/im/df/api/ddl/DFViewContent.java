package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;

/**
 * Abstraction of a stored view content that can store its configuration.
 */
public interface DFViewContent {

	/**
	 * Property name used when the stored configuration changes.
	 */
	String PROP_CONFIGURATION = "configuration";

	/**
	 * Sets a view configuration.
	 * 
	 * @param viewConfiguration
	 * @param env
	 */
	void setConfiguration(String viewConfiguration, DFEnvironmentRW env);

	/**
	 * Gets a view configuration (an XML document)
	 * 
	 * @return xml document
	 */
	String getConfiguration();
}
