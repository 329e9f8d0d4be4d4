/*
 * Tests how DFTermsFactory builds term expressions and how they are validated, derived, inspected,
 * rendered and visited. The fields and data tree come from QueryFakes. Three expressions are built
 * once per test instance and reused: a text equality, an integer comparison and a row count across
 * toLines. validate() returns a TermErrors, which files each message under the term it concerns,
 * and the tests read messages back by term. A private factory makes a back-end style operator with
 * an optional own check, so the interplay of built-in checks and operator checks can be seen.
 */
package com.im.df.api.dml;

import static com.im.df.api.dml.DFTermsFactory.createExprAndOr;
import static com.im.df.api.dml.DFTermsFactory.createFieldOperatorValueExpr;
import static com.im.df.api.dml.QueryFakes.field;
import static com.im.df.api.dml.QueryFakes.item;
import static com.im.df.api.dml.QueryFakes.xattr;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import chemaxon.sss.search.JChemSearchOptions;

import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship.Direction;
import com.im.df.api.support.DFSearchDomain;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QueryTermsTest {

    /**
     * These option keys are compared as literal strings against the maps the expressions return.
     */
    private static final String CASE = "query.option.caseInsensitiveSearch";
    private static final String JSO = "jchemSearchOptions";

    private final QueryFakes f = new QueryFakes();
    /**
     * A null options argument means the factory fills in default options.
     */
    private final DFTermExpression a = createFieldOperatorValueExpr(Operators.EQUALS, f.name, null, "abc");
    private final DFTermExpression b = createFieldOperatorValueExpr(Operators.GREATER_THAN, f.qty, null, 5);
    /**
     * The count runs along a path of one direction, from ITEMS to LINES.
     */
    private final DFTermExpression count = DFTermsFactory.createCountStarExpr(
            new Direction[] {f.toLines}, Operators.GREATER_THAN, null, 5);

    /** A back end's operator; its own check adds an error when given one. */
    private static DFOperator operator(String name, int min, String ownError) {
        // The operator accepts any field and parses text into one raw string, so only its own
        // check can produce errors.
        return new DFOperator(name, name, min, min) {
            @Override
            public Object[] parseOperands(DFField field, String text) {
                return new Object[] {text};
            }

            @Override
            public boolean isFieldAcceptableAsOperand(DFField field) {
                return true;
            }

            @Override
            public void validate(DFDataTree tree, List<DFTerm> operands, Map<String, Object> options, TermErrors errors) {
                // A non-null ownError is filed under the first operand.
                if (ownError != null) {
                    errors.addError(operands.get(0), ownError);
                }
            }
        };
    }

    @Test
    void b1_fieldCondition() {
        assertEquals("NAME = abc", a.toString());
        // A text field without an extended attribute gets the case-insensitive option set to
        // false.
        assertEquals(Map.of(CASE, false), a.getOptions());
    }

    @Test
    void b1_optionsAndRefusals() {
        // The case_insensitive_search attribute turns the default to true, but an explicit option
        // still wins.
        DFField code = field("CODE", f.items, mock(DFFieldTextCapability.class), xattr("case_insensitive_search", "true"));
        assertEquals(true, createFieldOperatorValueExpr(Operators.EQUALS, code, null, "x").getOptions().get(CASE));
        assertEquals(false, createFieldOperatorValueExpr(Operators.EQUALS, code, Map.of(CASE, false), "x").getOptions().get(CASE));

        MarvinStructure benzene = new MarvinStructure("c1ccccc1");
        // Structure operators take their default search options from the entity's structure
        // capability. An explicitly given options object is kept by identity.
        assertEquals(Map.of(JSO, f.searchOptions),
                createFieldOperatorValueExpr(Operators.STRUCTURE_EXACT, f.mol, null, benzene).getOptions());
        JChemSearchOptions mine = new JChemSearchOptions(4);
        assertSame(mine, createFieldOperatorValueExpr(Operators.STRUCTURE_EXACT, f.mol, Map.of(JSO, mine), benzene)
                .getOptions().get(JSO));

        // A null value in IN_LIST, an invalid field and a null field are all refused when the
        // expression is created.
        assertThrows(IllegalArgumentException.class,
                () -> createFieldOperatorValueExpr(Operators.IN_LIST, f.name, null, "a", null));
        DFField gone = field("GONE", f.items);
        when(gone.isValid()).thenReturn(false);
        assertThrows(IllegalArgumentException.class, () -> createFieldOperatorValueExpr(Operators.EQUALS, gone, null, "a"));
        assertThrows(IllegalArgumentException.class, () -> createFieldOperatorValueExpr(Operators.EQUALS, null, null, "a"));
    }

    @Test
    void b2_countCondition() {
        assertEquals("(SELECT count(*) FROM LINES) > 5", count.toString());
        // An empty direction array is refused, and so is a null value among the operands.
        assertTrue(DFTermExpressions.isCountStar(count));
        assertThrows(IllegalArgumentException.class,
                () -> DFTermsFactory.createCountStarExpr(new Direction[0], Operators.GREATER_THAN, null, 5));
        assertThrows(IllegalArgumentException.class,
                () -> DFTermsFactory.createCountStarExpr(new Direction[] {f.toLines}, Operators.IN_LIST, null, 5, null));
    }

    @Test
    void b3_combine() {
        DFTermExpression c = createFieldOperatorValueExpr(Operators.LESS_THAN, f.qty, null, 9);
        DFTermExpression and = createExprAndOr(Operators.AND, List.of(a, b), null);
        // An AND nested in an OR gets brackets, while an AND nested in an AND is flattened without
        // them.
        assertEquals("(NAME = abc AND QTY > 5) OR QTY < 9", createExprAndOr(Operators.OR, List.of(and, c), null).toString());
        assertEquals("NAME = abc AND QTY > 5 AND QTY < 9", createExprAndOr(Operators.AND, List.of(and, c), null).toString());
        // NOT is not accepted by createExprAndOr.
        assertThrows(IllegalArgumentException.class, () -> createExprAndOr(Operators.NOT, List.of(a), null));
    }

    @Test
    void b3_mergeDomain() {
        DFSearchDomain domain = mock(DFSearchDomain.class);
        DFField id = field("ID", f.items, mock(DFFieldIntegerCapability.class));
        when(domain.getField()).thenReturn(id);
        when(domain.getValues()).thenReturn(List.of(1, 2));
        // The domain filter is ANDed on as an IN_LIST over the domain's field. The DEFAULT domain
        // returns the very same expression.
        assertEquals("NAME = abc AND ID in list 1, 2", DFTermsFactory.mergeDomainFilterWithExpression(a, domain).toString());
        assertSame(a, DFTermsFactory.mergeDomainFilterWithExpression(a, DFSearchDomain.DEFAULT));
    }

    @Test
    void b4_validate() {
        // A null tree skips the checks that need a tree, and the simple equality passes with and
        // without one.
        assertFalse(a.validate(null).hasErrors());
        assertFalse(a.validate(f.tree).hasErrors());
        DFTermExpression tooMany = createFieldOperatorValueExpr(Operators.EQUALS, f.name, null, "a", "b");
        // The field counts as an operand, so "a" and "b" make three operands, while EQUALS allows
        // at most two.
        assertEquals(List.of("Too many values: 3 given, at most 2 allowed."), tooMany.validate(null).getErrorsFor(tooMany));
        DFTermExpression missing = createFieldOperatorValueExpr(Operators.BETWEEN, f.qty, null, 1);
        assertEquals(List.of("A value is missing for the operator between."), missing.validate(null).getErrorsFor(missing));
    }

    @Test
    void b4_validateFieldsAndTree() {
        DFField gone = field("GONE", f.items);
        DFTermExpression e = createFieldOperatorValueExpr(Operators.EQUALS, gone, null, "x");
        // The field becomes invalid only after creation, because the factory refuses invalid
        // fields. The error is filed under the field operand.
        when(gone.isValid()).thenReturn(false);
        DFTerm goneTerm = e.getOperands().get(0);
        assertEquals(List.of("The field GONE is no longer valid."), e.validate(null).getErrorsFor(goneTerm));

        DFDataTree stale = item(DFDataTree.class, "OLD");
        // The stale tree is given T's root, and the only message on the field is that the tree is
        // no longer valid.
        when(stale.isValid()).thenReturn(false);
        DFDataTree.Vertex root = f.tree.getRootVertex();
        when(stale.getRootVertex()).thenReturn(root);
        assertEquals(List.of("The data tree OLD is no longer valid."), a.validate(stale).getErrorsFor(a.getOperands().get(0)));

        DFEntity orders = item(DFEntity.class, "ORDERS");
        DFTermExpression elsewhere = createFieldOperatorValueExpr(Operators.EQUALS, field("NO", orders), null, "1");
        assertEquals(List.of("The entity ORDERS is not part of the data tree T."),
                elsewhere.validate(f.tree).getErrorsFor(elsewhere.getOperands().get(0)));

        DFTermExpression lineQty = createFieldOperatorValueExpr(Operators.GREATER_THAN, f.lineQty, null, 5);
        DFTermExpression both = createExprAndOr(Operators.AND, List.of(a, lineQty), null);
        // Without a tree, fields from ITEMS and LINES together give an error on the compound term.
        // With T, which holds both entities, there is none.
        TermErrors errors = both.validate(null);
        assertEquals(List.of(both), errors.getWrongTerms());
        assertEquals(List.of("All fields must come from the same entity."), errors.getErrorsFor(both));
        assertFalse(both.validate(f.tree).hasErrors());
    }

    @Test
    void b4_operatorOwnCheckRunsOnlyOnCleanOperands() {
        // With clean operands the operator's own check reports. With an invalid field the count is
        // 1, so the own check did not add a second error.
        DFOperator checked = operator("checked", 2, "own check");
        DFTermExpression clean = createFieldOperatorValueExpr(checked, f.name, null, "x");
        assertEquals(List.of("own check"), clean.validate(null).getErrorsFor(clean.getOperands().get(0)));
        DFField gone = field("GONE", f.items);
        DFTermExpression dirty = createFieldOperatorValueExpr(checked, gone, null, "x");
        when(gone.isValid()).thenReturn(false);
        assertEquals(1, dirty.validate(null).getErrorsCount());
    }

    @Test
    void b5_derive() {
        // changeOperator() keeps the operands. It refuses a logical operator for a field term, and
        // it refuses to move from a structural operator to EQUALS.
        assertEquals("QTY < 5", b.changeOperator(Operators.LESS_THAN).toString());
        assertThrows(IllegalArgumentException.class, () -> b.changeOperator(Operators.AND));
        DFTermExpression s = createFieldOperatorValueExpr(Operators.STRUCTURE_SUBSTRUCTURE, f.mol, null, "c1ccccc1");
        assertSame(Operators.STRUCTURE_EXACT, s.changeOperator(Operators.STRUCTURE_EXACT).getOperator());
        assertThrows(IllegalArgumentException.class, () -> s.changeOperator(Operators.EQUALS));

        // changeOptions() replaces the whole map rather than merging into it.
        DFTermExpression x = b.changeOptions(Map.of("x", 1));
        assertEquals(Map.of("y", 2), x.changeOptions(Map.of("y", 2)).getOptions());
        DFTermExpression copy = x.copy();
        assertNotSame(x, copy);
        assertEquals(x, copy);
        assertEquals(x.hashCode(), copy.hashCode());
        assertNotEquals(x, b);
        // Equality depends on operand order, and search option objects built alike compare equal.
        assertNotEquals(createExprAndOr(Operators.AND, List.of(a, b), null), createExprAndOr(Operators.AND, List.of(b, a), null));
        assertEquals(s.changeOptions(Map.of(JSO, new JChemSearchOptions(2))), s.changeOptions(Map.of(JSO, new JChemSearchOptions(2))));

        // The setters add their own keys, putOptions() merges and overrides x, and x itself keeps
        // its original map.
        DFTermExpression flags = DFTermExpressions.setLoadAllConvergentData(DFTermExpressions.setFilterChildData(x, true), true);
        assertEquals(Map.of("x", 1, DFTermExpressions.FILTER_CHILD_DATA, true, "loadAllConvergentData", true), flags.getOptions());
        assertEquals(Map.of("x", 2, "y", 3), DFTermExpressions.putOptions(x, Map.of("x", 2, "y", 3)).getOptions());
        assertEquals(Map.of("x", 1), x.getOptions());
    }

    @Test
    void b6_inspect() {
        DFTermExpression and = createExprAndOr(Operators.AND, List.of(a, b), null);
        assertSame(f.name, DFTermExpressions.getField(a));
        assertSame(f.items, DFTermExpressions.getEntity(a));
        // getEntity() returns null for a compound expression.
        assertNull(DFTermExpressions.getEntity(and));
        DFTermExpression between = createFieldOperatorValueExpr(Operators.BETWEEN, f.qty, null, 1, 5);
        assertEquals(List.of(1, 5), DFTermExpressions.getValues(between));
        assertSame(f.qty, DFTermExpressions.filterOperands(between, DFTermField.class).get(0).getField());
        // A decimal equality is stored as two bounds that bracket 2.5.
        List<Object> bounds = DFTermExpressions.getValues(
                createFieldOperatorValueExpr(Operators.EQUALS_FOR_DECIMALS, f.price, null, 2.5));
        assertEquals(2, bounds.size());
        assertTrue((Double) bounds.get(0) < 2.5 && 2.5 < (Double) bounds.get(1));

        assertTrue(DFTermExpressions.isLogical(and));
        // A NOT expression is not counted as logical, and a plain field expression is not a count.
        assertFalse(DFTermExpressions.isLogical(and.changeOperator(Operators.NOT)));
        assertFalse(DFTermExpressions.isCountStar(a));

        XAttributeCapability attrs = xattr("filterSearchResults", "true");
        // The tree's extended attributes supply the defaults: filterSearchResults makes
        // isFilterChildData() true unless the option sets it to false.
        DFDataTree tree = item(DFDataTree.class, "T", attrs);
        assertTrue(DFTermExpressions.isFilterChildData(a, tree));
        assertFalse(DFTermExpressions.isFilterChildData(DFTermExpressions.setFilterChildData(a, false), tree));
        assertFalse(DFTermExpressions.isLoadAllConvergentData(a, tree));
        // The attribute is restubbed only after the first check, and the next call sees it, even
        // with a null expression.
        when(attrs.getXAttribute("loadAllConvergent")).thenReturn("true");
        assertTrue(DFTermExpressions.isLoadAllConvergentData(null, tree));
    }

    @Test
    void b7_render() {
        DFField when = field("WHEN", f.items, mock(DFFieldDateCapability.class));
        Date day = new GregorianCalendar(2024, 0, 15).getTime();
        Date moment = new GregorianCalendar(2024, 0, 15, 10, 30).getTime();
        // A date at midnight prints in the default locale's medium date format. A date with a time
        // prints through Date.toString().
        assertEquals("WHEN = " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(day),
                createFieldOperatorValueExpr(Operators.EQUALS, when, null, day).toString());
        assertEquals("WHEN = " + moment, createFieldOperatorValueExpr(Operators.EQUALS, when, null, moment).toString());
        // Text is trimmed and its line breaks turn into spaces, so " two\nlines \n" prints as "two
        // lines".
        assertEquals("NAME = two lines", createFieldOperatorValueExpr(Operators.EQUALS, f.name, null, " two\nlines \n").toString());
        // The structure given as C1=CC=CC=C1 is expected to print as c1ccccc1.
        assertEquals("MOL substructure c1ccccc1", createFieldOperatorValueExpr(
                Operators.STRUCTURE_SUBSTRUCTURE, f.mol, null, new MarvinStructure("C1=CC=CC=C1")).toString());
        assertEquals("QTY between 1 and 5", createFieldOperatorValueExpr(Operators.BETWEEN, f.qty, null, 1, 5).toString());
        assertEquals("NAME in list a, b", createFieldOperatorValueExpr(Operators.IN_LIST, f.name, null, "a", "b").toString());

        // The result is 8, the length of "contains", matched without regard to case at the start
        // of the text. Text that does not start with it, or is empty, gives 0, and null throws
        // NullPointerException.
        assertEquals(8, Operators.CONTAINS.getStartingWithOperator("Contains abc"));
        assertEquals(0, Operators.CONTAINS.getStartingWithOperator("abc contains"));
        assertEquals(0, Operators.CONTAINS.getStartingWithOperator(""));
        assertThrows(NullPointerException.class, () -> Operators.CONTAINS.getStartingWithOperator(null));
    }

    @Test
    void b7_emptyValueKeepsOperator() {
        // An empty value still prints the operator, followed by a trailing space.
        assertEquals("NAME = ", createFieldOperatorValueExpr(Operators.EQUALS, f.name, null, "").toString());
        assertEquals("MOL substructure ", createFieldOperatorValueExpr(
                Operators.STRUCTURE_SUBSTRUCTURE, f.mol, null, new MarvinStructure("")).toString());
    }

    @Test
    void b7_notOverCompoundKeepsBrackets() {
        DFTermExpression and = createExprAndOr(Operators.AND, List.of(a, b), null);
        // A one-operand AND turned into NOT keeps the brackets around its compound operand.
        assertEquals("NOT (NAME = abc AND QTY > 5)",
                createExprAndOr(Operators.AND, List.of(and), null).changeOperator(Operators.NOT).toString());
    }

    @Test
    void b8_visit() {
        // Each term calls only its own visit method. visitExpression(a) happens once, from the
        // explicit a.accept(), so and.accept() does not descend into its operands, and ALL_DATA
        // triggers no visit at all.
        DFTermVisitor v = mock(DFTermVisitor.class);
        DFTermExpression and = createExprAndOr(Operators.AND, List.of(a, count), null);
        and.accept(v);
        a.accept(v);
        for (DFTerm t : a.getOperands()) {
            t.accept(v);
        }
        count.getOperands().get(0).accept(v);
        DFTermExpression.ALL_DATA.accept(v);
        verify(v).visitLogicalExpression(and);
        verify(v).visitExpression(a);
        verify(v).visitField((DFTermField) a.getOperands().get(0));
        verify(v).visitValue((DFTermValue) a.getOperands().get(1));
        verify(v).visitCount((DFTermCount) count.getOperands().get(0));
        verifyNoMoreInteractions(v);
    }
}
