/*
 * Tests CalculableGroovyTemplate and CalcTemplate against a mocked schema. The schema has a master
 * entity with fields ID and MW and a child entity with fields VAL and T. Template variables are
 * bound to FieldDetails that either read a field of the evaluated row or aggregate child values
 * reached through relationship REL. children() must run before evaluating such a variable, because
 * it wires the relationship, both data providers and the child rows. CalcTemplate fills {n}
 * patterns from row values and reports bad fields through a DFStatusDisplayer installed via
 * MockLookup, which resetLookup undoes after each test.
 */
package com.im.df.api.support;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;

import com.im.commons.progress.DFStatusDisplayer;
import com.im.df.api.MockLookup;
import com.im.df.api.capabilities.DFFieldCalculatedCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldValueWrapperCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFRelationDataProvider;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.dml.calculated.DFWrappedValue;
import com.im.df.api.support.CalculableGroovyTemplate.CalcOperation;
import com.im.df.api.support.CalculableGroovyTemplate.FieldDetails;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SupportCalculatedTest {

    /**
     * Shared by both entities, because entity() stubs getSchema with it. It must therefore be
     * initialized before master and child.
     */
    private final DFSchema schema = mock(DFSchema.class);
    private final DFEntity master = entity();
    private final DFEntity child = entity();
    private final DFField id = field(master, "ID");
    private final DFField mw = field(master, "MW");
    private final DFField val = field(child, "VAL");
    private final DFField text = field(child, "T");
    private final DFSchemaDataProvider sdp = mock(DFSchemaDataProvider.class);
    private final DFRelationDataProvider rdp = mock(DFRelationDataProvider.class);
    private final DFEntityDataProvider edp = mock(DFEntityDataProvider.class);

    /**
     * Each entity gets its own field container mock, which field() then fills by id.
     */
    private DFEntity entity() {
        DFEntity e = mock(DFEntity.class);
        DFContainer<?> fields = mock(DFContainer.class);
        doReturn(fields).when(e).getFields();
        when(e.getSchema()).thenReturn(schema);
        return e;
    }

    /**
     * Goes through e.getFields() to reach that entity's container and stubs findItemById to return
     * the new field. doReturn is needed because the wildcard container type would not accept a
     * DFField in thenReturn.
     */
    private static DFField field(DFEntity e, String fieldId) {
        DFField f = mock(DFField.class);
        DFContainer<?> fields = e.getFields();
        doReturn(f).when(fields).findItemById(fieldId);
        when(f.getId()).thenReturn(fieldId);
        when(f.getName()).thenReturn(fieldId);
        when(f.getEntity()).thenReturn(e);
        when(f.isValid()).thenReturn(true);
        return f;
    }

    /** Master row 7 has children 1, 2, 3; the provider answers out of order and without row 2. */
    private void children(Comparable<?>... ids) {
        // Wires REL's forward direction from master ID to child VAL, and routes the schema's data
        // provider to rdp for that direction and to edp for the child entity.
        DFRelationship rel = mock(DFRelationship.class);
        DFRelationship.Direction fwd = mock(DFRelationship.Direction.class);
        DFContainer<?> rels = mock(DFContainer.class);
        doReturn(rels).when(schema).getRelationships();
        doReturn(rel).when(rels).findItemById("REL");
        when(rel.getForward()).thenReturn(fwd);
        when(fwd.getSrcField()).thenReturn(id);
        when(fwd.getDestField()).thenReturn(val);
        when(schema.getDataProvider()).thenReturn(sdp);
        when(master.getIdField()).thenReturn(id);
        when(sdp.getRelationshipDataProvider(fwd)).thenReturn(rdp);
        when(sdp.getEntityDataProvider(child)).thenReturn(edp);
        // Related ids of master row 7 are the ids passed in. With no ids, the list is empty.
        doReturn(List.of(ids)).when(rdp).getRelatedIds(7, null, null);
        Map<Comparable<?>, Map<String, Object>> rows = new LinkedHashMap<>();
        // Row 3 is put before row 1. The ordered results below show values follow the related ids
        // 1, 2, 3, not this map's order.
        rows.put(3, Map.of("VAL", 4.0, "T", "z"));
        rows.put(1, Map.of("VAL", 2.0, "T", "x"));
        // Any ids and fields get the same two rows back.
        doReturn(rows).when(edp).getWrappedData(any(), any());
    }

    /**
     * A master-side variable reading child field fieldId through REL, combined by op.
     */
    private FieldDetails viaRel(String fieldId, CalcOperation op) {
        return new FieldDetails(master, fieldId, "REL", op, null, null);
    }

    /**
     * Arguments alternate between a variable name and its FieldDetails. An odd count would index
     * past the end of the array.
     */
    private CalculableGroovyTemplate template(String script, Class<?> returnType, Object... varsAndDetails) {
        Map<String, FieldDetails> mapping = new HashMap<>();
        for (int i = 0; i < varsAndDetails.length; i += 2) {
            mapping.put((String) varsAndDetails[i], (FieldDetails) varsAndDetails[i + 1]);
        }
        return new CalculableGroovyTemplate(master, new FieldInfo.Script(script), mapping, returnType);
    }

    @AfterEach
    void resetLookup() {
        // Resets MockLookup with no instances, undoing the status displayer that
        // messageTemplateErrors installs.
        MockLookup.setInstances();
    }

    @Test
    void e4_formula() throws Exception {
        // mw reads MW from the row: 100.5 * 2 = 201.0. getParams lists the row fields the formula
        // reads.
        CalculableGroovyTemplate t = template("mw * 2", Double.class,
                "mw", new FieldDetails(master, mw, null, CalcOperation.SINGLE, null, null));
        assertEquals(201.0, t.getValue(Map.of("MW", 100.5)).getUnwrappedValue());
        assertArrayEquals(new DFField[]{mw}, t.getParams());
    }

    @Test
    void childAggregationAndScriptHelpers() throws Exception {
        // Children are 1, 2 and 3, but only 1 (VAL 2.0, T x) and 3 (VAL 4.0, T z) have data.
        // Traced: s = 6.0 so sum(s, 1) = 7.0; a = 3.0; avg(l) = 3.0; divide(s, 0) prints empty;
        // one = 2.0; c = x,z; ln = [2.0, null, 4.0]. each walks l and ln by position, so it yields
        // two pairs.
        children(1, 2, 3);
        CalculableGroovyTemplate t = template(
                "def pairs = []; each(l, ln) { x, y -> pairs << \"$x/$y\" }\n"
                + "concat('|', sum(s, 1), a, avg(l), divide(s, 0), one, c, ln, pairs)", String.class,
                "s", viaRel("VAL", CalcOperation.SUM), "a", viaRel("VAL", CalcOperation.AVG),
                "l", viaRel("VAL", CalcOperation.LIST), "ln", viaRel("VAL", CalcOperation.LIST_NULLS),
                "c", viaRel("T", CalcOperation.STR_CAT), "one", viaRel("VAL", CalcOperation.SINGLE));
        // Evaluation is lazy: the value is not ready until getUnwrappedValue is called.
        DFWrappedValue value = t.getValue(Map.of("ID", 7));
        assertFalse(value.isValueReady());
        assertEquals("7.0|3.0|3.0||2.0|x,z|[2.0, null, 4.0]|[2.0/2.0, 4.0/null]", value.getUnwrappedValue());
        assertTrue(value.isValueReady());
        // a second calculated value of the same row reuses the children already read
        Map<String, Object> row = new HashMap<>(Map.of("ID", 7, "OTHER", value));
        assertEquals(6.0, template("s", Double.class, "s", viaRel("VAL", CalcOperation.SUM)).getValue(row).getUnwrappedValue());
        // One call across both templates proves the reuse. It depends on the earlier wrapped value
        // being present in the row map.
        verify(rdp, times(1)).getRelatedIds(7, null, null);
    }

    @Test
    void formulaEdgeCases() throws Exception {
        // With no children, SUM, AVG and SINGLE give null, LIST gives an empty list and STR_CAT an
        // empty string. Row data is never requested.
        children();
        CalculableGroovyTemplate none = template("[s, a, one, l, c].toString()", String.class,
                "s", viaRel("VAL", CalcOperation.SUM), "a", viaRel("VAL", CalcOperation.AVG),
                "one", viaRel("VAL", CalcOperation.SINGLE), "l", viaRel("VAL", CalcOperation.LIST), "c", viaRel("T", CalcOperation.STR_CAT));
        assertEquals("[null, null, null, [], ]", none.getValue(Map.of("ID", 7)).getUnwrappedValue());
        verifyNoInteractions(edp);
        // a failing or uncompilable script throws; an unconvertible result is returned raw
        assertThrows(ScriptException.class, () -> template("1 / 0", Double.class).getValue(Map.of()).getUnwrappedValue());
        // getTestValue evaluates at once, so an incomplete script fails on this call.
        assertThrows(ScriptException.class, () -> template("1 +", Double.class).getTestValue(Map.of()));
        assertEquals("abc", template("'abc'", Double.class).getValue(Map.of()).getUnwrappedValue());
        // 3.1 comes back as the Integer 3. In the next check each helper turns 1.5 into 1, so the
        // sum is 2.
        assertEquals(3, template("2.7 + 0.4", Integer.class).getValue(Map.of()).getUnwrappedValue());
        // the script helpers narrow to the return type
        assertEquals(2, template("sum(1.5) + sum(1.5)", Integer.class).getValue(Map.of()).getUnwrappedValue());
    }

    @Test
    void e5_testValues() throws Exception {
        children();
        CalculableGroovyTemplate t = template("s + mw", Double.class,
                "s", viaRel("VAL", CalcOperation.SUM), "mw", new FieldDetails(master, "MW", null, CalcOperation.SINGLE, null, null));
        // Test values are keyed by field id. The SUM variable takes the whole VAL list, so 1 + 2 +
        // 3 + 100.5 = 106.5.
        assertEquals(106.5, t.getTestValue(Map.of("VAL", List.of(1, 2, 3), "MW", 100.5)));

        DFDataConvertor toInt = mock(DFDataConvertor.class);
        // Converts an empty string to null and any other string to an Integer.
        when(toInt.convert(any(), any())).thenAnswer(a -> a.getArgument(0).equals("") ? null : Integer.valueOf((String) a.getArgument(0)));
        when(val.getConvertor()).thenReturn(toInt);
        FieldDetails vd = viaRel("VAL", CalcOperation.LIST);
        // The text is split on commas. The empty middle item converts to null and is left out,
        // giving {1, 2}.
        assertArrayEquals(new Object[]{1, 2}, vd.convertStringToTestValue("1,,2"));
        assertNull(vd.convertStringToTestValue(null));
        // NOPE is not in the child's container, so there is no field to convert with.
        assertNull(viaRel("NOPE", CalcOperation.LIST).convertStringToTestValue("1"));
    }

    @Test
    void e5_defaultTestValueOfFieldGivenById() {
        // A float field defaults to the text 1.0.
        when(mw.getCapabilities()).thenReturn(List.of(mock(DFFieldFloatCapability.class)));
        assertEquals("1.0", new FieldDetails(master, "MW", null, CalcOperation.SINGLE, null, null).getDefaultTestValue());
        // a wrapped calculated field counts by its calculated type; no type gives null
        DFFieldCalculatedCapability calc = mock(DFFieldCalculatedCapability.class);
        when(calc.getTypeCapability()).thenReturn(mock(DFFieldIntegerCapability.class));
        // The wrapper capability is passed over and the calculated capability's integer type
        // decides, giving 1.
        when(id.getCapabilities()).thenReturn(List.of(mock(DFFieldValueWrapperCapability.class), calc));
        assertEquals("1", new FieldDetails(master, id, null, CalcOperation.SINGLE, null, null).getDefaultTestValue());
        // val has no stubbed capabilities, so Mockito's empty list leaves no type.
        assertNull(new FieldDetails(master, val, null, CalcOperation.SINGLE, null, null).getDefaultTestValue());
    }

    @Test
    void e6_messageTemplate() throws Exception {
        // Parameter names are resolved against master's fields.
        CalcTemplate t = CalcTemplate.create("http://x/{0}?q={1}", new String[]{"ID", "MW"}, master);
        assertTrue(t.isValid());
        DFWrappedValue wrapped = mock(DFWrappedValue.class);
        when(wrapped.getUnwrappedValue()).thenReturn("a&b");
        // The wrapped MW value is unwrapped first. Its & comes out as %26, while the space in the
        // ID value stays as it is.
        assertEquals("http://x/a b?q=a%26b", t.getValue(Map.of("ID", "a b", "MW", wrapped)));
        assertArrayEquals(new DFField[]{id, mw}, t.getParams());
        // a format element reads the value itself; a plain one its text
        assertEquals("12345-7", CalcTemplate.create("{0}-{1,number,#}", new DFField[]{id, mw}).getValue(Map.of("ID", 12345, "MW", 7.0)));
    }

    @Test
    void messageTemplateErrors() {
        // Collects every text passed to setStatusText so the error message can be checked.
        List<String> status = new ArrayList<>();
        MockLookup.setInstances(new DFStatusDisplayer() {
            @Override
            public void setStatusText(String s) {
                status.add(s);
            }
        });
        // An unknown field name makes the template invalid with no params. getValue then returns
        // an empty string, and a message naming the field and its position is reported.
        CalcTemplate unknown = CalcTemplate.create("{0}", new String[]{"NOPE"}, master);
        assertEquals("", unknown.getValue(Map.of()));
        assertFalse(unknown.isValid());
        assertEquals("Field NOPE used as parameter 0 does not exist", status.get(0));
        assertEquals(0, unknown.getParams().length);
        // A null pattern still counts as valid and renders as an empty string.
        CalcTemplate noPattern = CalcTemplate.create(null, new String[]{"ID"}, master);
        assertTrue(noPattern.isValid());
        assertEquals("", noPattern.getValue(Map.of("ID", 1)));
        CalcTemplate tooFew = CalcTemplate.create("{0} {1}", new String[]{"ID"}, master);
        // Checked twice: a second call fails again rather than returning a stored result.
        for (int i = 0; i < 2; i++) {
            assertThrows(IllegalArgumentException.class, () -> tooFew.getValue(Map.of("ID", 1)));
        }

        CalcTemplate t = CalcTemplate.create("{0}-{1}", new DFField[]{id, mw});
        // A HashMap is used because Map.of rejects null values.
        Map<String, Object> nullMw = new HashMap<>(Map.of("ID", 1));
        nullMw.put("MW", null);
        // A null parameter value makes the whole result an empty string.
        assertEquals("", t.getValue(nullMw));
        // A missing MW key throws, unlike the null value above.
        assertThrows(IllegalArgumentException.class, () -> t.getValue(Map.of("ID", 1)));
        // Built from fields, the pattern is checked at creation: {2} needs three fields but only
        // two are given.
        assertThrows(IllegalArgumentException.class, () -> CalcTemplate.create("{0} {2}", new DFField[]{id, mw}));
        // A null field is rejected at creation, as is an invalid one two lines below.
        assertThrows(IllegalArgumentException.class, () -> CalcTemplate.create("{0}", new DFField[]{null}));
        when(mw.isValid()).thenReturn(false);
        assertThrows(IllegalArgumentException.class, () -> CalcTemplate.create("{0}", new DFField[]{mw}));
        // The lambda also calls isValid, so this does not pin whether create or isValid throws.
        assertThrows(IllegalArgumentException.class, () -> CalcTemplate.create("{0}", new String[]{"MW"}, master).isValid());
    }
}
