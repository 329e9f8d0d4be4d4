package com.im.commons.progress;

/**
 * Something that can be locked for the duration of a task.
 */
public interface DFLockable {

    /**
     * Locks this object for the named task.
     */
    DFLock obtainLock(String taskName);

    /**
     * True while a lock on this object is held.
     */
    boolean isLocked();

    /**
     * True when this object can never be unlocked.
     */
    boolean isLockedForever();
}
