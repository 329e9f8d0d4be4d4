package com.im.commons.sharing;

/**
 * Roles a user can have.
 */
public enum Roles {
    /**
     * The only constant, so a switch over Roles has just this case.
     */
    ADMIN
}
