/*
 * Checks the insert, delete and path-update descriptions, row data, and the helpers that find
 * result sets, entity data providers and the first selected id. All of them run against a small
 * schema of Mockito mocks. The field initialisers build three entities that report the shared
 * schema. They also build one relationship whose forward and reverse directions both report it as
 * their owner. The constructor then makes the schema list only that relationship. Each test builds
 * fresh descriptions from these fixtures and asserts on them only through their public methods.
 */
package com.im.df.api.dml;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFRelationship.Direction;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFDataTreeDataProvider.IdPathPair;
import com.im.df.api.dml.DFDataTreeDataProvider.PathUpdateDescription;
import com.im.df.api.dml.DFDataTreeDataProvider.VertexUpdateResult;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.SelectionDescription;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class DataDescriptionsTest {

    // ORDERS --(forward, many to one)--> CUSTOMER, reverse one to many
    DFSchema schema = mock(DFSchema.class);
    /**
     * Java runs field initialisers in textual order, so schema must be declared above these calls
     * because entity() stubs getSchema() with it. Each mock is also given its id as its Mockito
     * name, which makes failure messages readable.
     */
    DFEntity orders = entity("ORDERS"), customer = entity("CUSTOMER"), other = entity("OTHER");
    /**
     * rel has to exist before fwd and rev are built, because dir() stubs each direction's
     * getOwner() with it. Declared later, it would still be null at that point.
     */
    DFRelationship rel = mock(DFRelationship.class);
    /**
     * fwd and rev mirror each other. fwd runs from an ORDERS field to a CUSTOMER field as
     * MANY_TO_ONE, rev runs from CUSTOMER back to ORDERS as ONE_TO_MANY, and only fwd reports
     * isForward true.
     */
    Direction fwd = dir(orders, customer, DFRelationship.Type.MANY_TO_ONE, true);
    Direction rev = dir(customer, orders, DFRelationship.Type.ONE_TO_MANY, false);

    /**
     * The constructor body runs after every field initialiser, so fwd and rev are already built
     * when rel is stubbed to return them.
     */
    DataDescriptionsTest() {
        when(rel.getId()).thenReturn("R");
        when(rel.getForward()).thenReturn(fwd);
        when(rel.getReverse()).thenReturn(rev);
        // The annotation is needed because mock(DFContainer.class) can only yield a raw container,
        // which is assigned here to a generic type.
        @SuppressWarnings("unchecked")
        DFContainer<DFRelationship> rels = mock(DFContainer.class);
        when(rels.getItems()).thenReturn(List.of(rel));
        when(schema.getRelationships()).thenReturn(rels);
    }

    /**
     * The helper builds an entity mock whose id and schema are the only stubbed answers. Every
     * other call returns Mockito defaults.
     */
    DFEntity entity(String id) {
        DFEntity e = mock(DFEntity.class, id);
        when(e.getId()).thenReturn(id);
        when(e.getSchema()).thenReturn(schema);
        return e;
    }

    /**
     * The helper builds a field mock that reports only its entity, which is enough for a direction
     * to tell its source and destination entities apart.
     */
    DFField field(DFEntity e) {
        DFField f = mock(DFField.class);
        when(f.getEntity()).thenReturn(e);
        return f;
    }

    /**
     * Each direction gets two fresh field mocks, so fwd and rev never share a field object even
     * though they join the same two entities.
     */
    Direction dir(DFEntity src, DFEntity dest, DFRelationship.Type type, boolean forward) {
        DFField s = field(src), d = field(dest);
        Direction dir = mock(Direction.class);
        when(dir.getSrcField()).thenReturn(s);
        when(dir.getDestField()).thenReturn(d);
        when(dir.getType()).thenReturn(type);
        when(dir.isForward()).thenReturn(forward);
        when(dir.getOwner()).thenReturn(rel);
        return dir;
    }

    @Test
    void c1_insertDescription() {
        // create() holds the first row, with QTY 5, and insertRow() appends a second, with QTY 6.
        // List equality is order-sensitive, so the rows must come back in the order they were
        // added.
        DFInsertDescription order = DFInsertDescription.create(orders, Map.of("QTY", 5));
        DFInsertDescription.InsertRow second = order.insertRow(Map.of("QTY", 6));
        assertEquals(List.of(Map.of("QTY", 5), Map.of("QTY", 6)),
                order.getInsertedRows().stream().map(DFInsertDescription.InsertRow::getValues).toList());
        // Asking for the description's own entity returns the same object. Asking for another
        // entity returns a new description that shares the insertion set.
        assertSame(order, order.createDescription(orders));
        DFInsertDescription cust = order.createDescription(customer);
        DFInsertDescription.InsertRow custRow = cust.insertRow(Map.of("NAME", "Ann"));

        // Linking the first order row to custRow through fwd is expected to record the inverse
        // link on custRow under rev, as the next assertions show.
        order.getFirstRow().connectRow(fwd, custRow);
        // Linking to the plain id 7 instead of to a row lands in getConnectedRows(), not in
        // getRelatedRows().
        second.connectRow(fwd, 7);
        assertEquals(Set.of(custRow), order.getFirstRow().getRelatedRows().get(fwd));
        assertEquals(Set.of(order.getFirstRow()), custRow.getRelatedRows().get(rev));
        assertEquals(Map.of(fwd, 7), second.getConnectedRows());
        // The insertion set is keyed by entity id, while getRelatedData() is keyed by relationship
        // id, here "R".
        assertEquals(Map.of("ORDERS", order, "CUSTOMER", cust), order.getInsertionSet());
        assertEquals(order.getInsertionSet(), cust.getInsertionSet());
        assertSame(cust, order.getRelatedData().get("R"));
        assertSame(cust, order.createDescription(customer));

        // Only the ORDERS side, whose outgoing link is MANY_TO_ONE, lists fwd as required.
        // CUSTOMER lists nothing.
        assertEquals(Set.of(fwd), order.getRequiredRelations());
        assertEquals(Set.of(), cust.getRequiredRelations());

        // After setRowID() alone, getRowID() still throws IllegalStateException. It returns 11
        // only once update info carrying 11 has been attached.
        second.setRowID(11);
        assertThrows(IllegalStateException.class, second::getRowID);
        second.setUpdateInfo(DFUpdateInfo.create(null, 11, false));
        assertEquals(11, second.getRowID());
    }

    @Test
    void c1_addRelatedDataRegistersUnderItsOwnEntity() {
        DFInsertDescription order = DFInsertDescription.create(orders, Map.of());
        DFInsertDescription cust = DFInsertDescription.create(customer);
        // The link here goes through rev, whose source is CUSTOMER, yet cust is still filed under
        // its own entity id in the insertion set.
        order.addRelatedData(rev, cust);
        assertEquals(Map.of("ORDERS", order, "CUSTOMER", cust), order.getInsertionSet());
    }

    @Test
    void c1_addRelatedDataRules() {
        DFInsertDescription order = DFInsertDescription.create(orders);
        DFInsertDescription cust = DFInsertDescription.create(customer);
        order.addRelatedData(fwd, cust);
        order.addRelatedData(fwd, cust); // the same again is a no-op
        // The size is 2, for the ORDERS and CUSTOMER entries, so repeating the same link added
        // nothing.
        assertEquals(2, cust.getInsertionSet().size());

        DFInsertDescription stranger = DFInsertDescription.create(other);
        // OTHER is neither end of fwd, so the link is refused. A second CUSTOMER description for a
        // relationship that already has one is refused as well.
        assertThrows(IllegalArgumentException.class, () -> stranger.addRelatedData(fwd, cust));
        DFInsertDescription otherCustomer = DFInsertDescription.create(customer);
        assertThrows(IllegalArgumentException.class, () -> order.addRelatedData(rev, otherCustomer));
    }

    @Test
    void c2_deleteDescription() {
        // The test hands over a mutable set. addRows() returns the new row count, which is 3
        // because {1, 2} and {2, 3} share the row 2.
        DFDeleteDescription cust = DFDeleteDescription.create(customer, new HashSet<>(Set.of(1, 2)));
        assertEquals(3, cust.addRows(Set.of(2, 3)));
        // The shared DELETE_ALL_RELATED marker is not stored itself. A fresh description of type
        // ALL takes its place, targets ORDERS and is controlled by fwd, the opposite of the
        // direction it was added under.
        cust.addDeleteRelated(rev, DFDeleteDescription.DELETE_ALL_RELATED);
        DFDeleteDescription all = cust.getDeleteRelated().get(rev);
        assertNotSame(DFDeleteDescription.DELETE_ALL_RELATED, all);
        assertEquals(DFDeleteDescription.Type.ALL, all.getType());
        assertSame(orders, all.getTargetEntity());
        assertSame(fwd, all.getControllingRelation());
        assertEquals(Set.of(cust, all), cust.getDeletionSet());
        // A second entry for the same direction throws IllegalStateException, and a description of
        // type ALL refuses explicit rows.
        assertThrows(IllegalStateException.class, () -> cust.addDeleteRelated(rev, DFDeleteDescription.DELETE_NONE));
        assertThrows(IllegalStateException.class, () -> all.addRows(Set.of(4)));

        DFDeleteDescription order = DFDeleteDescription.create(orders, new HashSet<>(Set.of(10)));
        DFDeleteDescription parent = DFDeleteDescription.create(customer, new HashSet<>(Set.of(1)));
        // An existing description is stored as it is, receives fwd as its controlling relation,
        // and from then on uses the very same deletion set object as its parent.
        parent.addDeleteRelated(rev, order);
        assertSame(order, parent.getDeleteRelated().get(rev));
        assertSame(fwd, order.getControllingRelation());
        assertSame(parent.getDeletionSet(), order.getDeletionSet());
        assertEquals(Set.of(parent, order), order.getDeletionSet());
        // The child's getAllRelations() reports the link it was attached under, mapping rev to the
        // child itself.
        assertEquals(Map.of(rev, order), order.getAllRelations());
    }

    @Test
    void c2_deleteNoneStaysNone() {
        DFDeleteDescription cust = DFDeleteDescription.create(customer, new HashSet<>(Set.of(1)));
        // The DELETE_NONE marker is likewise replaced by a NONE description aimed at ORDERS. The
        // shared marker itself stays NONE.
        cust.addDeleteRelated(rev, DFDeleteDescription.DELETE_NONE);
        DFDeleteDescription none = cust.getDeleteRelated().get(rev);
        assertEquals(DFDeleteDescription.Type.NONE, none.getType());
        assertSame(orders, none.getTargetEntity());
        assertEquals(DFDeleteDescription.Type.NONE, DFDeleteDescription.DELETE_NONE.getType());
    }

    @Test
    void c3_pathUpdate() {
        DFDataTree tree = mock(DFDataTree.class);
        DFDataTree.Vertex vertex = mock(DFDataTree.Vertex.class);
        when(vertex.getDataTree()).thenReturn(tree);
        DFDataTree.Path path = DFDataTree.Path.create(tree, vertex);
        // a and b are two distinct fields of the same entity, so they become two separate value
        // entries.
        DFField a = field(orders), b = field(orders);
        Map<DFField, Object> values = new HashMap<>();
        values.put(b, "x");

        // The chain mixes single and bulk value adds, and both ways of adding a path: an id with a
        // path, and a ready-made IdPathPair.
        PathUpdateDescription.Builder builder = PathUpdateDescription.builder()
                .addValue(a, null).addValues(values).addPath(1, path).addPath(IdPathPair.create(2, path));
        PathUpdateDescription update = builder.build();
        // This add comes after build(), and the built update still holds only ids 1 and 2, so the
        // built update is not affected by later use of the builder.
        builder.addPath(3, path);
        // A null value is kept as an entry whose value is null rather than being dropped.
        assertNull(update.getValues().get(a).getValue());
        assertEquals("x", update.getValues().get(b).getValue());
        // Ids 1 and 2 share one path, so getPaths() is a one-element set.
        assertEquals(ImmutableSet.of(path), update.getPaths());
        assertEquals(Set.of(IdPathPair.create(1, path), IdPathPair.create(2, path)), update.getIdPathPairs());
        assertFalse(update.isEmpty());
        // An update that has values but no paths counts as empty.
        assertTrue(PathUpdateDescription.builder().addValue(a, 1).build().isEmpty());
        assertNotEquals(IdPathPair.create(1, path), IdPathPair.create(1, null));
        // A null path throws NullPointerException, either in addPath() or in build(), since
        // assertThrows wraps both calls.
        assertThrows(NullPointerException.class, () -> PathUpdateDescription.builder().addPath(1, null).build());

        VertexUpdateResult inserted = VertexUpdateResult.createInsertResult(5, vertex, Map.of("Q", 1));
        assertEquals(VertexUpdateResult.Type.INSERT, inserted.getType());
        assertEquals(5, inserted.getId());
        assertEquals(VertexUpdateResult.Type.UPDATE, VertexUpdateResult.createUpdateResult(5, vertex, Map.of()).getType());
    }

    @Test
    void c4_rowData() {
        Map<String, Object> values = new HashMap<>();
        values.put("A", "x");
        values.put("B", null);
        // The null value for B is dropped. That is why the count is 1, hasValueFor("B") is false,
        // and the row equals, and hashes like, one built from A alone.
        DFRowData row = DFRowData.create(1, values);
        assertEquals(1, row.getValuesCount());
        assertFalse(row.hasValueFor("B"));
        assertEquals(DFRowData.create(1, Map.of("A", "x")), row);
        assertEquals(DFRowData.create(1, Map.of("A", "x")).hashCode(), row.hashCode());
        assertNotEquals(DFRowData.create(2, Map.of("A", "x")), row);
        // toString() lists only the kept values, and a null id is refused with
        // NullPointerException.
        assertEquals("RowData [id=1,values={A=x}]", row.toString());
        assertThrows(NullPointerException.class, () -> DFRowData.create(null, Map.of()));
    }

    @Test
    void c10_resultSetsAndCounts() {
        DFDataTree tree = mock(DFDataTree.class);
        DFResultSet rs = mock(DFResultSet.class);
        // The stub answers for a first argument of true and any second argument. forView() is
        // expected to reach the same result set through the view's data tree.
        when(tree.getDefaultResultSet(eq(true), any())).thenReturn(rs);
        DFView view = mock(DFView.class);
        when(view.getDataTree()).thenReturn(tree);
        assertSame(rs, DFResultSets.forDataTree(tree));
        assertSame(rs, DFResultSets.forView(view));

        DFSchemaDataProvider sdp = mock(DFSchemaDataProvider.class);
        DFEntityDataProvider edp = mock(DFEntityDataProvider.class);
        // The stubs chain entity to schema, schema to data provider, and data provider to entity
        // data provider. find(vs) is expected to reach the same provider through the state's
        // vertex and that vertex's entity.
        when(schema.getDataProvider()).thenReturn(sdp);
        when(sdp.getEntityDataProvider(orders)).thenReturn(edp);
        DFResultSet.VertexState vs = mock(DFResultSet.VertexState.class);
        DFDataTree.Vertex vertex = mock(DFDataTree.Vertex.class);
        when(vs.getVertex()).thenReturn(vertex);
        when(vertex.getEntity()).thenReturn(orders);
        assertSame(edp, DFEntityDataProviders.find(orders));
        assertSame(edp, DFEntityDataProviders.find(vs));

        when(edp.getEntity()).thenReturn(orders);
        // any() makes every call return 42, whatever argument getRowCount(edp) passes on.
        when(edp.getRowCount(any())).thenReturn(42);
        assertEquals(42, DFEntityDataProviders.getRowCount(edp));
    }

    @Test
    void c11_firstSelectedIdRules() {
        DFResultSet.VertexState vs = mock(DFResultSet.VertexState.class);
        List<Integer> ids = ImmutableList.of(10, 11, 12);
        doReturn(ids).when(vs).getIds();
        // getSize() is not stubbed yet, so it returns 0, and no id is found even though getIds()
        // holds three.
        assertFalse(VertexStates.getIDForFirstSelectedRow(vs, false).isPresent()); // empty state
        when(vs.getSize()).thenReturn(3);
        // The selection combines create(0, 2) with create(2). With the flag false the expected id
        // is 10, which sits at index 0. With the flag true it is 12, at index 2.
        when(vs.getSelection()).thenReturn(SelectionDescription.create(SelectionDescription.create(0, 2), SelectionDescription.create(2)));
        assertEquals(10, VertexStates.getIDForFirstSelectedRow(vs, false).get());
        assertEquals(12, VertexStates.getIDForFirstSelectedRow(vs, true).get());
        // Index 5 lies past the three ids, so nothing is returned. An EMPTY selection also returns
        // nothing.
        when(vs.getSelection()).thenReturn(SelectionDescription.create(5));
        assertFalse(VertexStates.getIDForFirstSelectedRow(vs, true).isPresent());
        when(vs.getSelection()).thenReturn(SelectionDescription.EMPTY);
        assertFalse(VertexStates.getIDForFirstSelectedRow(vs, false).isPresent());
    }
}
