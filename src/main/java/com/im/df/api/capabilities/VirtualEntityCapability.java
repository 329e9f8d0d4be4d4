/*
 * Resolves a virtual entity into term expressions: one for all of its data, one for each incoming
 * or outgoing relationship starting from a base term, and a count over a base term. Every method
 * receives only a read-only environment.
 */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFTermExpression;

public 
interface VirtualEntityCapability
extends DFCapability
{
	DFTermExpression
	resolveAllData (DFEnvironmentRO env);
	
	DFTermExpression
	resolveIncomingRelationship (
		DFTermExpression baseTerm, 
		DFEntity refererEntity, 
		DFEnvironmentRO env
		);

	DFTermExpression
	resolveOutgoingRelationship (
		DFTermExpression baseTerm, 
		DFEntity refereeEntity, 
		DFEnvironmentRO env
		);
	
	DFTermExpression
	resolveCountStar (DFTermExpression baseTerm, DFEnvironmentRO env);
}
