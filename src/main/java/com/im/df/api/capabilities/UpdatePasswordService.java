/*
 * Lets the signed-in caller change their own password, given the old and new passwords as char
 * arrays, and check whether it has expired. A caller holding any one of six roles may use both
 * methods.
 */
package com.im.df.api.capabilities;

import org.springframework.security.access.annotation.Secured;
import org.springframework.transaction.annotation.Transactional;

public
interface UpdatePasswordService 
extends SchemaServiceCapability
{
	@Secured({"ROLE_USER", "ROLE_EDIT_DATA", "ROLE_EDIT_SCHEMA", "ROLE_ADMIN", "ROLE_EXPORT_DATA", "ROLE_EDIT_SCRIPT"})
    @Transactional
	void updateMyPassword(char[] oldPassword, char[] newPassword);

	@Secured({"ROLE_USER", "ROLE_EDIT_DATA", "ROLE_EDIT_SCHEMA", "ROLE_ADMIN", "ROLE_EXPORT_DATA", "ROLE_EDIT_SCRIPT"})
	@Transactional(readOnly=true)
	boolean isMyPasswordExpired();
}
