package com.im.commons.progress;

/**
 * The environment of a read-only operation: where it reports its progress.
 */
public interface DFEnvironmentRO {

    /**
     * An environment whose feedback discards everything.
     */
    DFEnvironmentRO DEV_NULL = () -> DFFeedback.DEV_NULL;

    /**
     * Never null in DEV_NULL, which returns the feedback that does nothing.
     */
    DFFeedback getFeedback();
}
