/*
 * Answers, for each item id, whether the action is enabled.
 */
package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/**
 * Allows enable/disable insert/update/delete/... action.
 */
public interface EnabledItemActionCapability extends DFCapability {

    boolean isEnabled(String itemId);

}
