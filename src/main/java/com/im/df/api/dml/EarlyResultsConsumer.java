package com.im.df.api.dml;

/**
 * Consumer is allowed to receive results while the search is still running.
 */
public interface EarlyResultsConsumer {

    /**
     * Send a new result.
     * @param result the new result
     */
    void addNewResult(Comparable<?> result);

}
