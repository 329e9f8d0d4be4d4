package com.im.commons.progress;

/**
 * The environment of an operation that changes data: its feedback and the lock it runs under.
 */
public interface DFEnvironmentRW extends DFEnvironmentRO {

    /**
     * The lock held while the operation changes data.
     */
    DFLock getLock();
}
