package com.im.df.api.support;

import com.im.ijcs.api.ddl.dto.FieldInfo;

/** Objects implementing this interface can have a script assigned and executed to
 * calculate their value.
 */
public interface Scriptable extends Calculable {

	/** @return script used to calculate grid column values; may be null.
     */
	FieldInfo.Script getScript();

}
