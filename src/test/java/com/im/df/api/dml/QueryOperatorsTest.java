/*
 * Tests the operator catalogue in Operators, which operators a structure field offers, and how the
 * built-in operators parse operand text and decide which fields they accept. The operands come
 * from the QueryFakes fields. One test registers an extra OperatorProvider through MockLookup, so
 * an after-each hook clears the lookup again to keep that provider out of later tests.
 */
package com.im.df.api.dml;

import static com.im.df.api.dml.Operators.*;
import static com.im.df.api.dml.QueryFakes.field;
import static com.im.df.api.dml.QueryFakes.item;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.im.df.api.MockLookup;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class QueryOperatorsTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own fakes.
     */
    private final QueryFakes f = new QueryFakes();

    @AfterEach
    void resetLookup() {
        // Calling setInstances() with no arguments removes any provider that a test registered.
        MockLookup.setInstances();
    }

    @Test
    void b9_catalogue() {
        // getAll() returns a new mutable list on each call, so clearing one result leaves later
        // calls full.
        List<DFOperator> all = getAll();
        assertTrue(all.containsAll(List.of(AND, OR, NOT, EQUALS, EQUALS_FOR_DECIMALS, CONTAINS, STARTS_WITH,
                LESS_THAN, GREATER_THAN, BETWEEN, IN_LIST)));
        assertTrue(all.containsAll(getAllStructural()));
        all.clear();
        assertNotSame(all, getAll());
        assertFalse(getAll().isEmpty());

        DFOperator own = mock(DFOperator.class);
        // Operators supplied by a looked-up provider join the catalogue returned by getAll().
        OperatorProvider provider = () -> List.of(own);
        MockLookup.setInstances(provider);
        assertTrue(getAll().contains(own));

        // These comparisons use List equality, so the order of each group is part of what is
        // expected.
        assertEquals(List.of(AND, OR, NOT), getAllLogical());
        assertEquals(List.of(STRUCTURE_SUBSTRUCTURE, STRUCTURE_SIMILARITY, STRUCTURE_EXACT, STRUCTURE_PERFECT,
                STRUCTURE_SUPERSTRUCTURE, STRUCTURE_EXACT_FRAGMENT), getAllStructural());
        assertEquals(List.of(STRUCTURE_SUBSTRUCTURE, STRUCTURE_EXACT), getMarkushStructural());
        assertEquals(List.of(STRUCTURE_SUPERSTRUCTURE), getQueryStructural());
        assertTrue(isAndOr(AND) && isAndOr(OR));
        // isAndOr(null) is expected to return false rather than throw.
        assertFalse(isAndOr(NOT) || isAndOr(EQUALS) || isAndOr(null));
    }

    @Test
    void b9_structuralOperatorsOfAField() {
        // A null field and a non-structure field both give an empty list.
        assertEquals(List.of(), getAllStructural(null));
        assertEquals(List.of(), getAllStructural(f.name));
        // For a field whose entity has the structure capability, that capability's supported
        // operators are used. Here it is restubbed to offer only the query structurals.
        when(f.structure.supportedOperators()).thenReturn(getQueryStructural());
        assertEquals(getQueryStructural(), getAllStructural(f.mol));
        DFEntity plain = item(DFEntity.class, "PLAIN");
        // An entity without that capability falls back to the full structural list.
        assertEquals(getAllStructural(), getAllStructural(field("MOL", plain, mock(DFFieldStructureCapability.class))));
    }

    @Test
    void b9_parseOperands() {
        // An integer field trims the text before parsing it. A text field keeps the raw text,
        // spaces and commas included.
        assertArrayEquals(new Object[] {42}, EQUALS.parseOperands(f.qty, " 42"));
        assertArrayEquals(new Object[] {" a, b"}, EQUALS.parseOperands(f.name, " a, b"));
        assertArrayEquals(new Object[] {2.5}, EQUALS_FOR_DECIMALS.parseOperands(f.price, "2.5"));
        // BETWEEN splits on the comma into two typed values, 1 and 5.
        assertArrayEquals(new Object[] {1, 5}, BETWEEN.parseOperands(f.qty, "1, 5"));
        // IN_LIST drops the brackets, splits on commas and honours double quotes, so b,c stays one
        // value. Blank text gives no values.
        assertArrayEquals(new Object[] {"a", "b,c"}, IN_LIST.parseOperands(f.name, "(a, \"b,c\")"));
        assertArrayEquals(new Object[0], IN_LIST.parseOperands(f.name, " "));
        // AND takes no operands, so it ignores the text and accepts a null field.
        assertArrayEquals(new Object[0], AND.parseOperands(null, "x"));
        DFField flag = field("FLAG", f.items, mock(DFFieldBooleanCapability.class));
        assertArrayEquals(new Object[] {true}, EQUALS.parseOperands(flag, "TRUE"));
        DFField day = field("DAY", f.items, mock(DFFieldDateCapability.class));
        // GregorianCalendar months start at 0, so this date is 15 January, matching the text
        // "2024-01-15".
        Date jan15 = new GregorianCalendar(2024, 0, 15).getTime();
        assertArrayEquals(new Object[] {jan15}, EQUALS.parseOperands(day, "2024-01-15"));
        assertInstanceOf(MarvinStructure.class, STRUCTURE_EXACT.parseOperands(f.mol, "c1ccccc1")[0]);

        // The message quotes the raw text and the operator's lower-case name.
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> BETWEEN.parseOperands(f.qty, "1"));
        assertEquals("Cannot read \"1\" as the values of the operator between.", ex.getMessage());
        assertThrows(IllegalArgumentException.class, () -> EQUALS.parseOperands(f.qty, "x"));
        assertThrows(IllegalArgumentException.class, () -> EQUALS.parseOperands(flag, "yes"));
        assertThrows(IllegalArgumentException.class, () -> EQUALS.parseOperands(day, "15/01"));
        assertThrows(IllegalArgumentException.class, () -> STRUCTURE_EXACT.parseOperands(f.mol, "not a molecule"));
    }

    @Test
    void b9_acceptableFields() {
        // EQUALS accepts text and integer fields but not decimal or structure fields, which have
        // EQUALS_FOR_DECIMALS and the structural operators.
        assertTrue(EQUALS.isFieldAcceptableAsOperand(f.name) && EQUALS.isFieldAcceptableAsOperand(f.qty));
        assertFalse(EQUALS.isFieldAcceptableAsOperand(f.price) || EQUALS.isFieldAcceptableAsOperand(f.mol));
        assertTrue(EQUALS_FOR_DECIMALS.isFieldAcceptableAsOperand(f.price));
        assertFalse(EQUALS_FOR_DECIMALS.isFieldAcceptableAsOperand(f.qty));
        assertTrue(CONTAINS.isFieldAcceptableAsOperand(f.name) && STARTS_WITH.isFieldAcceptableAsOperand(f.name));
        assertFalse(CONTAINS.isFieldAcceptableAsOperand(f.qty));
        assertTrue(LESS_THAN.isFieldAcceptableAsOperand(f.price) && BETWEEN.isFieldAcceptableAsOperand(f.qty));
        assertFalse(GREATER_THAN.isFieldAcceptableAsOperand(f.name));
        // IN_LIST accepts even a structure field but refuses null. Logical operators and ALL_DATA
        // accept no field.
        assertTrue(IN_LIST.isFieldAcceptableAsOperand(f.mol));
        assertFalse(IN_LIST.isFieldAcceptableAsOperand(null));
        assertTrue(STRUCTURE_SIMILARITY.isFieldAcceptableAsOperand(f.mol));
        assertFalse(STRUCTURE_SIMILARITY.isFieldAcceptableAsOperand(f.name));
        assertFalse(AND.isFieldAcceptableAsOperand(f.name) || ALL_DATA.isFieldAcceptableAsOperand(f.name));
    }
}
