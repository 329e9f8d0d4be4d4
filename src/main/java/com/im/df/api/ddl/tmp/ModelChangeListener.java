package com.im.df.api.ddl.tmp;

import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.List;

/**
 * Defines a listener that can be added to a {@link ModelChanges} capability.
 */
public interface ModelChangeListener {
  /**
   * Called when data model change descriptions are available.
   * 
   * @param changes a list of the changes made to the data model
   */
  void operationChange(List<ModelChangeDescription> changes);
}
