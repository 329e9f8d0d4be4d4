package com.im.df.api.support;

import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFLockable;

/**
 * Exceptions thrown when infrastructure methods fail usually due to other user's operations.
 */
public final class ObjectOwnedByOtherUserException extends AlreadyLockedException {

    public ObjectOwnedByOtherUserException (DFLockable lockable, String reason, Throwable trace) {
        // Always passes true for the superclass's last flag, so callers cannot change it.
        super(lockable, reason, trace, true);
    }

}
