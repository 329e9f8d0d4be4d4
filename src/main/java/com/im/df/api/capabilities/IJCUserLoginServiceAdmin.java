package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.support.DFServiceConfiguration;
import com.im.ijcs.api.util.DFUser;

import org.springframework.security.access.annotation.Secured;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provides administrative user login functions.
 */
public
interface IJCUserLoginServiceAdmin extends IJCUserLoginService
{
    /**
     * Lock used to serialize administrative changes to login and security settings.
     */
    public
	DFLockable getLockable ();

    /* Logs out the given user. */
	@Secured("ROLE_ADMIN")
	@Transactional(readOnly=false)
	public
	void logoutUser(
		String username
		)
	;

	/**
	 * Security configuration read, delete and update all require ROLE_ADMIN.
	 */
	@Secured("ROLE_ADMIN")
    @Transactional(readOnly=true)
	public
	DFServiceConfiguration getSecurityConfig()
	;

	@Secured("ROLE_ADMIN")
    @Transactional()
	public
	void deleteSecurityConfig(DFEnvironmentRW env)
    ;

	@Secured("ROLE_ADMIN")
    @Transactional
	public
	void updateSecurityConfig(
		DFServiceConfiguration config,
		DFEnvironmentRW env
		)
	;

	/**
	 * Templates carry no role restriction, so non-admin callers can read the available
	 * configuration kinds.
	 */
	public
	DFServiceConfiguration[] getSecurityConfigTemplates ()
	;

    /**
     * Authenticates a user based on the given authentication token.
     *
     * @param authentication the authentication token created during the initial security check
     * @return the corresponding user to authenticate
     * @throws BadCredentialsException if user could not be authenticated
     */
	@Secured("ROLE_ADMIN")
    DFUser authenticateUser(Authentication authentication)
            throws  BadCredentialsException;

	/**
	 * Requires ROLE_ADMIN; only adds the user when no entry with that name exists yet.
	 */
	@Secured("ROLE_ADMIN")
	void addUserIfAbsent(String username);

	/**
	 * No role restriction; reports whether logins are checked against the database.
	 */
	boolean isUsingDbAuthentication();
}
