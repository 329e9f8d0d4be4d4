/*
 * Static helpers over login records: filterLogins selects records by connection state and
 * username, and getUsernames maps records to their names.
 */
package com.im.df.api.support;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

/**
 * Utility class with login methods.
 */
public final class DFUserLoginInfos {
        
    private DFUserLoginInfos() {
    }
    
    /**
     * The filtered records are copied into a new list at once, so later changes to allLogins do
     * not show in the result. Passing false for both flags yields an empty list.
     */
    public static Iterable<DFUserLoginInfo> filterLogins(
            Iterable<DFUserLoginInfo> allLogins,
            final boolean includeConnected,
            final boolean includeDisconnected,
            final String excludeThisUsername) {
        
        // Each include flag adds its group: includeConnected the connected logins and
        // includeDisconnected the disconnected ones. A null excludeThisUsername excludes no one.
        return Lists.newArrayList(
            Iterables.filter(allLogins, new Predicate<DFUserLoginInfo>() {
                @Override
                public boolean apply(DFUserLoginInfo info) {
                    if (!includeConnected && info.isConnected()) {
                        return false;
                    }
                    if (!includeDisconnected && !info.isConnected()) {
                        return false;
                    }
                    return !info.getUsername().equals(excludeThisUsername);
                }
            })
        ); 
    }
    
    public static Iterable<String> getUsernames(Iterable<DFUserLoginInfo> logins) {
        // Unlike filterLogins, this returns a lazy view: names are read from the underlying logins
        // each time it is iterated.
        return Iterables.transform(logins, new Function<DFUserLoginInfo, String>() {
            @Override
            public String apply(DFUserLoginInfo f) {
                return f.getUsername();
            }
        });
    }
    
}
