/*
 * Tests SelectionDescription and SortDirective. SelectionDescription holds sorted row indexes with
 * an optional sub-selection and supports union, intersection, complement, clamped moves and
 * remapping by row ids. SortDirective holds ordered field sorts, merges and removes fields, parses
 * from text and takes its null placement from the schema. The sort tests share one mocked entity
 * with fields Name and Mol Weight. schemaPlacesNulls must be called first to give that entity a
 * schema and a field container.
 */
package com.im.df.api.support;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.capabilities.DBSchemaCapability.NullPositionAfterOrdering;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListSelectionModel;

import org.junit.jupiter.api.Test;

class SupportSelectionTest {

    /**
     * Rows may be given in any order. The check two lines below shows iteration is ascending.
     */
    private static SelectionDescription sel(Integer... rows) {
        return SelectionDescription.create(new ArrayList<>(Arrays.asList(rows)));
    }

    /**
     * Collects rows in the order forEach visits them, which is ascending.
     */
    private static List<Integer> rows(SelectionDescription s) {
        List<Integer> l = new ArrayList<>();
        s.forEach(l::add);
        return l;
    }

    @Test
    void e1_selections() {
        SelectionDescription s = sel(8, 1, 2, 3, 7);
        // Rows print one-based: 1, 2, 3 become 2-4, and 7, 8 become 8-9.
        assertEquals("2-4,8-9", s.toStringSimple(true));
        assertEquals(List.of(1, 2, 3, 7, 8), rows(s));
        assertEquals(5, s.getSelectedRowsCount());
        assertEquals(sel(1, 2, 3, 5, 7, 8), SelectionDescription.union(s, SelectionDescription.create(5)));
        // create(2, 4) is an inclusive range, so {1,2,3,7,8} ∩ {2,3,4} = {2,3}, which matches
        // create(2, 3).
        assertEquals(SelectionDescription.create(2, 3), SelectionDescription.intersection(s, SelectionDescription.create(2, 4)));
        assertEquals(sel(1, 7, 8), SelectionDescription.complement(s, SelectionDescription.create(2, 4)));
        // Shifts {1,2,3,7,8} by 2 within 20 rows, giving {3,4,5,9,10}.
        assertEquals(sel(3, 4, 5, 9, 10), SelectionDescription.move(s, 2, 20));

        // Row 12 is not selected, so it is dropped from the sub-selection.
        SelectionDescription withSub = SelectionDescription.create(s, sel(3, 7, 12));
        assertEquals(sel(3, 7), withSub.getSubSelection());
        // Positions within the sorted selection: row 3 is at index 2 and row 7 at index 3.
        assertEquals(sel(2, 3), withSub.getRelativeSubSelection());
        assertEquals(sel(3, 7), SelectionDescription.convertToAbsoluteSubSelection(s, List.of(2, 3)));

        // remap by ids: b and c move, d is gone
        SelectionDescription remapped = SelectionDescription.create(sel(1, 2, 3), List.of("a", "b", "c", "d"), List.of("c", "x", "b"));
        // Old rows 1, 2, 3 hold ids b, c, d. In the new list c sits at 0 and b at 2, and d is
        // absent.
        assertEquals(sel(0, 2), remapped);
    }

    @Test
    void e1_staleSingleRowFallsBackInsideNewIds() {
        List<String> oldIds = List.of("a", "b", "c", "d");
        // Row 9 has no id among the four old ids. The result is 2, the last index of the three new
        // rows.
        SelectionDescription moved = SelectionDescription.create(SelectionDescription.create(9), oldIds, List.of("d", "x", "b"));
        assertEquals(SelectionDescription.create(2), moved);
        // a found single row follows its id; a vanished one deselects; nothing to map from gives row 0
        assertEquals(SelectionDescription.create(2), SelectionDescription.create(SelectionDescription.create(1), oldIds, List.of("d", "x", "b")));
        // Row 2 holds id c, which is absent from the new ids.
        assertSame(SelectionDescription.EMPTY, SelectionDescription.create(SelectionDescription.create(2), oldIds, List.of("d", "x", "b")));
        // An empty selection with new ids selects row 0.
        assertEquals(SelectionDescription.create(0), SelectionDescription.create(SelectionDescription.EMPTY, oldIds, List.of("q")));
        // An empty new id list leaves no row to select.
        assertSame(SelectionDescription.EMPTY, SelectionDescription.create(SelectionDescription.create(0), oldIds, List.of()));
        // whole list over the same ids keeps the selection and carries the sub-selection
        SelectionDescription all = SelectionDescription.create(SelectionDescription.create(0, 3), SelectionDescription.create(0));
        // With the ids reversed, the full range stays and id a's sub-selection moves to row 3.
        assertEquals(SelectionDescription.create(SelectionDescription.create(0, 3), SelectionDescription.create(3)),
                SelectionDescription.create(all, oldIds, List.of("d", "c", "b", "a")));
    }

    @Test
    void selectionShapesAndBounds() {
        // Rows 4, 5, 6 form one unbroken run.
        assertTrue(sel(4, 5, 6).isSingleInterval());
        assertEquals(0, SelectionDescription.EMPTY.getSelectedRowsCount());
        // A negative index answers false rather than throwing.
        assertFalse(SelectionDescription.EMPTY.isSelectedIndex(-1));
        // A range whose start exceeds its end is refused, as is a negative row on the next line.
        assertThrows(IllegalArgumentException.class, () -> SelectionDescription.create(3, 1));
        assertThrows(IllegalArgumentException.class, () -> SelectionDescription.create(-1));
        // No rows selected in the list model gives the EMPTY instance itself.
        assertSame(SelectionDescription.EMPTY, SelectionDescription.create(SelectionDescription.EMPTY, new DefaultListSelectionModel()));
        // move clamps at both ends; an empty selection enters from the edge it leaves
        assertEquals(sel(7, 9), SelectionDescription.move(sel(2, 4), 10, 10));
        assertEquals(sel(0, 2), SelectionDescription.move(sel(2, 4), -5, 10));
        // An empty selection moved forward starts at row 0. Moved backward, it starts at the last
        // row, 9.
        assertEquals(SelectionDescription.create(0), SelectionDescription.move(SelectionDescription.EMPTY, 1, 10));
        assertEquals(SelectionDescription.create(9), SelectionDescription.move(SelectionDescription.EMPTY, -1, 10));
        // With zero rows, nothing can be selected.
        assertSame(SelectionDescription.EMPTY, SelectionDescription.move(sel(2), 1, 0));
        // empty selections drop any sub-selection
        assertSame(SelectionDescription.EMPTY, SelectionDescription.create(SelectionDescription.EMPTY, sel(1)));
        // The sub-selection takes part in equals.
        assertNotEquals(SelectionDescription.create(sel(1, 2), sel(1)), sel(1, 2));
    }

    // Fields of one entity in a schema that places nulls first
    private final DFEntity entity = mock(DFEntity.class);
    @SuppressWarnings("unchecked")
    private final DFContainer<DFField> fields = mock(DFContainer.class);
    /**
     * Ids differ from the display names, so parsing by id and by name can be told apart.
     */
    private final DFField name = field("0123456789abcdef0123456789ABCDEF", "Name");
    private final DFField mw = field("fedcba9876543210fedcba9876543210", "Mol Weight");

    /**
     * Unlike the helper in DataSupportTest, this one doesn't register the field. schemaPlacesNulls
     * stubs the container lookups.
     */
    private DFField field(String id, String fieldName) {
        DFField f = mock(DFField.class);
        when(f.getId()).thenReturn(id);
        when(f.getName()).thenReturn(fieldName);
        when(f.getEntity()).thenReturn(entity);
        return f;
    }

    /**
     * A null pos leaves the schema with no capabilities, which exercises the default null
     * placement.
     */
    private void schemaPlacesNulls(NullPositionAfterOrdering pos) {
        DFSchema schema = mock(DFSchema.class);
        DBSchemaCapability cap = mock(DBSchemaCapability.class);
        when(cap.getNullPositionAfterOrdering()).thenReturn(pos);
        List<DFCapability> caps = pos == null ? List.of() : List.of(cap);
        when(schema.getCapabilities()).thenReturn(caps);
        when(entity.getSchema()).thenReturn(schema);
        when(entity.getFields()).thenReturn(fields);
        when(fields.getItems()).thenReturn(List.of(name, mw));
        when(fields.findItemById(name.getId())).thenReturn(name);
        when(fields.findItemById(mw.getId())).thenReturn(mw);
    }

    @Test
    void e2_sorts() {
        schemaPlacesNulls(NullPositionAfterOrdering.ORDER_NULL_FIRST);
        // Merging adds mw descending after name ascending.
        SortDirective sd = SortDirective.merge(SortDirective.create(name, true), mw, false);
        assertEquals(List.of(name, mw), sd.getFields());
        assertFalse(sd.getSorts().get(1).isAscending());
        assertEquals(NullPositionAfterOrdering.ORDER_NULL_FIRST, sd.getNullPositionAfterOrdering());
        assertEquals("SortDirective[0[Name(Asc)]1[Mol Weight(Desc)]]", sd.toString());
        // Parsed from id and direction pairs separated by commas.
        assertEquals(sd, SortDirective.parse(entity, name.getId() + " ASC," + mw.getId() + " DESC"));
        // Lower-case mol weight still finds the field named Mol Weight.
        assertEquals(SortDirective.create(mw, false), SortDirective.parse(entity, "mol weight DESC"));
        assertEquals(SortDirective.create(mw, false), SortDirective.removeFields(sd, List.of(name)));
    }

    @Test
    void sortRules() {
        schemaPlacesNulls(null);
        // With no DBSchemaCapability, nulls are placed by the database default.
        assertEquals(NullPositionAfterOrdering.ORDER_NULL_BY_DB_DEFAULT, SortDirective.create(name, true).getNullPositionAfterOrdering());
        // merging an existing field changes its direction in place
        SortDirective sd = SortDirective.create(new DFField[]{name, mw}, new boolean[]{true, true});
        // Name keeps its first position, and only its direction changes.
        SortDirective flipped = SortDirective.merge(sd, name, false);
        assertEquals(List.of(name, mw), flipped.getFields());
        assertFalse(flipped.getSorts().get(0).isAscending());
        // The order of fields matters for equality.
        assertNotEquals(SortDirective.create(new DFField[]{mw, name}, new boolean[]{true, true}), sd);
        // Removing every field returns the EMPTY instance itself.
        assertSame(SortDirective.EMPTY, SortDirective.removeFields(sd, List.of(name, mw)));
        // Field and direction arrays must have the same length.
        assertThrows(IllegalArgumentException.class, () -> SortDirective.create(new DFField[]{name}, new boolean[0]));
        // unknown ids are skipped, unknown names and null give EMPTY, only "ASC" ascends
        assertEquals(SortDirective.create(mw, true), SortDirective.parse(entity, "00000000000000000000000000000000 ASC," + mw.getId() + " ASC"));
        assertSame(SortDirective.EMPTY, SortDirective.parse(entity, "Nope ASC"));
        assertSame(SortDirective.EMPTY, SortDirective.parse(entity, null));
        // The name matches, but lower-case asc gives a descending sort.
        assertEquals(SortDirective.create(name, false), SortDirective.parse(entity, "Name asc"));
    }
}
