package com.im.df.api.ddl.tmp;

import com.im.df.api.ddl.DFCapability;

/**
 * Defines a utility that provides a stream of InvocationDescriptions that can
 * be consumed by listeners.
 * 
 */
public interface InvocationDescriptions extends DFCapability {
  /**
   * Adds a listener to this utility.
   * 
   * @param listener the listener that should be added to this utility
   */
  void addInvocationDescriptionListener(InvocationDescriptionListener listener);

  /**
   * Removes a listener from this utility.
   * 
   * @param listener the listener that should be removed from this utility
   */
  void removeInvocationDescriptionListener(InvocationDescriptionListener listener);
}
