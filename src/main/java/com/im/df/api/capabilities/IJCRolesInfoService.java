package com.im.df.api.capabilities;

import java.util.Map;

import org.springframework.security.core.GrantedAuthority;

/**
 * Provides access to access roles
 *
 * @see IJCUserDetailsService 
 */
public
interface IJCRolesInfoService 
extends SchemaServiceCapability
{
    /**
     * Maps each granted authority to a string value kept alongside it.
     */
    Map<GrantedAuthority, String> getAuthorities();

}
