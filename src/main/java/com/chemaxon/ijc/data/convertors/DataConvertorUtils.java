package com.chemaxon.ijc.data.convertors;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Converts values between text, numbers, booleans and dates.
 */
public final class DataConvertorUtils {

    private DataConvertorUtils() {
    }

    /**
     * Converts a value to the given type. Null stays null and a value already of the type is
     * returned as is. Numbers narrow to integral types by dropping the fraction; booleans are 1
     * and 0 as numbers, and a number is true when not zero; dates are milliseconds as numbers
     * and ISO-8601 as text (text may also be an ISO local date or date-time, in the default time
     * zone).
     *
     * @throws IllegalArgumentException if the value cannot be converted
     */
    public static <T> T convert(Object value, Class<T> type) {
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        Object result;
        try {
            if (type == String.class) {
                result = toText(value);
            } else if (type == Boolean.class) {
                result = toBoolean(value);
            } else if (Number.class.isAssignableFrom(type)) {
                result = toNumber(value, type);
            } else if (type == Date.class) {
                result = toDate(value);
            } else {
                result = null;
            }
        } catch (ArithmeticException | NumberFormatException | DateTimeParseException e) {
            throw cannotConvert(value, type, e);
        }
        if (result == null) {
            throw cannotConvert(value, type, null);
        }
        return type.cast(result);
    }

    private static String toText(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return ((Date) value).toInstant().toString();
        }
        return value.toString();
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Number) {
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
            number = new BigDecimal(value.toString());
        } else if (value instanceof String) {
            number = new BigDecimal(((String) value).trim());
        } else if (value instanceof Boolean) {
            number = (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (value instanceof Date) {
            number = BigDecimal.valueOf(((Date) value).getTime());
        } else {
            return null;
        }
        if (type == Double.class) {
            return number.doubleValue();
        } else if (type == Float.class) {
            return number.floatValue();
        } else if (type == BigDecimal.class) {
            return number;
        }
        BigInteger integral = number.toBigInteger();
        if (type == BigInteger.class) {
            return integral;
        } else if (type == Long.class) {
            return integral.longValueExact();
        } else if (type == Integer.class) {
            return integral.intValueExact();
        } else if (type == Short.class) {
            return integral.shortValueExact();
        } else if (type == Byte.class) {
            return integral.byteValueExact();
        }
        return null;
    }

    private static Date toDate(Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            ZoneId zone = ZoneId.systemDefault();
            if (!text.contains("T")) {
                return Date.from(LocalDate.parse(text).atStartOfDay(zone).toInstant());
            }
            try {
                return Date.from(Instant.parse(text));
            } catch (DateTimeParseException e) {
                return Date.from(LocalDateTime.parse(text).atZone(zone).toInstant());
            }
        }
        return null;
    }

    private static IllegalArgumentException cannotConvert(Object value, Class<?> type, Exception cause) {
        return new IllegalArgumentException(
                "Cannot convert " + value + " (" + value.getClass().getName() + ") to " + type.getName(), cause);
    }
}
