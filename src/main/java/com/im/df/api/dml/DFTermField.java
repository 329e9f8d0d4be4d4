/*
 * Leaf term that wraps one field; create refuses a null field or one that is no longer valid.
 * Validation reports a field that has since become invalid. When a data tree is given, it also
 * reports an invalid tree and a tree that does not contain the field's entity. Each problem adds
 * its own error, so one term can report up to three. collectAllFields contributes the field for
 * the same-entity check in DFTerm.validate, and equality and hash follow the field.
 */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;

import java.util.List;

import org.openide.util.NbBundle;

/**
 * Definition of field of entity.
 */
public final class DFTermField extends DFTerm {

    private DFField field;

    private DFTermField(DFField field) {
        this.field = field;
    }

    /*package*/
    static DFTermField create(DFField field) {
        if (field == null || !field.isValid()) {
            throw new IllegalArgumentException("Field is null or is not valid anymore.");
        }
        return new DFTermField(field);
    }

    public DFField getField() {
        return field;
    }

    /*package*/
    @Override
    void validateImpl(DFDataTree dataTree, TermErrors errors) {
        // Validity was checked at create, but it is checked again here because isValid can change
        // after creation.
        if (!field.isValid()) {
            errors.addError(this, NbBundle.getMessage(DFTermField.class, "MSG_FieldNotValid", field.getName()));
        }

        if (dataTree != null) {
            //if non-null, it must valid
            if (!dataTree.isValid()) {
                errors.addError(this, NbBundle.getMessage(DFTermField.class, "MSG_DataTreeNotValid", dataTree.getName()));
            }

            // The entity is searched for starting from the tree's root vertex; a null result means
            // it is not part of this data tree.
            if (DIFUtilities.findEntityInDataTree(dataTree.getRootVertex(), field.getEntity()) == null) {
                errors.addError(this, NbBundle.getMessage(DFTermField.class, "MSG_EntityNotPartOfDT", field.getEntity().getName(), dataTree.getName()));
            }
        }
    }

    @Override
    void collectAllFields(List<DFField> fields) {
        fields.add(field);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DFTermField) {
            return ((DFTermField) obj).getField().equals(field);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return field.hashCode();
    }

    @Override
    public String toString() {
        return field.getName();
    }

    @Override
    public void accept(DFTermVisitor visitor) {
        visitor.visitField(this);
    }
}
