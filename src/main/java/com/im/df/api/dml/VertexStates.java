/*
 * Static helpers that read a result set's vertex states. One finds the state of the vertex whose
 * entity owns a field; the other turns the lowest selected row index into that row's ID.
 */
package com.im.df.api.dml;

import com.google.common.base.Optional;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.util.DIFUtilities;

import java.util.List;

/**
 * Utility methods for Vertex state.
 */
public final class VertexStates {

    private VertexStates () {}

    //~ Methods ----------------------------------------------------------------------------------------------------------------------------

    /** Find a vertex's state for given a field */
    public static DFResultSet.VertexState findVertexState (DFResultSet.VertexState vs, DFField field) {
        final DFResultSet resultSet = vs.getResultSet();
        // Searches the data tree from its root for the field's entity, and gives null rather than
        // a state when that entity is not in the tree.
        DFDataTree.Vertex vertex =
            DIFUtilities.findEntityInDataTree(resultSet.getDataTree().getRootVertex(), field.getEntity());

        return vertex == null ? null : resultSet.getVertexState(vertex);
    }

    /** Get the ID of the first user selected row. */
    public static Optional<Comparable<?>> getIDForFirstSelectedRow (DFResultSet.VertexState vs, boolean useSubSelection) {
        if (vs.getSize() == 0) {
            return Optional.absent();
        }

        // XXX: Implement for multi-selection
        final List<? extends Comparable<?>> ids = vs.getIds();

        SelectionDescription selection = vs.getSelection();
        // The sub-selection replaces the main one only when requested and not empty.
        if (useSubSelection && !selection.getSubSelection().isEmpty()) {
            selection = selection.getSubSelection();
        }
        if (!selection.isEmpty()) {
            // Only the lowest selected index counts. It must fall inside the ID list, so index 3
            // with 3 IDs gives absent.
            int minIndex = selection.getMinSelectionIndex();
            if ((minIndex >= 0) && (minIndex < ids.size())) {
                return Optional.<Comparable<?>> of(ids.get(minIndex));
            }
        }
        return Optional.absent();
    }
}
