package com.im.commons.progress;

/**
 * Thrown when an object cannot be locked because it is already locked.
 */
public class AlreadyLockedException extends RuntimeException {

    /**
     * The lockable and the flag are not kept; the reason is the message.
     */
    public AlreadyLockedException(DFLockable lockable, String reason, Throwable cause, boolean flag) {
        // Only the reason and the cause reach the superclass, so getMessage returns the reason.
        super(reason, cause);
    }
}
