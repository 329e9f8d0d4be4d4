package com.im.df.api.dml;

import java.util.Collection;

/**
 * Provides operators.
 */
public interface OperatorProvider {

    /**
     * @return the provided operators
     */
    Collection<DFOperator> getOperators();

}
