package com.im.df.api.ddl.tmp;

import com.im.ijcs.api.ddl.dto.InvocationDescription;

/**
 * Listener receiving InvocationDescriptions from an {@link InvocationDescriptions} utility.
 */
public interface InvocationDescriptionListener {
  /**
   * Receives one description per call.
   */
  void invocationDescription(InvocationDescription desc);
}
