package com.im.df.api.dml;

import com.google.common.collect.Lists;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFSearchDomain;
import com.im.df.api.util.DIFUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Factory methods for creating {@link DFTerm} expressions.
 */
public final class DFTermsFactory {

    /**
     * Expression consisting of field and one or two values. Two values are
     * needed only in case of between operator. Null values are not allowed.
     *
     * @param operator     operator to be used
     * @param field        field to be checked
     * @param options      options used in expression
     * @param values       operands
     * @return new DFTermExpression, never returns null
     */
    public static DFTermExpression createFieldOperatorValueExpr(DFOperator operator, DFField field, Map<String, Object> options, Object... values) {
        // The caller's map is copied, so the defaults below never change it; null becomes an empty
        // map.
        options = createOptionsCopy(options);

        boolean structuralOperator = Operators.getAllStructural(field).contains(operator);

        if (structuralOperator) {
            // default search options for mol fields
            DFEntity entity = field.getEntity();
            StructureEntityCapability structCap = DIFUtilities.findCapability(entity, StructureEntityCapability.class);
            // A caller-supplied "jchemSearchOptions" is kept; the entity's default is added only
            // when it is missing.
            if (structCap != null && !options.containsKey("jchemSearchOptions")) {
                options.put("jchemSearchOptions", structCap.defaultJChemSearchOptions(operator));
            }
        } else if (DFFields.isText(field)) {
            XAttributeCapability xattrCapability = DIFUtilities.findCapability(field, XAttributeCapability.class);
            boolean caseInsensistive = xattrCapability == null
                    ? false
                    : Boolean.valueOf(xattrCapability.getXAttribute("case_insensitive_search"));
            // Case sensitivity comes from the field's "case_insensitive_search" attribute,
            // defaulting to false; an explicit caller option wins.
            fillIfNoValue(options, "query.option.caseInsensitiveSearch", caseInsensistive);
        }

        // Wrap every operand by DFTermValue and create the final array.
        DFTermField fieldTerm = DFTermField.create(field);
        List<DFTermValue> valuesTerms = new ArrayList<DFTermValue>();
        for (Object value : values) {
            if (value == null) {
                throw new IllegalArgumentException("Operand cannot be null! Use some contant value playing role of null instead.");
            }
            DFTermValue valueTerm = DFTermValue.create(value);
            valuesTerms.add(valueTerm);
        }

        List<DFTerm> operands = new ArrayList<DFTerm>();
        operands.add(fieldTerm);
        operands.addAll(valuesTerms);

        int minOperands = operator.getMinOperands();
        int size = operands.size();
        // Structural operators with at least one value are padded with empty-string values up to
        // the operator's minimum; for example, a minimum of 3 with field plus one value adds one
        // "".
        if (structuralOperator && !valuesTerms.isEmpty() && size < minOperands) {
            // fill missing operands with empty values, null is not allowed
            for (int i = size; i < minOperands; ++i) {
                operands.add(DFTermValue.create(""));
            }
        }

        return DFTermExpression.create(operator, operands, options);
    }

    /**
     * Expression consisting of count operator and one or two values. Two values
     * are needed only in case of between operator. Null values are not allowed.
     *
     * @param pathFromRoot path from root entity to entity from which the row
     *                     count is measured
     * @param operator     operator to be used
     * @param options      options used in expression
     * @param values       operands
     * @return new DFTermExpression, never returns null
     */
    public static DFTermExpression createCountStarExpr(DFRelationship.Direction[] pathFromRoot, DFOperator operator, Map<String, Object> options, Object... values) {

        // Wrap every operand by DFTermValue and create the final array.
        List<DFTermValue> valuesTerms = new ArrayList<DFTermValue>();
        for (Object value : values) {
            if (value == null) {
                throw new IllegalArgumentException("Operand cannot be null! Use some constant value playing role of null instead.");
            }
            DFTermValue valueTerm = DFTermValue.create(value);
            valuesTerms.add(valueTerm);
        }

        List<DFTerm> operands = new ArrayList<DFTerm>();
        // The count term comes first, so isCountStar can find it at index 0.
        operands.add(DFTermCount.create(pathFromRoot));
        operands.addAll(valuesTerms);

        return DFTermExpression.create(operator, operands, options);
    }

    public static DFTermExpression createExprAndOr(DFOperator operator, List<DFTermExpression> childExpressions, Map<String, Object> options) {
        if (!Operators.isAndOr(operator)) {
            throw new IllegalArgumentException();
        }
        // Child expressions are copied and not checked; a null child fails in
        // DFTermExpression.create.
        List<DFTerm> operands = new ArrayList<DFTerm>(childExpressions);

        return DFTermExpression.create(operator, operands, options);
    }

    public static DFTermExpression mergeDomainFilterWithExpression(DFTermExpression expr, DFSearchDomain domain) {
        // The default domain leaves the expression unchanged; any other domain is ANDed with an
        // IN_LIST filter on its field.
        if (domain == DFSearchDomain.DEFAULT) {
            return expr;
        }

        DFTermExpression inList = DFTermsFactory.
                createFieldOperatorValueExpr(Operators.IN_LIST, domain.getField(), null, domain.getValues().toArray());
        List<DFTermExpression> parts = Lists.newArrayList(expr, inList);
        return createExprAndOr(Operators.AND, parts, null);
    }

    private static Map<String, Object> createOptionsCopy(Map<String, Object> options) {
        Map<String, Object> copy = new HashMap<String, Object>();
        if (options != null) {
            copy.putAll(options);
        }
        return copy;
    }

    private static void fillIfNoValue(Map<String, Object> options, String key, Object value) {
        if (!options.containsKey(key)) {
            options.put(key, value);
        }
    }

    private DFTermsFactory() {
    }
}
