/*
 * Static helpers that read and rebuild DFTermExpression instances. They extract the field or
 * entity from the first operand, filter operands by type, turn value operands into plain values,
 * and read or set two boolean options. Option reads fall back to the data tree's extended
 * attributes when the expression holds no Boolean for that option. Setters leave the given
 * expression unchanged and return a new one through changeOptions with a merged map.
 */
package com.im.df.api.dml;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.util.DIFUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DFTermExpressions {

    public static final String FILTER_CHILD_DATA = "filterChildData";
    private static final String LOAD_ALL_CONVERGENT_DATA = "loadAllConvergentData";


    private DFTermExpressions() {
    }


    /**
     * Only the first operand is checked; the result is null when there are no operands or that
     * operand is not a field term.
     */
    public static DFField getField(DFTermExpression expr) {
        List<DFTerm> operands = expr.getOperands();
        DFTerm term = operands.isEmpty()
                ? null
                : operands.get(0);
        return term instanceof DFTermField
                ? ((DFTermField) term).getField()
                : null;
    }

    public static DFEntity getEntity(DFTermExpression expr) {
        DFField field = getField(expr);
        return field == null
                ? null
                : field.getEntity();
    }

    public static <T extends DFTerm> List<T> filterOperands(DFTermExpression expr, Class<T> clazz) {
        ArrayList<T> result = Lists.newArrayList();
        for (DFTerm operand : expr.getOperands()) {
            // isAssignableFrom also keeps subclasses of clazz; operand order is preserved.
            if (clazz.isAssignableFrom(operand.getClass())) {
                result.add(clazz.cast(operand));
            }
        }
        result.trimToSize();
        return result;
    }

    public static List<Object> getValues(DFTermExpression expr) {
        ArrayList<Object> result = Lists.newArrayList();
        DFOperator operator = expr.getOperator();
        // For this operator each value becomes two numbers from calculateBetweenValues, computed
        // against the first field operand, so one value yields a two-item list; for other
        // operators, values pass through in operand order.
        boolean isEqualsForDecimalsOperator = operator instanceof Operators.EqualsForDecimalsOperator;
        for (DFTermValue term : filterOperands(expr, DFTermValue.class)) {
            if (isEqualsForDecimalsOperator) {
                Operators.EqualsForDecimalsOperator efdo = (Operators.EqualsForDecimalsOperator) operator;
                // get(0) throws IndexOutOfBoundsException when the expression has no field
                // operand.
                DFTermField field = filterOperands(expr, DFTermField.class).get(0);
                double[] pair = efdo.calculateBetweenValues(term.getValue(), field.getField());
                result.add(pair[0]);
                result.add(pair[1]);
            } else {
                result.add(term.getValue());
            }
        }
        result.trimToSize();
        return result;
    }

    public static List<Object> getValues(DFTermExpression expr, final DFDataConvertor convertor) {
        List<Object> values = getValues(expr);
        // Lists.transform returns a lazy view, so the convertor runs on every read of an element,
        // not once per value.
        return Lists.transform(values, new Function<Object, Object>() {
            @Override
            public Object apply(Object input) {
                return convertor.convert(input, null);
            }
        });
    }

    public static boolean isLogical(DFTermExpression expr) {
        return Operators.isAndOr(expr.getOperator());
    }

    public static boolean isCountStar(DFTermExpression expr) {
        List<DFTerm> operands = expr.getOperands();
        // A count-star expression has a DFTermCount as its first operand, as built by
        // DFTermsFactory.createCountStarExpr.
        return !operands.isEmpty() && operands.get(0) instanceof DFTermCount;
    }

    public static boolean isFilterChildData(DFTermExpression query, DFDataTree dataTree) {
        // An explicit Boolean option wins, even when it is false; a missing or non-Boolean option
        // falls back to the data tree.
        Boolean result = getValue(query, FILTER_CHILD_DATA);
        if (result != null) {
            return result;
        }
        return isFilterChildData(dataTree);
    }

    private static boolean isFilterChildData(DFDataTree dataTree) {
        String filterXAttr = DIFUtilities.findCapability(dataTree, XAttributeCapability.class)
                .getXAttribute("filterSearchResults");
        // parseBoolean gives false for a missing attribute or any text other than "true" (case
        // ignored).
        return Boolean.parseBoolean(filterXAttr);
    }

    public static boolean isLoadAllConvergentData(DFTermExpression query, DFDataTree dataTree) {
        Boolean result = getValue(query, LOAD_ALL_CONVERGENT_DATA);
        if (result != null) {
            return result;
        }
        return isLoadAllConvergentData(dataTree);
    }

    private static boolean isLoadAllConvergentData(DFDataTree dataTree) {
        String loadAllXAttr = DIFUtilities.findCapability(dataTree, XAttributeCapability.class)
                .getXAttribute("loadAllConvergent");
        return Boolean.parseBoolean(loadAllXAttr);
    }

    private static Boolean getValue(DFTermExpression query, String optionName) {
        // A null query yields null, so the public callers fall back to the data tree setting.
        if (query == null) {
            return null;
        }
        Object val = query.getOptions().get(optionName);
        if (val != null && val instanceof Boolean) {
            return (Boolean) val;
        }
        return null;
    }

    public static DFTermExpression setFilterChildData(DFTermExpression query, boolean filterChildData) {
        return setValue(query, FILTER_CHILD_DATA, filterChildData);
    }

    public static DFTermExpression setLoadAllConvergentData(DFTermExpression query, boolean loadAllConvergentData) {
        return setValue(query, LOAD_ALL_CONVERGENT_DATA, loadAllConvergentData);
    }

    private static DFTermExpression setValue(DFTermExpression query, String optionName, boolean value) {
        Map<String, Object> newOptions = new HashMap<String, Object>();
        newOptions.putAll(query.getOptions());
        newOptions.put(optionName, value);
        return query.changeOptions(newOptions);
    }

    public static DFTermExpression putOptions(DFTermExpression query, Map<String, Object> options) {
        Map<String, Object> newOptions = new HashMap<String, Object>();
        newOptions.putAll(query.getOptions());
        // Keys in the given map override existing options of the same name; other existing options
        // are kept.
        newOptions.putAll(options);
        return query.changeOptions(newOptions);
    }

}
