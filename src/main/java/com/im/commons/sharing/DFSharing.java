package com.im.commons.sharing;

/**
 * How a shared object is shared with other users.
 */
public interface DFSharing {
}
