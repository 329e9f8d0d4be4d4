package com.im.ijcs.api.util;

import com.im.commons.sharing.Roles;

import java.util.Set;

/**
 * A user and the roles granted to it.
 */
public class DFUser {

    private final Set<Roles> roles;

    public DFUser(Set<Roles> roles) {
        // The set is kept by reference, not copied, so later changes to it show through getRoles.
        this.roles = roles;
    }

    public Set<Roles> getRoles() {
        return roles;
    }
}
