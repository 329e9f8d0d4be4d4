/*
 * Static helpers for data tree vertices. prettyPrintTree walks a vertex's edges depth first,
 * writing each entity name with the relation type of its incoming edge into one shared
 * StringBuilder. Each level is indented by a growing prefix. DataTreeLevelComparator orders
 * vertices by depth, counted by following incoming edges up to a given root.
 */
package com.im.df.api.dml;

import com.google.common.annotations.Beta;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFRelationship;

import java.util.Comparator;
import java.util.List;

/**
 * Utilities for {@link DFDataTree.Vertex}
 */
public final class Vertices {

    private Vertices () {
        // Throwing makes even a reflective call of the private constructor fail.
        throw new AssertionError("Utility methods only. No instances supposed.");
    }

    //~ Methods ----------------------------------------------------------------------------------------------------------------------------

    /** Returns a prettyprinted tree with <code>vertex</code> as root. */
    @Beta public static String prettyPrintTree (final DFDataTree.Vertex vertex) {
        // The buffer starts with a newline, so the tree begins on a fresh line.
        return prettyPrintTree("", vertex, true, new StringBuilder("\n"));
    }

    private static String prettyPrintTree (String prefix, final DFDataTree.Vertex vertex, boolean isTail, final StringBuilder sb) {
        final String name = vertex.getEntity().getName() + " (" + getRelationType(vertex) + ")";
        // "+- " marks the last child of a parent, "|- " the others.
        sb.append(prefix).append(isTail ? "+- " : "|- ").append(name).append('\n');
        final List<DFDataTree.Vertex> children = Lists.transform(vertex.getEdges(), new Function<DFDataTree.Edge, DFDataTree.Vertex>() {

            @Override public DFDataTree.Vertex apply (DFDataTree.Edge edge) {
                return edge.getDestination();
            }
        });
        // Below a last child there is no sibling, so spaces replace the bar. For root R with
        // children A and B, A and B print after "    ", and A's children print after "    |   ".
        String newPrefix = prefix + (isTail ? "    " : "|   ");
        // Every child but the last is drawn as non-tail; with no children neither branch runs.
        for (int i = 0; i < children.size() - 1; i++) {
            prettyPrintTree(newPrefix, children.get(i), false, sb);
        }
        if (children.size() > 0) {
            prettyPrintTree(newPrefix, children.get(children.size() - 1), true, sb);
        }
        // Every call returns the whole buffer; only the outermost return is used.
        return sb.toString();
    }

    private static String getRelationType (DFDataTree.Vertex vertex) {
        final DFDataTree.Edge incomingEdge = vertex.getIncomingEdge();
        // A root has no incoming edge, so it prints as "Name ()".
        final DFRelationship.Type type = (incomingEdge == null) ? null : incomingEdge.getRelationshipDir().getType();
        if (type == null) {
            return "";
        } else {
            String typeS;
            switch (type) {
                case MANY_TO_MANY:
                    typeS = "M:N";
                    break;
                case MANY_TO_ONE:
                    typeS = "M:1";
                    break;
                case ONE_TO_MANY:
                    typeS = "1:M";
                    break;
                case ONE_TO_ONE:
                    typeS = "1:1";
                    break;
                default:
                    // Reached only for a relationship type not listed above.
                    throw new AssertionError();
            }
            return typeS;
        }
    }

    //~ Inner Classes ----------------------------------------------------------------------------------------------------------------------

    /**
     * Compares two {@link DFDataTree.Vertex} to see the hierarchy in the given data tree.
     */
    public static final class DataTreeLevelComparator implements Comparator<DFDataTree.Vertex> {

        private final DFDataTree.Vertex rootVertex;

        public DataTreeLevelComparator (final DFDataTree.Vertex rootVertex) {
            this.rootVertex = rootVertex;
        }

        //~ Methods ------------------------------------------------------------------------------------------------------------------------

        @Override public int compare (final DFDataTree.Vertex o1, final DFDataTree.Vertex o2) {
            // Negative when o1 is shallower than o2.
            return getLevel(o1) - getLevel(o2);
        }

        private int getLevel (DFDataTree.Vertex v) {
            int level = 0;
            // Stops only on reaching the root by identity, so v must be the root or lie below it.
            // For example, a grandchild of the root gives 2.
            while (v != rootVertex) {
                v = v.getIncomingEdge().getOrigin();
                level++;
            }
            return level;
        }
    }
}
