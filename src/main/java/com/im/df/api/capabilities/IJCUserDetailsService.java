/*
 * Extends Spring Security's user lookup with management of stored user accounts: checking for and
 * creating the backing tables, then adding, deleting and updating users with their passwords,
 * enabled flag and authorities. Every mutating method takes a DFEnvironmentRW and runs in a
 * read-write transaction, while the lookups run read-only. All methods except getLockable and
 * getAuthorities require ROLE_ADMIN through @Secured, which Spring enforces only when calls pass
 * through its security proxy.
 */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;

import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.transaction.annotation.Transactional;

/**
 * Extensions of Spring Security authentication service
 * 
 *  - adds management of authentication entries
 */
public
interface IJCUserDetailsService 
extends UserDetailsService, SchemaServiceCapability
{
    public
	DFLockable getLockable ();

	Map<GrantedAuthority, String> getAuthorities();

	/**
	 * Pairs with createTables: reports, inside a read-only transaction, whether the storage that
	 * the other user methods work on is present.
	 */
	@Secured("ROLE_ADMIN")
    @Transactional(readOnly=true)
    public
	boolean tablesExist ();
	
	@Secured("ROLE_ADMIN")
    @Transactional
    public
	void createTables (DFEnvironmentRW env);
	
	@Secured("ROLE_ADMIN")
    @Transactional
    public
	UserDetails addUser (
		String username,
		String password, 
		boolean enabled, 
		GrantedAuthority[] authorities,
		DFEnvironmentRW env)
	;

	/**
	 * Variant of addUser that also takes a password lifetime in days and an initial expired flag,
	 * which the shorter overload does not take.
	 */
	@Secured("ROLE_ADMIN")
    @Transactional
	public
	UserDetails addUser (
		String username,
		String password, 
        boolean enabled,
        int passwordDays,
        boolean expired,
		GrantedAuthority[] authorities,
        DFEnvironmentRW env)
	;
	
	@Secured("ROLE_ADMIN")
    @Transactional
	public
	void deleteUser (
		String username,
		DFEnvironmentRW env
		)
	;

	@Secured("ROLE_ADMIN")
    @Transactional
	public
	UserDetails updatePassword (
		String username,
		String password, 
		DFEnvironmentRW env
		)
	;
	
	/**
	 * Like the shorter updatePassword, but it also sets the password lifetime in days and the
	 * expired flag.
	 */
	@Secured("ROLE_ADMIN")
    @Transactional
	public
	UserDetails updatePassword (
		String username,
		String password, 
		int passwordDays,
		boolean expired,
		DFEnvironmentRW env
		)
	;
	
	/**
	 * Admin-only read of the password lifetime stored for a user, the same passwordDays value that
	 * addUser and updatePassword accept.
	 */
	@Secured("ROLE_ADMIN")
    @Transactional(readOnly=true)
	int getPasswordDays (String username);

	@Secured("ROLE_ADMIN")
    @Transactional
	public
	UserDetails updateEnabled (
		String username, 
		boolean enabled,
		DFEnvironmentRW env
		);
	
	@Secured("ROLE_ADMIN")
    @Transactional
	public
	UserDetails updateAuthorities (
		String username, 
		GrantedAuthority[] authorities,
		DFEnvironmentRW env
		)
	;
	
	@Secured("ROLE_ADMIN")
    @Transactional(readOnly=true)
	public
	List<UserDetails> getAllUsers();

	/**
	 * Redeclares the UserDetailsService lookup so that it requires ROLE_ADMIN and runs in a
	 * read-only transaction. Under that contract an unknown name raises UsernameNotFoundException.
	 */
	@Secured("ROLE_ADMIN")
    @Transactional(readOnly=true)
    public
	UserDetails loadUserByUsername (String username)
		throws UsernameNotFoundException, DataAccessException
	;
}
