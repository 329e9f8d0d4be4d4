/*
 * Base type of a query term tree. validate creates a TermErrors collector and lets the subclass's
 * validateImpl fill it. When no data tree is given, it also gathers every field through
 * collectAllFields and reports one error unless all of them belong to a single entity. The
 * package-private constructor and hooks limit subclassing to this package.
 */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * Atomic unit of query.
 */
public abstract class DFTerm {

    DFTerm() {
    }

    /**
     * Validate whether is possible to create search query from the term.
     */
    public final TermErrors validate(DFDataTree dataTree) {
        TermErrors errors = new TermErrors();
        validateImpl(dataTree, errors);
        if (dataTree == null) {
            List<DFField> allFields = new ArrayList<DFField>();
            collectAllFields(allFields);
            if (!allFromTheSameEntity(allFields)) {
                errors.addError(this, NbBundle.getMessage(DFTerm.class, "MSG_AllFieldFromTheSameEntity"));
            }
        }
        return errors;
    }

    void collectAllFields(List<DFField> fields) {
    }

    private static boolean allFromTheSameEntity(List<DFField> fields) {
        // Zero or one field cannot conflict, so an empty or single-field term passes; with fields
        // of entities A, A and B the loop stops at B and returns false.
        if (fields.size() <= 1) {
            return true;
        }
        DFEntity entity = fields.get(0).getEntity();
        for (DFField f : fields) {
            if (!f.getEntity().equals(entity)) {
                return false;
            }
        }
        return true;
    }

    /*package*/ void validateImpl(DFDataTree dataTree, TermErrors errors) {
    }

    public abstract void accept(DFTermVisitor visitor);
}
