/*
 * Checks how values of the first selected row are gathered across a two-level data tree made
 * entirely of Mockito mocks. The field initializers and the constructor wire one result set, rs,
 * to a parent vertex state and a child vertex state, with the child reached through a single edge.
 * Each state registers itself with rs as it is created. The initializers therefore depend on
 * declaration order: rs must exist before state() runs.
 */
package com.im.df.api.ddl;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFResultSet.VertexState;
import com.im.df.api.dml.VertexStates;
import com.im.df.api.support.SelectionDescription;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

// A tree PARENT -> CHILD, one field on each, row 1 selected in PARENT and row 10 in CHILD
class DataFirstSelectedRowTest {

    DFDataTree tree = mock(DFDataTree.class);
    DFResultSet rs = mock(DFResultSet.class);
    DFEntity parent = mock(DFEntity.class), child = mock(DFEntity.class);
    DFDataTree.Vertex parentV = vertex(parent), childV = vertex(child);
    VertexState parentVS = state(parentV, 1), childVS = state(childV, 10);
    DFField p = field(parent, "P"), c = field(child, "C");

    DataFirstSelectedRowTest() {
        DFDataTree.Edge edge = mock(DFDataTree.Edge.class);
        when(edge.getDestination()).thenReturn(childV);
        when(parentV.getEdges()).thenReturn(List.of(edge));
        when(tree.getRootVertex()).thenReturn(parentV);
        // Any request for the default result set with true returns the shared rs, whatever the
        // second argument is.
        when(tree.getDefaultResultSet(eq(true), any())).thenReturn(rs);
        when(rs.getDataTree()).thenReturn(tree);
        when(rs.getRootVertexState()).thenReturn(parentVS);
    }

    DFDataTree.Vertex vertex(DFEntity e) {
        DFDataTree.Vertex v = mock(DFDataTree.Vertex.class);
        when(v.getEntity()).thenReturn(e);
        return v;
    }

    VertexState state(DFDataTree.Vertex v, Integer selectedId) {
        VertexState vs = mock(VertexState.class);
        when(vs.getResultSet()).thenReturn(rs);
        when(rs.getVertexState(v)).thenReturn(vs);
        // The selected ids are given as a one-element list holding the id passed in.
        doReturn(List.of(selectedId)).when(vs).getSelectedRowsIds();
        return vs;
    }

    static DFField field(DFEntity e, String id) {
        DFField f = mock(DFField.class);
        when(f.getEntity()).thenReturn(e);
        when(f.getId()).thenReturn(id);
        return f;
    }

    @Test
    void c11_firstSelectedRow() {
        // The stubs match only these exact id lists, one-field sets and the DEV_NULL environment,
        // so the helper must ask each vertex for its own fields only. The child stub also returns
        // an extra column X that must not reach the merged result.
        when(parentVS.getData(List.of(1), Set.of(p), DFEnvironmentRO.DEV_NULL)).thenReturn(Map.of(1, Map.of("P", "a")));
        when(childVS.getData(List.of(10), Set.of(c), DFEnvironmentRO.DEV_NULL)).thenReturn(Map.of(10, Map.of("C", "b", "X", "y")));

        assertSame(childVS, VertexStates.findVertexState(parentVS, c));
        // Values from both rows are merged into one map keyed by field id, and X is filtered out
        // because it was not requested.
        assertEquals(Map.of("P", "a", "C", "b"), DFDataTrees.getDataForFirstSelectedRow(tree, List.of(p, c)));

        // With ids 10 and 11 and selection index 1, the first selected row resolves to the second
        // id, 11.
        when(childVS.getSize()).thenReturn(2);
        doReturn(List.of(10, 11)).when(childVS).getIds();
        when(childVS.getSelection()).thenReturn(SelectionDescription.create(1));
        assertEquals(11, VertexStates.getIDForFirstSelectedRow(childVS, false).get());
    }

    @Test
    void c11_rowsMissingOrUnselected() {
        // An empty field list returns an empty map without touching the tree at all.
        assertEquals(Map.of(), DFDataTrees.getDataForFirstSelectedRow(tree, List.of()));
        verifyNoInteractions(tree);
        // no row back for PARENT, nothing selected in CHILD
        when(parentVS.getData(anyList(), anySet(), any())).thenReturn(Map.of());
        doReturn(List.of()).when(childVS).getSelectedRowsIds();
        // Neither gap raises an error. The merge yields an empty map, and the child is never asked
        // for data.
        assertEquals(Map.of(), DFDataTrees.getDataForFirstSelectedRow(tree, List.of(p, c)));
        verify(childVS, never()).getData(anyList(), anySet(), any());
        // A field whose entity sits on no vertex of the tree yields no vertex state.
        assertNull(VertexStates.findVertexState(parentVS, field(mock(DFEntity.class), "Z")));
    }
}
