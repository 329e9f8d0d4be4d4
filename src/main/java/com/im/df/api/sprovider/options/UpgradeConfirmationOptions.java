package com.im.df.api.sprovider.options;

/**
 * The confirmation method returns nothing to the caller.
 */
public interface UpgradeConfirmationOptions {

    /**
     * Asks user for confirmation of the upgrade.
     */
    void confirmUpgrade ();
}
