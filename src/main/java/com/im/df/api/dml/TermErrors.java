/*
 * Collects error messages per term, keeping terms in the order of their first error. The map holds
 * each term's messages and the list holds the order; only addError writes to them, which keeps the
 * two in step. hasErrors, getErrorsCount and toString all read these same two structures.
 */
package com.im.df.api.dml;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Errors for terms and their messages.
 */
public final class TermErrors {

    /**
     * Each term appears once, because addError adds it only when the map has no list for it yet.
     */
    private List<DFTerm>              terms = new ArrayList<DFTerm>();

    private Map<DFTerm, List<String>> errors = new HashMap<DFTerm, List<String>>();

    //~ Methods ----------------------------------------------------------------------------------------------------------------------------

    public boolean hasErrors () {
        return !errors.isEmpty();
    }

    public List<DFTerm> getWrongTerms () {
        return ImmutableList.copyOf(terms);
    }

    public List<String> getErrorsFor (DFTerm term) {
        if (errors.containsKey(term)) {
            // Returns the stored list itself, so later addError calls show up in it.
            return errors.get(term);
        }
        return Collections.emptyList();
    }

    public void addError (DFTerm term, String error) {
        List<String> errorsForTerm = errors.get(term);
        // The first error for a term creates its list and records the term's position. Duplicate
        // messages are kept.
        if (errorsForTerm == null) {
            errorsForTerm = new ArrayList<String>();
            errors.put(term, errorsForTerm);
            terms.add(term);
        }
        errorsForTerm.add(error);
    }

    public int getErrorsCount () {
        // Counts messages, not terms: term A with 2 messages and B with 1 gives 3.
        int total = 0;
        for (List<String> list : errors.values()) {
            total += list.size();
        }
        return total;
    }

    @Override public String toString () {
        StringBuilder strErrors = new StringBuilder();
        // With no errors the result is an empty string; otherwise it reads like "A:\n  msg1\n
        // msg2\n".
        if (hasErrors()) {
            for (DFTerm wrongTerm : getWrongTerms()) {
                strErrors.append(wrongTerm.toString() + ":\n");
                for (String msg : getErrorsFor(wrongTerm)) {
                    strErrors.append("  " + msg + "\n");
                }
            }
        }
        return strErrors.toString();
    }
}
