/*
 * Declares how data laid out along DFDataTree paths is read, validated and updated, plus the value
 * types that carry an update in and its outcome out. A caller fills a
 * PathUpdateDescription.Builder with field values and id–path pairs, builds an immutable
 * description, and passes it to validate or updateData. Both answer with maps keyed by IdPathPair,
 * and updateData's lists hold VertexUpdateResult values tagged INSERT or UPDATE.
 */
package com.im.df.api.dml;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTree.Path;
import com.im.df.api.ddl.DFDataTree.Vertex;
import com.im.df.api.ddl.DFField;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Controller used to edit and retrieve data stored in a graph
 */
public interface DFDataTreeDataProvider {
    public DFLockable getLockable();

    public DFSchemaDataProvider getSchemaDataProvider();

    public DFDataTree getDataTree();

    public ImmutableMap<IdPathPair, ImmutableList<VertexUpdateResult>> updateData(PathUpdateDescription pathUpdate, DFEnvironmentRW env);

    public ImmutableMap<IdPathPair, ImmutableList<String>> validate(PathUpdateDescription pathUpdate);

    /**
     * Pairs a row id with a tree path, with value equality over both parts, so that pairs with an
     * equal id and an equal path collapse to one map key or set element.
     */
    public static final class IdPathPair {
        public static IdPathPair create(final Comparable<?> id, final Path path) {
            return new IdPathPair(id, path);
        }

        private final Comparable<?> id;
        private final Path path;

        private IdPathPair(final Comparable<?> id, final Path path) {
            this.id = id;
            this.path = path;
        }

        public Comparable<?> getId() {
            return id;
        }

        public Path getPath() {
            return path;
        }

        @Override
        public int hashCode() {
            // Guava's Objects.hashCode and Objects.equal accept null, so a pair with a null id or
            // path still hashes and compares without throwing.
            return Objects.hashCode(id, path);
        }

        @Override
        public boolean equals(final Object obj) {
            if(obj == null) {
                return false;
            }
            if(getClass() != obj.getClass()) {
                return false;
            }
            final IdPathPair other = (IdPathPair) obj;
            return Objects.equal(this.id, other.id) && Objects.equal(this.path, other.path);
        }

    }

    /**
     * Holds one map of field values and one set of id–path pairs, with the distinct paths derived
     * from those pairs at construction.
     */
    public static final class PathUpdateDescription {
        public static final class Builder {
            /**
             * Keyed by field, so a second value for the same field replaces the first and the last
             * call wins.
             */
            private final Map<DFField, ValueWrapper> values = Maps.newHashMap();
            private final Set<IdPathPair> paths = Sets.newHashSet();

            public Builder addValue(final DFField field, final Object value) {
                addValueInternal(field, value);
                return this;
            }

            /**
             * Each entry is wrapped the same way as in addValue, so null values in the map are
             * accepted.
             */
            public Builder addValues(final Map<? extends DFField, Object> values) {
                for(final Entry<? extends DFField, Object> entry : values.entrySet()) {
                    addValueInternal(entry.getKey(), entry.getValue());
                }
                return this;
            }

            private void addValueInternal(final DFField field, final Object value) {
                values.put(field, new ValueWrapper(value));
            }

            public Builder addPath(final Comparable<?> id, final Path path) {
                paths.add(new IdPathPair(id, path));
                return this;
            }

            public Builder addPath(final IdPathPair idPath) {
                paths.add(idPath);
                return this;
            }

            /**
             * The builder stays usable after build; the constructor copies its collections, so
             * later additions leave a built description unchanged.
             */
            public PathUpdateDescription build() {
                return new PathUpdateDescription(values, paths);
            }
        }

        /**
         * This intermediate class is needed to allow null values
         */
        public static final class ValueWrapper {
            /**
             * Guava immutable maps reject null values, so the map holds a non-null wrapper whose
             * getValue may return null.
             */
            private final Object value;

            private ValueWrapper(final Object value) {
                this.value = value;
            }

            public Object getValue() {
                return value;
            }
        }

        public static Builder builder() {
            return new Builder();
        }

        private final ImmutableMap<DFField, ValueWrapper> values;

        private final ImmutableSet<Path> paths;
        private final ImmutableSet<IdPathPair> idPathPairs;

        /**
         * ImmutableMap.copyOf and ImmutableSet.copyOf throw on a null key or element, so a null
         * field or null pair added to the builder fails here.
         */
        private PathUpdateDescription(final Map<? extends DFField, ? extends ValueWrapper> values, final Set<? extends IdPathPair> idPathPairs) {
            this.values = ImmutableMap.copyOf(values);
            this.idPathPairs = ImmutableSet.copyOf(idPathPairs);

            // Distinct paths only: pairs (1, p) and (2, p) give idPathPairs of size 2 but paths
            // {p}.
            final ImmutableSet.Builder<Path> builder = ImmutableSet.builder();
            for(final IdPathPair p : idPathPairs) {
                builder.add(p.getPath());
            }
            this.paths = builder.build();
        }

        public ImmutableMap<DFField, ValueWrapper> getValues() {
            return values;
        }

        public ImmutableSet<Path> getPaths() {
            return paths;
        }

        public ImmutableSet<IdPathPair> getIdPathPairs() {
            return idPathPairs;
        }

        /**
         * True when either collection is empty: three pairs with zero values, or values with no
         * pairs, both count as empty.
         */
        public boolean isEmpty() {
            return values.isEmpty() || idPathPairs.isEmpty();
        }
    }

    /**
     * Value object for the result of an update.
     */
    public static final class VertexUpdateResult {
        public enum Type {
            INSERT,
            UPDATE,
        }

        /**
         * The two factories differ only in the recorded Type; the data map is stored as passed,
         * without a copy, so later changes to it show through getData.
         */
        public static VertexUpdateResult createInsertResult(final Comparable<?> id, final Vertex vertex, final Map<String, Object> data) {
            return new VertexUpdateResult(Type.INSERT, id, vertex, data);
        }

        public static VertexUpdateResult createUpdateResult(final Comparable<?> id, final Vertex vertex, final Map<String, Object> data) {
            return new VertexUpdateResult(Type.UPDATE, id, vertex, data);
        }

        private final Type type;
        private final Comparable<?> id;
        private final Vertex vertex;
        private final Map<String, Object> data;

        private VertexUpdateResult(final Type type, final Comparable<?> id, final Vertex vertex, final Map<String, Object> data) {
            this.type = type;
            this.id = id;
            this.vertex = vertex;
            this.data = data;
        }

        public Type getType() {
            return type;
        }

        public Comparable<?> getId() {
            return id;
        }

        public Vertex getVertex() {
            return vertex;
        }

        public Map<String, Object> getData() {
            return data;
        }
    }
}
