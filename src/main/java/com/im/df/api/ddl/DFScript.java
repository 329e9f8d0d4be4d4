package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.ijcs.api.ddl.dto.ScriptXml;

/**
 * An item owning a manageable, XML-serializable script
 */
public interface DFScript extends DFUserItem {

	/**
	 * Attribute and property names for the stored script XML.
	 */
	String FILE_ATTR_SCRIPT = "script";
	String PROP_SCRIPT_XML = "scriptXml";

	/**
	 * Sets a script xml overwriting an old script
	 * 
	 * @param scriptXml
	 *            new script xml
	 * @param env
	 */
	void setScriptXml(ScriptXml scriptXml, DFEnvironmentRW env);

	/**
	 * Gets the script xml
	 * 
	 * @return the script xml
	 */
	ScriptXml getScriptXml();

	/**
	 * The owner may be a DFSchema or another DFScriptParent.
	 */
	DFScriptParent getParent();
}
