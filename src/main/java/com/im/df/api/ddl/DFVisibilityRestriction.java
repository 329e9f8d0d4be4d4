package com.im.df.api.ddl;

import java.util.Set;

/**
 * A visibility restriction holds the roles permitted to see items put under this restriction.
 */
public interface DFVisibilityRestriction extends DFItem {

	/**
	 * gets role IDs permitted to see the stuff under this restriction
	 * 
	 * @return role IDs permitted to see the stuff under this restriction
	 */
	Set<String> getRoles();

}
