package com.im.df.api.ddl;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.dml.DFResultSet;

import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.List;

/**
 * Structural linkage of entities, forming the basis for a Data Form, that is,
 * it defines a set of relationships between several entities.
 */
public interface DFDataTree extends DFScriptParent {

    public static final String PROP_VIEWS = "views";
    public static final String PROP_QUERIES = "queries";

    /**
     * Graph vertex of a data tree. Holds items from associated entity.
     */
    public interface Vertex {

        public static final String PROP_EDGES = "edges";
        public static final String PROP_VALID = "valid";

        public DFEntity getEntity();

        public DFDataTree getDataTree();

        /**
         * Incoming relationship.
         */
        public Edge getIncomingEdge();

        /**
         * Lists edges (outgoing relationships).
         */
        public List<Edge> getEdges();

        public Edge addEdge(DFRelationship.Direction direction, DFEnvironmentRW env);

        public void removeEdge(Edge edge, DFEnvironmentRW env);

        /**
         * Is this vertex and incoming edge (relationship) valid? Returns false
         * is for example entity referenced from vertex was deleted.
         */
        public boolean isValid();

        /**
         * Adds property change listener.
         */
        public void addPropertyChangeListener(PropertyChangeListener listener);

        /**
         * Removes property change listener.
         */
        public void removePropertyChangeListener(PropertyChangeListener listener);
    }

    /**
     * Graph edge of a data tree. Holds incoming or outgoing relationship
     * associated with entities.
     */
    public interface Edge {

        public DFRelationship.Direction getRelationshipDir();

        public Vertex getOrigin();

        public Vertex getDestination();
    }

    /**
     * Represents vertex or path starting by vertex (more precisely, by vertex's
     * incoming edge).
     */
    public final class Path {

        private final Vertex vertex;
        private final Vertex firstVertex;
        private final Vertex lastVertex;
        private final ImmutableList<Edge> edges;

        /**
         * Throws NullPointerException for a null vertex and IllegalArgumentException when the
         * vertex reports a different data tree. The message text is built even when the check
         * passes.
         */
        private static void validateVertex(DFDataTree dataTree, Vertex vertex) {
            Preconditions.checkNotNull(vertex, "The vertex can not be null");
            Preconditions.checkArgument(dataTree.equals(vertex.getDataTree()),
                    MessageFormat.format("The vertex {0} not belongs to data tree {1}", vertex, dataTree));
        }

        private static void validateEdges(DFDataTree dataTree, List<Edge> edges) {
            // A null or empty list is rejected with IllegalArgumentException. Only the first
            // edge's origin is checked for membership in the tree; the sequence check below ties
            // the later edges to it.
            Preconditions.checkArgument(edges != null && !edges.isEmpty(), "The path cannot be null or empty");
            validateVertex(dataTree, edges.get(0).getOrigin());
            // check that the edges follow each other in sequence
            Vertex lastVertex = null;
            for (Edge e : edges) {
                if (lastVertex != null) {
                    // Each edge must start where the previous one ended. A->B, B->C passes; A->B,
                    // C->D fails with IllegalStateException rather than IllegalArgumentException.
                    Preconditions.checkState(lastVertex.equals(e.getOrigin()), "The edges are not in sequence");
                }
                lastVertex = e.getDestination();
            }
        }

        /**
         * Creates vertex path.
         */
        public static Path create(DFDataTree dataTree, Vertex vertex) {
            validateVertex(dataTree, vertex);
            // A vertex path always carries an empty edge list, so getEdges never returns null.
            return new Path(vertex, ImmutableList.<Edge>of());
        }

        /**
         * Creates edge path.
         */
        public static Path create(DFDataTree dataTree, List<Edge> edges) {
            validateEdges(dataTree, edges);
            // The copy means later changes to the caller's list do not alter this path.
            return new Path(null, ImmutableList.copyOf(edges));
        }

        /**
         * Exactly one form is used: a non-null vertex with no edges, or a null vertex with at
         * least one edge. The factories guarantee the edge list is non-empty.
         */
        private Path(Vertex vertex, ImmutableList<Edge> edges) {
            this.vertex = vertex;
            // find first & last vertex
            if (vertex != null) {
                firstVertex = vertex;
                lastVertex = vertex;
            } else {
                // For edges A->B and B->C, the first vertex is A and the last is C.
                firstVertex = edges.get(0).getOrigin();
                lastVertex = edges.get(edges.size() - 1).getDestination();
            }
            this.edges = edges;
        }

        /**
         * Gets vertex (used for paths consisted with vertex only).
         */
        public Vertex getVertex() {
            return vertex;
        }

        /**
         * Gets first vertex.
         */
        public Vertex getFirstVertex() {
            return firstVertex;
        }

        /**
         * Gets the last vertex.
         */
        public Vertex getLastVertex() {
            return lastVertex;
        }

        /**
         * Gets sequential edges for paths consisted with edges.
         */
        public ImmutableList<Edge> getEdges() {
            return edges;
        }

        /**
         * Equality uses only vertex and edges. The first and last vertices are derived from them,
         * so hashCode and equals stay consistent.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(vertex, edges);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Path other = (Path) obj;
            return Objects.equal(this.vertex, other.vertex)
                    && Objects.equal(this.edges, other.edges);
        }
    }

    /**
     * Gets view storage.
     */
    public DFContainer<DFView> getViews();

    /**
     * Gets query storage.
     */
    public DFContainer<DFQuery> getQueries();

    /**
     * Gets root vertex of a tree.
     */
    public Vertex getRootVertex();

    /**
     * Defined type-safe handle which can be used for weak referencing of this
     * item.
     */
    @Override
    public Handle<DFDataTree> getHandle();

    /**
     * Gets default result set for this data tree.
     *
     * @param applyForm return attribute set refering to the default form
     * (managed under the same collaboration in this DataTree)
     */
    public DFResultSet getDefaultResultSet(boolean applyForm, DFEnvironmentRO env);

    @Override
    public DFSchema getSchema();
}
