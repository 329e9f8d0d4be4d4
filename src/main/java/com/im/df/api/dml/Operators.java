package com.im.df.api.dml;

import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.util.DIFUtilities;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * Catalogue of the query operators: logical, comparison, text, list and structure operators.
 * Operands of a field operator are the field term followed by its values.
 */
public final class Operators {

    /** Operator of the expression that selects all data; it has no operands. */
    public static final DFOperator ALL_DATA = new DFOperator("ALL_DATA", text("OP_ALL_DATA"), 0, 0) {
        @Override
        public Object[] parseOperands(DFField field, String text) {
            // Ignores the text, since this operator has no operands.
            return new Object[0];
        }

        @Override
        public boolean isFieldAcceptableAsOperand(DFField f) {
            // No field is accepted, because the operator takes zero operands.
            return false;
        }
    };

    /**
     * AND and OR take one or more operands and NOT exactly one; Integer.MAX_VALUE means no upper
     * limit.
     */
    public static final DFOperator AND = new SimpleLogicalOperator("AND", 1, Integer.MAX_VALUE);
    public static final DFOperator OR = new SimpleLogicalOperator("OR", 1, Integer.MAX_VALUE);
    public static final DFOperator NOT = new SimpleLogicalOperator("NOT", 1, 1);

    /** Equality for every field that is neither decimal, structure nor binary. */
    public static final DFOperator EQUALS = new FieldOperator("EQUALS", text("OP_EQUALS"), "=", 2, 2,
            f -> f != null && !DFFields.isFloat(f) && !DFFields.isStructure(f) && !DFFields.isBinary(f), null);
    /** Equality for decimal fields, searched as a narrow range around the value. */
    public static final DFOperator EQUALS_FOR_DECIMALS = new EqualsForDecimalsOperator();
    /**
     * For text operators the display name is also the word shown between the field and the value.
     */
    public static final DFOperator CONTAINS = new FieldOperator("CONTAINS", text("OP_CONTAINS"), text("OP_CONTAINS"),
            2, 2, DFFields::isText, null);
    public static final DFOperator STARTS_WITH = new FieldOperator("STARTS_WITH", text("OP_STARTS_WITH"),
            text("OP_STARTS_WITH"), 2, 2, DFFields::isText, null);
    /**
     * LESS_THAN, GREATER_THAN and BETWEEN accept integer, decimal and date fields.
     */
    public static final DFOperator LESS_THAN = new FieldOperator("LESS_THAN", text("OP_LESS_THAN"), "<", 2, 2,
            Operators::isOrdered, null);
    public static final DFOperator GREATER_THAN = new FieldOperator("GREATER_THAN", text("OP_GREATER_THAN"), ">", 2, 2,
            Operators::isOrdered, null);
    /** Operands: field, lower bound, upper bound; the text form is "f between a and b". */
    public static final DFOperator BETWEEN = new FieldOperator("BETWEEN", text("OP_BETWEEN"), text("OP_BETWEEN"), 3, 3,
            Operators::isOrdered, " " + text("OP_BETWEEN_AND") + " ");
    /** The field value is one of the values; the text form is a comma separated list. */
    public static final DFOperator IN_LIST = new FieldOperator("IN_LIST", text("OP_IN_LIST"), text("OP_IN_LIST"), 1,
            Integer.MAX_VALUE, f -> f != null, ", ");

    /**
     * Each structure operator takes the field and one query structure; its texts are under the key
     * OP_ plus its name.
     */
    public static final DFOperator STRUCTURE_SUBSTRUCTURE = structure("STRUCTURE_SUBSTRUCTURE");
    public static final DFOperator STRUCTURE_SIMILARITY = structure("STRUCTURE_SIMILARITY");
    public static final DFOperator STRUCTURE_EXACT = structure("STRUCTURE_EXACT");
    public static final DFOperator STRUCTURE_PERFECT = structure("STRUCTURE_PERFECT");
    public static final DFOperator STRUCTURE_SUPERSTRUCTURE = structure("STRUCTURE_SUPERSTRUCTURE");
    public static final DFOperator STRUCTURE_EXACT_FRAGMENT = structure("STRUCTURE_EXACT_FRAGMENT");

    /**
     * List.of makes these unmodifiable, so callers of getAllLogical and getAllStructural cannot
     * change them.
     */
    private static final List<DFOperator> LOGICAL = List.of(AND, OR, NOT);
    private static final List<DFOperator> STRUCTURAL = List.of(STRUCTURE_SUBSTRUCTURE, STRUCTURE_SIMILARITY,
            STRUCTURE_EXACT, STRUCTURE_PERFECT, STRUCTURE_SUPERSTRUCTURE, STRUCTURE_EXACT_FRAGMENT);
    private static final List<DFOperator> OTHERS = List.of(EQUALS, EQUALS_FOR_DECIMALS, CONTAINS, STARTS_WITH,
            LESS_THAN, GREATER_THAN, BETWEEN, IN_LIST);

    private Operators() {
    }

    /**
     * @return a new list of all operators (without ALL_DATA), followed by those of every
     *         OperatorProvider in the default lookup
     */
    public static List<DFOperator> getAll() {
        // A fresh list on every call, so callers may change it. The order is logical, others,
        // structural, then provider operators.
        List<DFOperator> all = new ArrayList<>(LOGICAL);
        all.addAll(OTHERS);
        all.addAll(STRUCTURAL);
        // Providers are looked up on every call, and their operators are appended as given.
        for (OperatorProvider provider : Lookup.getDefault().lookupAll(OperatorProvider.class)) {
            all.addAll(provider.getOperators());
        }
        return all;
    }

    /** @return AND, OR and NOT */
    public static List<DFOperator> getAllLogical() {
        return LOGICAL;
    }

    /** @return the six structure search operators */
    public static List<DFOperator> getAllStructural() {
        return STRUCTURAL;
    }

    /**
     * @return the operators the field's entity supports for structure search; empty for null or a
     *         field that holds no structure
     */
    public static List<DFOperator> getAllStructural(DFField field) {
        // Null gives an empty list rather than an exception.
        if (field == null || !DFFields.isStructure(field)) {
            return List.of();
        }
        StructureEntityCapability cap = DIFUtilities.findCapability(field.getEntity(), StructureEntityCapability.class);
        // An entity without the capability gets all six structure operators.
        return cap == null ? STRUCTURAL : cap.supportedOperators();
    }

    /** @return the operators of a Markush library: substructure and exact (is it covered) search */
    public static List<DFOperator> getMarkushStructural() {
        // Unmodifiable, and built anew on every call.
        return List.of(STRUCTURE_SUBSTRUCTURE, STRUCTURE_EXACT);
    }

    /** @return the operators of a table of query structures, which is searched by superstructure */
    public static List<DFOperator> getQueryStructural() {
        return List.of(STRUCTURE_SUPERSTRUCTURE);
    }

    /** @return true only for AND and OR */
    public static boolean isAndOr(DFOperator op) {
        // Compares by identity, since each operator is a single shared constant.
        return op == AND || op == OR;
    }

    private static String text(String key) {
        // A missing key throws MissingResourceException, which during class initialisation makes
        // Operators unusable.
        return NbBundle.getMessage(Operators.class, key);
    }

    private static DFOperator structure(String name) {
        // The display name and the expression text are both read from the key OP_ plus the name,
        // e.g. OP_STRUCTURE_EXACT.
        return new FieldOperator(name, text("OP_" + name), text("OP_" + name), 2, 2, DFFields::isStructure, null);
    }

    private static boolean isOrdered(DFField f) {
        // Only types with a natural order can be compared with less, greater or between.
        return DFFields.isInteger(f) || DFFields.isFloat(f) || DFFields.isDate(f);
    }

    /**
     * Operator whose operands are query expressions; only AND and OR may be nested with
     * brackets.
     */
    public static final class SimpleLogicalOperator extends DFOperator {

        /**
         * The display text comes from the key OP_ plus the name, e.g. OP_AND.
         */
        private SimpleLogicalOperator(String name, int minOperands, int maxOperands) {
            super(name, text("OP_" + name), minOperands, maxOperands);
        }

        /** Logical operators take no values. */
        @Override
        public Object[] parseOperands(DFField field, String text) {
            // The text is ignored; the operands of a logical operator are sub-expressions, not
            // parsed values.
            return new Object[0];
        }

        @Override
        public boolean isFieldAcceptableAsOperand(DFField f) {
            return false;
        }

        /**
         * The operator stands between its operands; a single operand is shown alone, but NOT is put
         * before it.
         */
        @Override
        public String getToStringPart(List<DFTerm> operands, int index) {
            // With two or more operands the superclass places the operator between them.
            if (operands.size() > 1) {
                return super.getToStringPart(operands, index);
            }
            // Only NOT has a maximum of one operand, so only NOT gets a prefix; a lone operand of
            // AND or OR is shown without the operator.
            return index == 0 && getMaxOperands() == 1 ? getDisplayNameInExpression() + " " : "";
        }

        /**
         * A single operand that is an expression of another logical operator with more than one
         * operand is put in brackets, as the parent sees only this expression.
         */
        @Override
        protected String toString(List<DFTerm> operands) {
            // Example: NOT over "a AND b" prints "NOT (a AND b)"; without brackets it would read
            // as NOT a, AND b. The same operator nested in itself needs no brackets.
            if (operands.size() == 1 && operands.get(0) instanceof DFTermExpression) {
                DFTermExpression exp = (DFTermExpression) operands.get(0);
                if (exp.getOperator() != this && exp.getOperator() instanceof SimpleLogicalOperator
                        && exp.getOperands().size() > 1) {
                    return getToStringPart(operands, 0) + "(" + exp + ")";
                }
            }
            return super.toString(operands);
        }
    }

    /**
     * Equality on a decimal field, searched as the range between the neighbours of the value at
     * the precision decimals are stored with.
     */
    public static final class EqualsForDecimalsOperator extends FieldOperator {

        private EqualsForDecimalsOperator() {
            // Shares the EQUALS texts, so both read as "="; only the accepted fields differ.
            super("EQUALS_FOR_DECIMALS", text("OP_EQUALS"), "=", 2, 2, DFFields::isFloat, null);
        }

        /**
         * @param value a number, or its text
         * @param field the decimal field; all decimal fields share one precision, single when
         *              {@link DFFieldFloatCapability#SINGLE_PRECISION}, else double
         * @return lower and upper bound: the value minus and plus one unit in the last place
         */
        public double[] calculateBetweenValues(Object value, DFField field) {
            // Text may have surrounding spaces; text that is not a number throws
            // NumberFormatException, and null throws NullPointerException.
            double v = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
            // Example for 1.0: single precision gives 2^-23 (about 1.19e-7), double gives 2^-52
            // (about 2.22e-16).
            double ulp = DFFieldFloatCapability.SINGLE_PRECISION ? Math.ulp((float) v) : Math.ulp(v);
            // Example: 1.0 at double precision gives about [1.0 - 2.22e-16, 1.0 + 2.22e-16].
            return new double[] {v - ulp, v + ulp};
        }
    }

    /**
     * Operator on a field and values parsed from text. Lists (unbounded) and between take several
     * comma separated values; laterSeparator, when set, is shown between those values.
     */
    private static class FieldOperator extends DFOperator {

        private final Predicate<DFField> acceptable;
        private final String laterSeparator;

        FieldOperator(String persistName, String displayName, String displayNameInExpression, int minOperands,
                int maxOperands, Predicate<DFField> acceptable, String laterSeparator) {
            super(persistName, displayName, displayNameInExpression, minOperands, maxOperands);
            this.acceptable = acceptable;
            this.laterSeparator = laterSeparator;
        }

        @Override
        public boolean isFieldAcceptableAsOperand(DFField f) {
            return acceptable.test(f);
        }

        @Override
        public Object[] parseOperands(DFField field, String text) throws IllegalArgumentException {
            try {
                // An unbounded maximum marks a list operator such as IN_LIST.
                boolean list = getMaxOperands() == Integer.MAX_VALUE;
                // With two operands (field and one value) the whole text is the value, commas
                // included, so CONTAINS "a, b" searches for "a, b". A blank list gives no values
                // rather than one empty value.
                String[] parts = getMaxOperands() == 2 ? new String[] {text}
                        : list && text.isBlank() ? new String[0]
                        : DIFUtilities.splitOperands(text.trim());
                // Operators that are not lists need exactly max minus one values: BETWEEN takes
                // "1, 5", while "1" fails with "1 values".
                if (!list && parts.length != getMaxOperands() - 1) {
                    throw new IllegalArgumentException(parts.length + " values");
                }
                Object[] values = new Object[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    values[i] = parseValue(field, parts[i]);
                }
                return values;
            } catch (IllegalArgumentException ex) {
                // NumberFormatException is an IllegalArgumentException, so every parse failure
                // ends up here with the original kept as the cause.
                throw new IllegalArgumentException(
                        NbBundle.getMessage(Operators.class, "EXC_CannotParseOperands", text, getDisplayName()), ex);
            }
        }

        @Override
        public String getToStringPart(List<DFTerm> operands, int index) {
            // Only parts from index 2 on, which fall between values, use the separator, as in "f
            // between a and b"; the first two come from the superclass.
            return laterSeparator != null && index >= 2 && index < operands.size()
                    ? laterSeparator : super.getToStringPart(operands, index);
        }

        /** Reads a value of the field's type: integer, decimal, boolean, date, structure or text. */
        private static Object parseValue(DFField field, String text) {
            String s = text.trim();
            if (DFFields.isStructure(field)) {
                return new MarvinStructure(s, true);
            } else if (DFFields.isInteger(field)) {
                // Text such as "1.5" or out-of-range numbers throws NumberFormatException.
                return Integer.valueOf(s);
            } else if (DFFields.isFloat(field)) {
                // The Object casts stop the conditional from unboxing and promoting a Float to
                // Double. Precision follows the same flag as calculateBetweenValues.
                return DFFieldFloatCapability.SINGLE_PRECISION ? (Object) Float.valueOf(s) : (Object) Double.valueOf(s);
            } else if (DFFields.isBoolean(field)) {
                // Accepts only true or false in any case; Boolean.valueOf alone would turn "yes"
                // into false.
                if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false")) {
                    throw new IllegalArgumentException(s);
                }
                return Boolean.valueOf(s);
            } else if (DFFields.isDate(field)) {
                // The medium date form is the one DFTermValue shows; ISO dates are read as well.
                for (DateFormat format : new DateFormat[] {DateFormat.getDateInstance(DateFormat.MEDIUM),
                        new SimpleDateFormat("yyyy-MM-dd")}) {
                    // Non-lenient, so a month of 13 is rejected instead of rolling into the next
                    // year; new instances on each call, as DateFormat is not thread-safe.
                    format.setLenient(false);
                    ParsePosition pos = new ParsePosition(0);
                    Date date = format.parse(s, pos);
                    // The whole text must be consumed; parse with a ParsePosition otherwise stops
                    // quietly before trailing text.
                    if (date != null && pos.getIndex() == s.length()) {
                        return date;
                    }
                }
                // Neither format matched the whole text.
                throw new IllegalArgumentException(s);
            }
            // Text fields get the untrimmed text, so surrounding spaces are kept.
            return text;
        }
    }
}
