/*
 * Abstract base for operators in query term expressions. It holds a persisted name, two display
 * names and an inclusive range of operand counts. toString(List) renders an operator applied to
 * its operands by placing operand strings between the separator parts from getToStringPart. It
 * brackets a nested simple logical sub-expression when that sub-expression uses a different
 * operator. getStartingWith matches an operator name at the start of typed text. Subclasses supply
 * operand parsing and decide which fields may be operands.
 */
package com.im.df.api.dml;

import com.google.common.base.Preconditions;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;

import java.util.List;
import java.util.Map;

public abstract class DFOperator {

    private static final String SPACE = " ";
    private final String displayName;
    private final String displayNameInExpression;
    private final String persistName;
    private final int minOperands;
    private final int maxOperands;

    private DFOperator() {
        persistName = null;
        minOperands = 0;
        maxOperands = 0;
        displayName = null;
        displayNameInExpression = null;
    }

    /**
     * Uses displayName for both the plain display name and the in-expression form.
     */
    public DFOperator(String persistName, String displayName, int minOperands, int maxOperands) {
        this(persistName, displayName, displayName, minOperands, maxOperands);
    }

    public DFOperator(String persistName, String displayName, String displayNameInExpression, int minOperands,
            int maxOperands) {
        this.persistName = persistName;
        this.displayName = displayName;
        this.displayNameInExpression = displayNameInExpression;
        this.minOperands = minOperands;
        this.maxOperands = maxOperands;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final String getDisplayNameInExpression() {
        return displayNameInExpression;
    }

    public final String getPersistName() {
        return persistName;
    }

    public final int getMinOperands() {
        return minOperands;
    }

    public final int getMaxOperands() {
        return maxOperands;
    }

    /**
     * @param dataTree where the terms are used
     * @param operands
     * @param errors
     */
    public void validate(DFDataTree dataTree, List<DFTerm> operands, Map<String, Object> options, TermErrors errors) {
        // empty basic implementation as it is not required to be implemented by all operators
    }

    /**
     * Both bounds are inclusive. For example, with min 1 and max 2, lists of size 1 or 2 pass,
     * while sizes 0 and 3 fail.
     */
    protected final boolean correctNumberOfOperands(List<DFTerm> operands) {
        return operands.size() >= getMinOperands() && operands.size() <= getMaxOperands();
    }

    /**
    * Parses String values to operands which can be converted to DFValue
     * @param field
    * @param text
     * @return
    */
    public abstract Object[] parseOperands(DFField field, String text) throws IllegalArgumentException;

    /**
     * Brackets are needed only when the outer and nested operators are both SimpleLogicalOperator
     * and are different instances. Both the nested expression and the outer operand list must also
     * hold more than one operand. For example, AND over [x OR y, z] gives "(x OR y) AND z", while
     * AND nested in AND stays unbracketed.
     */
    private boolean areBracketsRequired(DFTerm t, List<DFTerm> operands) {
        if (!(t instanceof DFTermExpression)) {
            return false;
        }
        DFTermExpression exp = (DFTermExpression) t;

        if (exp.getOperator() instanceof Operators.SimpleLogicalOperator &&
                this instanceof Operators.SimpleLogicalOperator) {
            return exp.getOperator() != this && exp.getOperands().size() > 1 && operands.size() > 1;
        } else {
            return false;
        }
    }

    /**
     * Emits part 0 first, then each non-empty operand followed by the part for its 1-based
     * position. An empty operand string adds neither text nor a separator, but i still advances.
     * For a binary "=" with a and b, the result is "" + "a" + " = " + "b" + "", which gives "a =
     * b".
     */
    protected String toString(List<DFTerm> operands) {
        StringBuilder buf = new StringBuilder();
        buf.append(getToStringPart(operands, 0));
        int i = 0;
        for (DFTerm t : operands) {
            String termStr = t instanceof DFTermValue ?
                    ((DFTermValue) t).toString(this) :
                    t.toString();
            if (termStr.length() > 0) {
                boolean brackets = areBracketsRequired(t, operands);
                if (brackets) buf.append("(");
                buf.append(termStr);
                if (brackets) buf.append(")");
            }
            i++;
            if (termStr.length() > 0) {
                buf.append(getToStringPart(operands, i));
            }
        }
        return buf.toString();
    }

    /**
     * With a single operand the name follows it, with a trailing space only when the operator
     * needs more than one operand. So "x IS NULL" renders as "x" + " IS NULL". With several
     * operands, the name goes between operands but never before the first or after the last.
     */
    public String getToStringPart(List<DFTerm> operands, int index) {
        if (operands.size() == 1) {
            // unary operator case
            if (getMinOperands() > 1) {
                return (index == 1) ? SPACE + getDisplayNameInExpression() + SPACE : "";
            } else {
                return (index == 1) ? SPACE + getDisplayNameInExpression() : "";
            }
        } else {
            return (index != 0 && index < operands.size()) ? SPACE + getDisplayNameInExpression() + SPACE : "";
        }
    }

    public abstract boolean isFieldAcceptableAsOperand(DFField f);

    @Override
    public String toString() {
        return getDisplayName();
    }

    /**
     * Matches against toString(), which is the display name.
     */
    public int getStartingWithOperator(String text) {
        return getStartingWith(Preconditions.checkNotNull(text, "text"), this.toString());
    }

    /**
     * Returns the operator's length when the text starts with it, ignoring case, and 0 for empty
     * text or no match. For example, text "like abc" with operator "LIKE" returns 4.
     */
    protected final int getStartingWith(String text, String operator) {
        Preconditions.checkNotNull(text, "text");
        Preconditions.checkNotNull(operator, "operator");
        if (text.isEmpty()) {
            return 0;
        }
        return text.toUpperCase().startsWith(operator.toUpperCase()) ? operator.length() : 0;
    }
}
