package com.im.df.api.capabilities;

/**
 * Enables recognize URL fields.
 */
public interface DFFieldURLCapability extends DFFieldTextCapability {
}
