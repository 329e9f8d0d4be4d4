package com.chemaxon.ijc.data.convertors;

import java.math.BigDecimal;

/**
 * Converts values between text, numbers and booleans.
 */
public final class DataConvertorUtils {

    private DataConvertorUtils() {
    }

    /**
     * Converts a value to String, Boolean, Integer, Float or Double. Null stays null and a value
     * already of the type is returned as is. Numbers narrow to Integer by dropping the fraction;
     * booleans are 1 and 0 as numbers, and a number is true when not zero.
     *
     * @throws IllegalArgumentException if the value cannot be converted
     */
    public static <T> T convert(Object value, Class<T> type) {
        // A value already of the target type, or of a subclass, is returned unchanged; null casts
        // to null for any type.
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        Object result;
        try {
            if (type == String.class) {
                // Any object becomes text through its own toString.
                result = value.toString();
            } else if (type == Boolean.class) {
                result = toBoolean(value);
            } else {
                // toNumber returns null for a type it does not handle, such as Long, and that null
                // becomes the exception below.
                result = toNumber(value, type);
            }
        } catch (ArithmeticException | NumberFormatException e) {
            // Covers text that is not a number, such as "abc" to Integer, and Integer overflow
            // from intValueExact.
            throw cannotConvert(value, type, e);
        }
        // Null means no conversion exists for this pair, e.g. "yes" or a Date to Boolean.
        if (result == null) {
            throw cannotConvert(value, type, null);
        }
        return type.cast(result);
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Number) {
            // Going through the text form makes 0.0 and -0.0 both false; NaN and infinities have
            // no BigDecimal form and fail in convert.
            return new BigDecimal(value.toString()).signum() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            }
            if (text.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    private static Number toNumber(Object value, Class<?> type) {
        BigDecimal number;
        if (value instanceof Number) {
            // Uses toString, so a Double 0.1 becomes exactly 0.1 rather than its binary expansion.
            number = new BigDecimal(value.toString());
        } else if (value instanceof String) {
            // Surrounding whitespace is allowed, and exponent forms such as "1e3" parse.
            number = new BigDecimal(((String) value).trim());
        } else if (value instanceof Boolean) {
            number = (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        } else {
            return null;
        }
        if (type == Double.class) {
            return number.doubleValue();
        } else if (type == Float.class) {
            return number.floatValue();
        } else if (type == Integer.class) {
            // The fraction is dropped toward zero, so -2.7 gives -2; a value beyond int range
            // throws ArithmeticException.
            return number.toBigInteger().intValueExact();
        }
        return null;
    }

    /**
     * The value is never null here, because convert returns early on null.
     */
    private static IllegalArgumentException cannotConvert(Object value, Class<?> type, Exception cause) {
        return new IllegalArgumentException(
                "Cannot convert " + value + " (" + value.getClass().getName() + ") to " + type.getName(), cause);
    }
}
