package com.im.commons.progress;

/**
 * A lock obtained from a {@link DFLockable}; held until released.
 */
public interface DFLock {

    /**
     * Ends the hold that DFLockable.obtainLock began.
     */
    void release();
}
