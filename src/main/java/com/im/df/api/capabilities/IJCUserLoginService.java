/*
 * Reports on the current caller and on user logins. whoAmI, getMe and getMyRoles carry no security
 * or transaction annotations. Listing all logins, looking up one login and finding the DDL lock
 * owner each run read-only and are open to any of six roles.
 */
package com.im.df.api.capabilities;

import com.im.df.api.support.DFUserLoginInfo;
import com.im.ijcs.api.util.DFUser;

import java.util.List;

import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.transaction.annotation.Transactional;

public
interface IJCUserLoginService extends SchemaServiceCapability
{
	public 
	String whoAmI ();

	public
	DFUser getMe()
	;

	public
	GrantedAuthority[] getMyRoles()
	;

	@Secured({"ROLE_USER", "ROLE_EDIT_DATA", "ROLE_EDIT_SCHEMA", "ROLE_ADMIN", "ROLE_EXPORT_DATA", "ROLE_EDIT_SCRIPT"})
	@Transactional(readOnly=true)
	public
	List<DFUserLoginInfo> getAllLogins()
	;

	@Secured({"ROLE_USER", "ROLE_EDIT_DATA", "ROLE_EDIT_SCHEMA", "ROLE_ADMIN", "ROLE_EXPORT_DATA", "ROLE_EDIT_SCRIPT"})
	@Transactional(readOnly=true)
	public
	DFUserLoginInfo getLogin(
			String username
			)
			;


	/**
	 * Returns the user who had acquired the DDL lock.
	 * @return the name of the DDL lock owner.
	 */
	@Secured({"ROLE_USER", "ROLE_EDIT_DATA", "ROLE_EDIT_SCHEMA", "ROLE_ADMIN", "ROLE_EXPORT_DATA", "ROLE_EDIT_SCRIPT"})
	@Transactional(readOnly=true)
	public
	String findCurrentDDLLockOwner()
	;

}
