/*
 * Immutable snapshot of one row: a non-null id plus field-id-to-value pairs. Null values are
 * dropped when the object is built. As a result, getValuesCount, hasValueFor and equality only
 * ever see non-null values, and getValue returns null both for absent and for null fields.
 */
package com.im.df.api.dml;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Maps entity attributes to values
 *
 */
public final class DFRowData {
    private final Comparable<?> id;
    private final ImmutableMap<String, Object> values;

    private DFRowData(Comparable<?> id, Map<String, Object> values) {
        this.id = Preconditions.checkNotNull(id, "id");
        Preconditions.checkNotNull(values, "values");
        // Null values are skipped. For example, {a=1, b=null} is stored as {a=1}, with count 1 and
        // hasValueFor("b") false. A null key is rejected by ImmutableMap.Builder with a
        // NullPointerException.
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() != null) {
                builder.put(e.getKey(), e.getValue());
            }
        }
        this.values = builder.build();
    }

    /**
     *
     * @param id must not be null.
     * @param values must not be null but may be empty.
     * @return
     */
    public static DFRowData create(Comparable<?> id, Map<String, Object> values) {
        return new DFRowData(id, values);
    }

    public int getValuesCount() {
        return values.size();
    }

    public Comparable<?> getId() {
        return id;
    }

    public Object getValue(String fieldId) {
        return values.get(fieldId);
    }

    /**
     * Checks if field is present in the row data
     * @param fieldId
     * @return
     */
    public boolean hasValueFor(String fieldId) {
        return values.containsKey(fieldId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, values);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        // Rows whose input maps differed only by null-valued entries compare equal, since those
        // entries were dropped.
        return Objects.equal(this.id, ((DFRowData) other).getId()) && Objects.equal(values, ((DFRowData) other).values);
    }

    @Override
    public String toString() {
        return String.format("RowData [id=%s,values=%s]", id, values);
    }
}
