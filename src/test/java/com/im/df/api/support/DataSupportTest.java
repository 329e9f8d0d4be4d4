/*
 * Tests the data-change support types against a mocked entity E. The types covered are update
 * descriptions and their refusals, nested insert row sets, update results and entity and relation
 * data events. Field initializers build entity, then its field container, then NAME, ID and AUTO
 * through field(), which registers each field in that container. The constructor then stubs the
 * entity to be valid, to own that container and to use ID as its id field. JUnit creates a fresh
 * instance per test, so stubs a test changes, such as entity validity, don't leak into other
 * tests.
 */
package com.im.df.api.support;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFRelationDataProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class DataSupportTest {

    /**
     * Both the mock name and getName give E, which matches the entity=E text expected from the
     * toString checks.
     */
    DFEntity entity = mock(DFEntity.class, "E");
    @SuppressWarnings("unchecked")
    DFContainer<DFField> fields = mock(DFContainer.class);
    /**
     * These run after entity and fields are set, since field() needs both. The constructor then
     * makes ID the entity's id field and AUTO an auto-required field.
     */
    DFField name = field("NAME"), id = field("ID"), auto = field("AUTO");

    DataSupportTest() {
        when(entity.isValid()).thenReturn(true);
        when(entity.getName()).thenReturn("E");
        when(entity.getFields()).thenReturn(fields);
        when(entity.getIdField()).thenReturn(id);
        when(auto.getRequired()).thenReturn(DFField.Required.AUTO);
    }

    /**
     * Makes a valid field of entity whose id and name are equal, and stubs the container so
     * findItemById returns it. Tests add extra fields the same way.
     */
    DFField field(String fieldId) {
        DFField f = mock(DFField.class);
        when(f.getId()).thenReturn(fieldId);
        when(f.getName()).thenReturn(fieldId);
        when(f.isValid()).thenReturn(true);
        when(f.getEntity()).thenReturn(entity);
        when(fields.findItemById(fieldId)).thenReturn(f);
        return f;
    }

    @Test
    void c5_updateDescription() {
        // A mutable map that is edited after create. The getValuesToUpdate assertion shows the
        // later edit doesn't reach the description.
        Map<String, Object> values = new HashMap<>(Map.of("NAME", "x"));
        DFUpdateDescription one = DFUpdateDescription.create(entity, 7, values);
        values.put("NAME", "changed");
        assertEquals(List.of(7), one.getRowIds());
        assertEquals(Map.of("NAME", "x"), one.getValuesToUpdate());
        assertEquals("DFUpdateDescription[entity=E,row(s)=[7]/NAME=x", one.toString());
        // createForAllIds keeps no row list, so getRowIds returns null rather than an empty list.
        DFUpdateDescription all = DFUpdateDescription.createForAllIds(entity, Map.of("NAME", "y"));
        assertNull(all.getRowIds());
        assertSame(entity, all.getEntity());
    }

    @Test
    void c5_refusedUpdates() {
        // FOREIGN is found in this entity's container, but its getEntity reports a different
        // entity.
        DFField foreign = field("FOREIGN");
        when(foreign.getEntity()).thenReturn(mock(DFEntity.class));
        DFField invalid = field("INVALID");
        when(invalid.isValid()).thenReturn(false);
        // Each key is refused with IllegalArgumentException: the id field, an auto-required field,
        // a field of another entity, an invalid field, and UNKNOWN. UNKNOWN was never registered,
        // so findItemById returns the Mockito default, null.
        for (String bad : List.of("ID", "AUTO", "FOREIGN", "INVALID", "UNKNOWN")) {
            assertThrows(IllegalArgumentException.class, () -> DFUpdateDescription.create(entity, 1, Map.of(bad, 1)), bad);
        }
        // An empty id list is refused, as is an empty values map on the next line.
        assertThrows(IllegalArgumentException.class, () -> DFUpdateDescription.create(entity, List.<Integer>of(), Map.of("NAME", 1)));
        assertThrows(IllegalArgumentException.class, () -> DFUpdateDescription.create(entity, 1, Map.of()));
        // A null single id fails with NullPointerException, not IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> DFUpdateDescription.create(entity, (Comparable<?>) null, Map.of("NAME", 1)));
        // Comes last because every later create would now fail for this reason alone.
        when(entity.isValid()).thenReturn(false);
        assertThrows(IllegalArgumentException.class, () -> DFUpdateDescription.create(entity, 1, Map.of("NAME", 1)));
    }

    @Test
    void c6_insertRowSets() {
        RowSetData set = new RowSetData("E1", "LOOKUP", null, Map.of());
        RowSetData.RowData data = set.getData();
        data.setValueForCurrentRow("A", 1); // starts the first row
        // Attached to the current first row under key R1, as the getDependents lookup shows. Its
        // own rows get one value, B.
        RowSetData.RelatedData dep = data.addDependentRowSet("E2", null, Map.of(), "A", "B", "L2", "R1");
        dep.getRows().getData().setValueForCurrentRow("B", 2);
        // Attached to the same first row under key R2, with entity E3 and lookup field L3.
        RowSetData.RelatedData req = data.addRequiredRowSet("E3", null, Map.of(), "A", "C", "L3", "R2");
        // Closes the first row and opens the second.
        data.startRow();
        data.setValueForCurrentRow("A", 3);
        // Reaches both existing rows. The row started next stays empty, so rows 0 and 1 get Z and
        // row 2 has no values.
        data.setValueForAllRows("Z", 0);
        // This empty third row still counts in getRowList.
        data.startRow();

        List<RowSetData.Row> rows = data.getRowList();
        assertEquals(3, rows.size());
        assertEquals(Map.of("A", 1, "Z", 0), rows.get(0).getValues());
        assertEquals(Map.of("A", 3, "Z", 0), rows.get(1).getValues());
        assertEquals(Map.of(), rows.get(2).getValues());
        assertSame(dep, rows.get(0).getDependents().get("R1"));
        assertSame(req, rows.get(0).getRequireds().get("R2"));
        assertEquals("E3", req.getRows().getEntityID());
        assertEquals("L3", req.getRows().getLookupFieldID());
        // Each row prints its value count indented two spaces, and a dependent set prints nested
        // under its row. The required set E3 produces no lines.
        assertEquals("E1\n  2 values\n    E2\n      1 values\n  2 values\n  0 values\n", set.toString());
    }

    @Test
    void c7_results() {
        // The arguments are schema, id and duplicate flag. No exception is attached.
        DFUpdateInfo info = DFUpdateInfo.create("s", 5, true);
        assertEquals(5, info.getId());
        assertTrue(info.isDuplicate());
        assertNull(info.getException());
        assertEquals("DFUpdateInfo[schema: s, id: 5,duplicate=true]", info.toString());
        Exception ex = new Exception();
        // An error result keeps the exception and has no id.
        DFUpdateInfo error = DFUpdateInfo.createError(ex);
        assertSame(ex, error.getException());
        assertNull(error.getId());

        // Built from ids, one changed row is counted per id, and the ids double as original ids.
        DFUpdateResult byIds = new DFUpdateResult(List.of(1, 2));
        assertTrue(byIds.isSuccessful());
        assertEquals(2, byIds.getChangedRowsCount());
        assertEquals(List.of(1, 2), byIds.getOriginalIds());
        // Built from an exception, the result is unsuccessful with zero changed rows.
        DFUpdateResult failed = new DFUpdateResult(ex);
        assertFalse(failed.isSuccessful());
        assertEquals(0, failed.getChangedRowsCount());
        // Insertion order fixes getChangedRowsIds to 3 then 4.
        Map<Object, Map<String, Object>> original = new LinkedHashMap<>();
        original.put(3, Map.of("A", 1));
        original.put(4, Map.of("A", 2));
        DFUpdateResult byData = new DFUpdateResult(original);
        assertEquals(2, byData.getChangedRowsCount());
        assertEquals(List.of(3, 4), byData.getChangedRowsIds());
        // With new ids given, changed ids report the new values 30 and 40, while getOriginalIds
        // keeps 3 and 4.
        DFUpdateResult remapped = new DFUpdateResult(original, List.of(30, 40), List.of(3, 4));
        assertEquals(List.of(30, 40), remapped.getChangedRowsIds());
        assertEquals(List.of(3, 4), remapped.getOriginalIds());
        // A plain count of zero changed rows still counts as successful.
        assertTrue(new DFUpdateResult(0).isSuccessful());
    }

    @Test
    void c12_dataEvents() {
        DFEntityDataProvider edp = mock(DFEntityDataProvider.class);
        when(edp.getEntity()).thenReturn(entity);
        // Given only a provider, the event covers all data. Its ids field comes from the entity's
        // id field (ID) and its field set is empty.
        DFEntityDataEvent all = new DFEntityDataEvent(edp);
        assertTrue(all.isAllData());
        assertEquals("ID", all.getIdsFieldID());
        assertEquals(Set.of(), all.getFieldsIds());
        assertEquals("DFEntityDataEvent[entity=E,All data]", all.toString());

        List<Integer> ids = new ArrayList<>(List.of(1, 2));
        // Explicit ids, ids field OTHER and changed field NAME.
        DFEntityDataEvent some = new DFEntityDataEvent(edp, ids, "OTHER", List.of("NAME"));
        assertFalse(some.isAllData());
        assertEquals("OTHER", some.getIdsFieldID());
        // getIds returns a view that refuses changes.
        assertThrows(UnsupportedOperationException.class, () -> some.getIds().clear());
        assertEquals("DFEntityDataEvent[entity=E,ids=[1, 2]]", some.toString());

        DFRelationDataProvider rdp = mock(DFRelationDataProvider.class);
        DFRelationDataEvent rel = new DFRelationDataEvent(rdp, ids, name);
        assertSame(rdp, rel.getSource());
        // Unlike getIds above, the relation event returns the very list it was given.
        assertSame(ids, rel.getRowIDs());
        assertSame(name, rel.getChangedField());
    }
}
