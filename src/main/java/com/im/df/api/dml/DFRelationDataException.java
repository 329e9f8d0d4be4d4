/*
 * Data access exception for relation data that also carries the field the error concerns, readable
 * through getErrorField.
 */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFField;

import org.springframework.dao.DataAccessException;

public class DFRelationDataException extends DataAccessException {
    private DFField errorField;
    public DFRelationDataException(String msg, DFField errorField) {
        super(msg);
        this.errorField = errorField;
    }

    public DFField getErrorField() {
        return errorField;
    }
}
