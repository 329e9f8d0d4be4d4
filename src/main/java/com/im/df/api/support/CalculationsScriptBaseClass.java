/*
 * Base class of every compiled calculation script, giving script code numeric helpers, string
 * joining and lock-step iteration over collections. The numeric helpers compute in double and then
 * narrow to returnType via typed. CalculableGroovyTemplate sets returnType on each new script
 * instance before running it. Most helpers return null for null input instead of throwing.
 */
package com.im.df.api.support;

import com.google.common.base.Joiner;
import com.im.commons.CombiningFunction;
import com.im.commons.Functional;

import groovy.lang.Closure;
import groovy.lang.Script;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Common base class for groovy scripts.
 */
public abstract class CalculationsScriptBaseClass extends Script {

    /**
     * The calculated field's type, set by CalculableGroovyTemplate; read by typed.
     */
    private Class<?> returnType;

    public Class<?> getReturnType() {
        return returnType;
    }

    public void setReturnType(Class<?> returnType) {
        this.returnType = returnType;
    }

    public Number sum(Number... args) {
        return sum(Arrays.asList(args));
    }

    /**
     * Folds in double arithmetic from 0.0, then narrows; with an Integer return type, sum(1.5, 2)
     * gives 3.5 narrowed to 3.
     */
    public Number sum(Collection<Number> args) {
        return typed(Functional.foldlNull(new CombiningFunction<Number, Double>() {
            @Override
            public Double apply(Double accu, Number val) {
                return accu + val.doubleValue();
            }
        }, 0.0, args));
    }

    public Number multiply(Number... args) {
        return multiply(Arrays.asList(args));
    }

    /**
     * Same fold as sum but starting from 1.0 and multiplying.
     */
    public Number multiply(Collection<Number> args) {
        return typed(Functional.foldlNull(new CombiningFunction<Number, Double>() {
            @Override
            public Double apply(Double accu, Number val) {
                return accu * val.doubleValue();
            }
        }, 1.0, args));
    }

    public Number avg(Number... args) {
        return avg(Arrays.asList(args));
    }

    /**
     * Null entries are skipped. A null, empty or all-null input gives null, so avg(1, null, 4) is
     * 2.5, and with a Long return type it is 2.
     */
    public Number avg(Collection<Number> args) {
        if (args == null) {
            return null;
        }

        double sum = 0;
        int count = 0;
        for (Number num : args) {
            if (num != null) {
                sum += num.doubleValue();
                count++;
            }
        }

        if (count == 0) {
            return null;
        }

        double res = sum / count;
        return typed(res);
    }

    public Number minus(Number arg1, Number arg2) {
        if (arg1 == null || arg2 == null) {
            return null;
        }
        double res = arg1.doubleValue() - arg2.doubleValue();
        return typed(res);
    }

    /**
     * A zero divisor gives null rather than Infinity or NaN.
     */
    public Number divide(Number arg1, Number arg2) {
        if (arg1 == null || arg2 == null) {
            return null;
        }
        if (arg2.doubleValue() == 0) {
            return null;
        }
        double res = arg1.doubleValue() / arg2.doubleValue();
        return typed(res);
    }

    public String concat(String sep, Object first, Object... others) {
        List<Object> args = new ArrayList<>();
        args.add(first);
        args.addAll(Arrays.asList(others));
        return concat(sep, args);
    }

    /**
     * Null elements become empty strings, so concat("-", "a", null, "b") gives "a--b".
     */
    public String concat(String sep, Collection<?> args) {
        if (args == null) {
            return "";
        }
        return Joiner.on(sep).useForNull("").join(args);
    }

    /**
     * Walks both collections in step and stops at the shorter one, so extra elements are never
     * passed to the closure.
     */
    public void each(Collection<?> c1, Collection<?> c2, Closure<?> closure) {
        Iterator<?> it1 = c1.iterator();
        Iterator<?> it2 = c2.iterator();

        while (it1.hasNext() && it2.hasNext()) {
            Object o1 = it1.next();
            Object o2 = it2.next();
            closure.call(new Object[]{o1, o2});
        }
    }

    public void each(Collection<?> c1, Collection<?> c2, Collection<?> c3, Closure<?> closure) {
        Iterator<?> it1 = c1.iterator();
        Iterator<?> it2 = c2.iterator();
        Iterator<?> it3 = c3.iterator();

        while (it1.hasNext() && it2.hasNext() && it3.hasNext()) {
            Object o1 = it1.next();
            Object o2 = it2.next();
            Object o3 = it3.next();
            closure.call(new Object[]{o1, o2, o3});
        }
    }

    /**
     * Narrowing truncates, so 2.9 becomes 2 for Integer. Any other return type, including null,
     * returns the number unchanged.
     */
    private Number typed(Number n) {
        if (returnType == Integer.class) {
            return n.intValue();
        } else if (returnType == Long.class) {
            return n.longValue();
        } else if (returnType == Short.class) {
            return n.shortValue();
        } else if (returnType == Byte.class) {
            return n.byteValue();
        } else if (returnType == Float.class) {
            return n.floatValue();
        } else if (returnType == Double.class) {
            return n.doubleValue();
        } else {
            return n;
        }
    }
}
