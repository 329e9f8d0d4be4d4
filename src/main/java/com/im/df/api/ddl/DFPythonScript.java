package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;

/**
 * This custom item is able to store a Python language script and take into account the current result set (data tree).
 */
public interface DFPythonScript extends DFUserItem {

	/**
	 * Returns the stored Python source, which may be empty.
	 */
	String getScript();

	/**
	 * Sets a script (Python language).
	 * 
	 * @param script
	 *            (may be empty!)
	 * @param env
	 */
	void setScript(String script, DFEnvironmentRW env);

	/**
	 * Gets a data tree from which this script operates.
	 */
	DFDataTree getDataTree();

	/**
	 * @return id of an appropriate view
	 */
	String getViewId();

}
