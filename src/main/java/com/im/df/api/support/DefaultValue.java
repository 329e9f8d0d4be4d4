/*
 * Stores a field's default as one string per column plus an optional converted object, and reports
 * whether it is empty. Factories turn null or empty input into a shared single-column null
 * instance. parse splits comma-separated text into columns and asks a DFDataConvertor for the
 * typed value. Arrays are copied on the way in and out, so an instance cannot change after
 * creation.
 */
package com.im.df.api.support;

import java.util.Arrays;

/**
 * Contains default value of a field, as one string per column and an
 * optional converted value.
 */
public final class DefaultValue {

	private static final String NULL = "null"; //NOI18N
    
    /**
     * Shared no-default instance with one null column; isNull is true for it.
     */
    private static final DefaultValue DEFAULT_NULL =
            new DefaultValue (new String[1], null);

    private String[] stringValues;
    private Object convertedValue;
    // cached value
    private boolean isNull;

    @SuppressWarnings("unused")
    private DefaultValue () {
        // Construction without values is refused; instances come from the factory methods.
        throw new IllegalStateException();
    }

    private DefaultValue (String[] stringValues, Object convertedValue) {
        this.stringValues = cloneArr(stringValues);
        this.convertedValue = convertedValue;
        // Computed once here because neither field changes after construction.
        this.isNull = convertedValue==null && areAllNull(stringValues);
    }

    private static String[] cloneArr (String[] arr) {
        String[] ret = new String[arr.length];
        System.arraycopy(arr, 0, ret, 0, arr.length);
        return ret;
    }

    private static boolean areAllNull (String[] arr) {
        for (String s : arr) {
            if (s != null) return false;
        }
        return true;
    }

    public Object getConvertedValue () {
        return convertedValue;
    }

    public String[] getStringValues () {
        return cloneArr(stringValues);
    }

	public static DefaultValue createNull(int columnsCount) {
        assert columnsCount >= 0;
        // A single column reuses the shared instance; any other count, zero included, gets a fresh
        // array of nulls.
        if (columnsCount == 1) {
            return DEFAULT_NULL;
        }
        return new DefaultValue (new String[columnsCount], null);
    }

    /** @param stringValue string representation of value; nulls and empty strings are treated as no default*/
	public static DefaultValue createForString(String stringValue) {
        if (stringValue == null || stringValue.length() == 0) {
            return DEFAULT_NULL;
        }

		return create(stringValue);
	}

	/** @param value possibly null value; null creates no-default instance*/
	public static DefaultValue create(Object value) {
        if (value == null) {
            return DEFAULT_NULL;
        }

		return create(value.toString(), value);
	}

	public static DefaultValue create(String stringValue, Object convertedValue) {
		return create(new String[] {stringValue}, convertedValue);
	}

	public static DefaultValue create(String[] stringValues, Object convertedValue) {
		return new DefaultValue(stringValues, convertedValue);
	}

	/**
	 * Returns new instance of this class for provided data.
	 */
	public static DefaultValue parse(String stringValue, DFDataConvertor convertor) {
		if (stringValue == null || stringValue.length() == 0) {
			return DEFAULT_NULL;
        }
		// String.split drops trailing empty parts, so "a," gives one column while "a,null" gives
		// two, the second set to null below.
		String[] values = stringValue.split(","); // NOI18N
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(NULL)) {
				values[i] = null;
            }
		}

		try {
            // The whole original text is converted, not the split columns. If the convertor
            // rejects it with IllegalArgumentException, the columns are kept without a converted
            // value.
            Object converted = convertor.convert(stringValue, null);
            return create(values, converted);
        }
        catch (IllegalArgumentException exc) {
            return create(values, null);
        }
	}

    /**
     * Flag indicating whether the default value is null
     * or not. Returns true if the converted value is null
     * and all strings are null.
     */
    public boolean isNull () {
        return isNull;
    }

	@Override
	public String toString() {
		if (convertedValue != null) {
			return convertedValue.toString();
        }
		StringBuilder b = new StringBuilder();
		// Null columns print as "null", so {"a", null} prints as "a,null", which parse splits back
		// into the same two columns.
		for (int i = 0; i < stringValues.length; i++) {
			if (i > 0) {
				b.append(","); // NOI18N
            }
			b.append(stringValues[i]);
		}
		return b.toString();
	}

	@Override
	public boolean equals (Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final DefaultValue other = (DefaultValue)obj;
		if (!Arrays.deepEquals(stringValues, other.stringValues)) {
			return false;
		}
		if (this.convertedValue != other.convertedValue && 
				(this.convertedValue == null || !this.convertedValue.equals(other.convertedValue))) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		// Hashes only the first column and the converted value, which equal instances share, so
		// the hash stays consistent with equals.
		if (stringValues != null && stringValues.length > 0 && stringValues[0] != null) {
			hash += stringValues[0].hashCode();
		}
		if (convertedValue != null) {
			hash += convertedValue.hashCode();
		}
		return hash;
	}
}
