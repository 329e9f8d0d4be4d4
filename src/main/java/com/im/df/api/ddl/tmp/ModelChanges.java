package com.im.df.api.ddl.tmp;

import com.im.df.api.ddl.DFCapability;

/**
 * Defines a capability that will stream data model change descriptions to
 * listeners.
 * 
 */
public interface ModelChanges extends DFCapability {
  /**
   * Adds a listener to this capability.
   * 
   * @param listener a listener that will receive data model change
   *          descriptions
   */
  void addOperationChangeListener(ModelChangeListener listener);

  /**
   * Removes a listener from this capability.
   * 
   * @param listener the listener to remove from this capability
   */
  void removeOperationChangeListener(ModelChangeListener listener);
}
