/*
 * Exercises the DIFUtilities query-editing helpers on fake fields from QueryFakes. Adding
 * conditions builds a root AND; conditions on fields reached through the toLines direction are
 * gathered into one nested AND whose "dataTreePath" option holds that path. assertAnd checks the
 * operator, that path option and the operand order of one AND node, and the tests then remove,
 * replace and search conditions in the resulting trees.
 */
package com.im.df.api.util;

import static com.im.df.api.dml.DFTermsFactory.createFieldOperatorValueExpr;
import static org.junit.jupiter.api.Assertions.*;

import com.im.df.api.ddl.DFRelationship.Direction;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.dml.QueryFakes;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class QueryEditTest {

    private final QueryFakes f = new QueryFakes();
    /**
     * name and qty are conditions on root fields; line1 and line2 are on lineQty, which the
     * results below place under the toLines path.
     */
    private final DFTermExpression name = createFieldOperatorValueExpr(Operators.EQUALS, f.name, null, "abc");
    private final DFTermExpression qty = createFieldOperatorValueExpr(Operators.GREATER_THAN, f.qty, null, 5);
    private final DFTermExpression line1 = createFieldOperatorValueExpr(Operators.GREATER_THAN, f.lineQty, null, 1);
    private final DFTermExpression line2 = createFieldOperatorValueExpr(Operators.LESS_THAN, f.lineQty, null, 9);

    private DFTermExpression add(DFTermExpression query, DFTermExpression condition) {
        return DIFUtilities.addNewExpression(query, condition, f.tree);
    }

    private static void assertAnd(DFTermExpression e, Direction[] path, Object... operands) {
        assertSame(Operators.AND, e.getOperator());
        assertArrayEquals(path, (Direction[]) e.getOptions().get("dataTreePath"));
        assertEquals(List.of(operands), e.getOperands());
    }

    @Test
    void b10_editQueryTree() {
        // Added in the order name, line1, qty, line2: the detail group takes the place of line1,
        // and line2 joins that group instead of starting a new one.
        DFTermExpression q = add(add(add(add(DFTermExpression.ALL_DATA, name), line1), qty), line2);
        Direction[] root = {};
        Direction[] lines = {f.toLines};
        assertAnd(q, root, name, q.getOperands().get(1), qty);
        assertAnd((DFTermExpression) q.getOperands().get(1), lines, line1, line2);

        // Once both detail conditions are gone, the empty group disappears too.
        DFTermExpression q2 = DIFUtilities.removeSubExpression(DIFUtilities.removeSubExpression(q, line1), line2);
        assertAnd(q2, root, name, qty);
        DFTermExpression q3 = DIFUtilities.replaceSubExpression(q2, qty, line1);
        assertAnd(q3, root, name, line1);
        // Removing every condition returns ALL_DATA itself.
        assertSame(DFTermExpression.ALL_DATA, DIFUtilities.removeSubExpression(DIFUtilities.removeSubExpression(q2, qty), name));

        // Usages are found inside the nested group and come back in tree order.
        assertEquals(List.of(line1, line2), DIFUtilities.findSimpleFieldUsagesInQuery(q, f.lineQty));
        assertEquals(Set.of(f.name, f.qty, f.lineQty), DIFUtilities.findAllFieldsInExpression(q));
    }

    @Test
    void b10_detailFirstAndRefusal() {
        DFTermExpression q = add(DFTermExpression.ALL_DATA, line1);
        // Even a single detail condition is wrapped: a root AND holding one group that holds
        // line1.
        assertAnd(q, new Direction[0], q.getOperands().get(0));
        assertAnd((DFTermExpression) q.getOperands().get(0), new Direction[] {f.toLines}, line1);
        // An AND with one operand prints as that operand alone, so the whole query prints like
        // line1.
        assertEquals(line1.toString(), q.toString());
        // NOT on a one-operand node prints as "NOT " before the operand.
        assertEquals("NOT " + name, DFTermsFactory.createExprAndOr(Operators.AND, List.of(name), null).changeOperator(Operators.NOT).toString());
        // Adding to a plain condition, which is neither ALL_DATA nor an AND, is refused.
        assertThrows(IllegalArgumentException.class, () -> add(name, line1));
        // Removing a condition the query does not hold returns the same instance.
        assertSame(name, DIFUtilities.removeSubExpression(name, qty));
    }

    @Test
    void b10_pathGroupKeepsBracketsOfCompoundOperand() {
        DFTermExpression q = add(DFTermExpression.ALL_DATA, line1);
        DFTermExpression or = DFTermsFactory.createExprAndOr(Operators.OR, List.of(line1, line2), null);
        // The OR that replaces line1 inside the group prints in brackets, and the group, added
        // first, prints before the name condition.
        assertEquals("(QTY > 1 OR QTY < 9) AND NAME = abc", add(DIFUtilities.replaceSubExpression(q, line1, or), name).toString());
    }

    @Test
    void b10_structuralChecks() {
        DFTermExpression mol = createFieldOperatorValueExpr(Operators.STRUCTURE_SUBSTRUCTURE, f.mol, null, "c1ccccc1");
        assertTrue(DIFUtilities.isExpressionStructural(mol));
        assertFalse(DIFUtilities.isExpressionStructural(name));
        DFTermExpression and = DFTermsFactory.createExprAndOr(Operators.AND, List.of(name, mol), null);
        // Only a structure-operator condition itself is structural; an AND holding one is not,
        // though it contains one.
        assertFalse(DIFUtilities.isExpressionStructural(and));
        assertTrue(DIFUtilities.containsStructuralExpression(and));
        assertFalse(DIFUtilities.containsStructuralExpression(DFTermsFactory.createExprAndOr(Operators.OR, List.of(name, qty), null)));
    }
}
