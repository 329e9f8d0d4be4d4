package com.im.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A list of strings that equals another list of strings when they have the same elements in the
 * same order, ignoring case.
 */
public class CaseInsensitiveList extends ArrayList<String> {

    public CaseInsensitiveList(Collection<String> values) {
        super(values);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any List of the same size may compare equal, including a plain ArrayList.
        if (!(o instanceof List) || ((List<?>) o).size() != size()) {
            return false;
        }
        Iterator<?> it = ((List<?>) o).iterator();
        for (String s : this) {
            Object t = it.next();
            // Null matches only null, and a non-String element never matches.
            if (s == null ? t != null : !(t instanceof String && s.equalsIgnoreCase((String) t))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (String s : this) {
            // Case is folded to upper and then lower, as equalsIgnoreCase compares characters;
            // Locale.ROOT keeps the hash the same under every default locale.
            hash = 31 * hash + (s == null ? 0 : s.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode());
        }
        return hash;
    }
}
