/*
 * Operator node of the query tree: it holds an operator, its own copy of the operand list and its
 * own copy of the options map. Every change (operator, options, copy) goes through create and
 * returns a new instance. Validation checks the operand count against the operator's bounds,
 * validates the operands, and only then lets the operator validate the whole expression. Equality
 * goes by operator, operands in order and options. accept sends logical operators to
 * visitLogicalExpression and others to visitExpression, and skips ALL_DATA.
 */
package com.im.df.api.dml;

import chemaxon.sss.search.JChemSearchOptions;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openide.util.NbBundle;

/**
 * Expression consists of operator and operands.
 *
 */
public final class DFTermExpression extends DFTerm {

    /**
     * Expression that always returns all data.
     */
    public static final DFTermExpression ALL_DATA = new DFTermExpression(Operators.ALL_DATA, new ArrayList<DFTerm>(), null);

    private final DFOperator operator;
    /**
     * The getters expose this list only as a read-only view, so the order fixed at creation is the
     * order used by equals, hashCode and toString.
     */
    private final List<DFTerm> operands;
    /**
     * Never null: a null options argument becomes an empty map.
     */
    private final Map<String, Object> options;

    private DFTermExpression(DFOperator operator, List<DFTerm> operands, Map<String, Object> options) {
        this.operator = operator;
        this.operands = new ArrayList<DFTerm>(operands);
        this.options = new HashMap<String, Object>();
        if (options != null) {
            this.options.putAll(options);
        }
    }

    /**
     * Creates new expression.
     *
     * @param operator CANNOT BE NULL!
     * @param operands CANNOT BE NULL!
     * @param options optional
     *
     * @return Expression. Never returns NULL!
     */
    /*package*/
    static DFTermExpression create(DFOperator operator, List<DFTerm> operands, Map<String, Object> options) {
        // An empty operand list is accepted here; isAllData then treats such an expression as
        // matching all data.
        if (operator == null) {
            throw new IllegalArgumentException("Operator cannot be null!");
        }
        if (operands == null) {
            throw new IllegalArgumentException("Operands list cannot be null!");
        }
        for (DFTerm t : operands) {
            if (t == null) {
                throw new IllegalArgumentException("Operand cannot be null! Use some contant value playing role of null instead.");
            }
        }
        return new DFTermExpression(operator, operands, options);
    }
    
    /**
     * @return true if it is ALL_DATA expression or it has no operands
     */
    public boolean isAllData() {
        return (this == ALL_DATA || getOperands().isEmpty());
    }

    /**
     * Creates new term with the same operands as this one but with new
     * operator. Old operator and new operator must be compatible.
     *
     * @param newOperator new operator, NOT NULL!
     * @return never returns NULL
     */
    public DFTermExpression changeOperator(DFOperator newOperator) {
        // The groups depend on the current operands: the structural group is empty unless the
        // first operand is a field term.
        List<List<DFOperator>> groups = prepareOperatorGroups();
        // Only the first group that holds the old operator is checked; if no group holds it, any
        // new operator is accepted.
        for (List<DFOperator> group : groups) {
            if (!group.contains(operator)) {
                continue;
            }
            // old and new operators are from the same category
            if (!group.contains(newOperator)) {
                throw new IllegalArgumentException("Cannot change " + operator + " to " + newOperator + ". These operators are not compatible.");
            }
            // OK
            break;
        }

        // A null newOperator is rejected here by create with IllegalArgumentException.
        return create(newOperator, operands, options);
    }

    private List<List<DFOperator>> prepareOperatorGroups() {
        /*
         * First group - logical operators: NOT, AND, OR
         * Second group - suboperators: EXACT,SIMILAR, SUBSTRUCTURE, ...
         * Third group - all other operators: contains,starts with, <,>, ...
         */

        DFTerm firstOperand = operands.isEmpty() ? null : operands.get(0);
        List<DFOperator> logicalOperators = Operators.getAllLogical();
        // only field expressions have structural operators
        List<DFOperator> structuralOperators = firstOperand instanceof DFTermField
                ? Operators.getAllStructural(((DFTermField) firstOperand).getField())
                : new ArrayList<DFOperator>();
        // The third group holds every operator from getAll that is in neither of the first two
        // groups.
        List<DFOperator> allExceptPrevious = Operators.getAll();

        allExceptPrevious.removeAll(logicalOperators);
        allExceptPrevious.removeAll(structuralOperators);

        List<List<DFOperator>> groups = new ArrayList<List<DFOperator>>();
        groups.add(logicalOperators);
        groups.add(structuralOperators);
        groups.add(allExceptPrevious);

        return groups;
    }

    public DFTermExpression changeOptions(Map<String, Object> newOptions) {
        // The given map replaces all current options; DFTermExpressions.setValue and putOptions
        // merge first and then call this method.
        return DFTermExpression.create(operator, operands, newOptions);
    }

    public DFTermExpression copy() {
        // The new expression gets a new list and map, but it shares the same operand term
        // instances.
        return DFTermExpression.create(operator, operands, options);
    }

    public DFOperator getOperator() {
        return operator;
    }

    public List<DFTerm> getOperands() {
        return Collections.unmodifiableList(operands);
    }

    public int getIndexOfOperand(DFTerm operand) {
        // indexOf compares with equals, so an equal but distinct term matches; returns -1 when
        // absent.
        return operands.indexOf(operand);
    }

    public Map<String, Object> getOptions() {
        return Collections.unmodifiableMap(options);
    }

    /*package*/
    @Override
    void validateImpl(DFDataTree dataTree, TermErrors errors) {
        // An operand count outside the operator's bounds returns before operands are visited; for
        // example, 3 operands with a maximum of 2 give only MSG_TooManyValues with 3 and 2.
        int size = operands.size();
        int max = operator.getMaxOperands();
        int min = operator.getMinOperands();
        if (size > max) {
            errors.addError(this, NbBundle.getMessage(DFTermExpression.class, "MSG_TooManyValues", size, max));
            return;
        }
        if (size < min) {
            errors.addError(this, NbBundle.getMessage(DFTermExpression.class, "MSG_MissingValueForOperator", operator.getDisplayName()));
            return;
        }

        // Comparing the error count before and after the operands lets the operator's own check
        // run only when no operand added an error.
        int count = errors.getErrorsCount();
        for (DFTerm operand : operands) {
            // validateImpl is called rather than validate, so the same-entity check in
            // DFTerm.validate runs once, for the top-level term.
            operand.validateImpl(dataTree, errors);
        }
        if (errors.getErrorsCount() == count) {
            // All subelements were OK - we can validate ourselves.
            operator.validate(dataTree, getOperands(), getOptions(), errors);
        }
    }

    @Override
    void collectAllFields(List<DFField> fields) {
        for (DFTerm operand : operands) {
            operand.collectAllFields(fields);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DFTermExpression) {
            DFTermExpression other = (DFTermExpression) obj;
            // Operands are compared pairwise in order, so the same operands in another order are
            // not equal.
            if (operator.equals(other.getOperator()) && operands.size() == other.getOperands().size()) {
                Iterator<DFTerm> myIter = operands.iterator();
                Iterator<DFTerm> otherIter = other.getOperands().iterator();
                while (myIter.hasNext()) {
                    if (!myIter.next().equals(otherIter.next())) {
                        return false;
                    }
                }
                // everything seems to be the same
                return optionsEqual(this.options, other.getOptions());
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Equal sizes plus every opt1 key being present in opt2 means the key sets match; the values
     * are then compared key by key.
     */
    private static boolean optionsEqual(Map<String, Object> opt1, Map<String, Object> opt2) {
        if (opt1.size() != opt2.size()) {
            return false;
        }
        Set<String> keys = opt1.keySet();
        for (String key : keys) {
            if (!opt2.containsKey(key)) {
                return false;
            }
            Object val1 = opt1.get(key);
            Object val2 = opt2.get(key);
            // JChemSearchOptions values are compared by their toString text instead of equals.
            if (val1 instanceof JChemSearchOptions && val2 instanceof JChemSearchOptions) {
                String s1 = val1.toString();
                String s2 = val2.toString();
                if (!s1.equals(s2)) {
                    return false;
                }
            } else {
                if (!val1.equals(val2)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = operator.hashCode();
        for (DFTerm term : operands) {
            // Options are not hashed, which still keeps equal expressions on equal hashes.
            // Example: operator hash 1 and operand hashes 2 and 3 give (1<<4)^2 = 18, then
            // (18<<4)^3 = 291; swapping the operands changes the result.
            hash = (hash << 4) ^ term.hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        return operator.toString(getOperands());
    }

    @Override
    public void accept(DFTermVisitor visitor) {
        // ALL_DATA expressions produce no visit at all.
        if (!Operators.ALL_DATA.equals(getOperator())) {
            if (Operators.getAllLogical().contains(getOperator())) {
                visitor.visitLogicalExpression(this);
            } else {
                visitor.visitExpression(this);
            }
        }
    }
}
