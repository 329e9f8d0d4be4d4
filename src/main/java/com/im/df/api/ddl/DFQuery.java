package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.dml.DFTermExpression;

/**
 * A query taking elements of a given data tree satisfying an expression. The expression can be changed later.
 */
public interface DFQuery extends DFUserItem {

	/**
	 * Property name used when the query's expression changes.
	 */
	String PROP_EXPRESSION = "expression";

	/**
	 * @return the query's expression
	 */
	DFTermExpression getExpression();

	/**
	 * Sets a query's expression.
	 * 
	 * @param expression
	 *            new expression
	 * @param env
	 */
	void setExpression(DFTermExpression expression, DFEnvironmentRW env);

	/**
	 * Gets a data tree from which this query operates.
	 */
	DFDataTree getDataTree();

	/**
	 * Narrows the handle type to DFQuery.
	 */
	@Override
	DFItem.Handle<DFQuery> getHandle();
}
