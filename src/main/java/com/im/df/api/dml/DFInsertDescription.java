package com.im.df.api.dml;

import com.google.common.collect.Maps;
import com.im.commons.progress.DFLock;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.util.DIFUtilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Contains all the {@link com.im.df.api.ddl.DFEntity} records, which will be added to the database in a single insert operation.
 *
 */
public final class DFInsertDescription {

    private static final Logger log = Logger.getLogger(DFInsertDescription.class.getName());

    /**
     * Contains all values necessary for insertion of a record to an {@link com.im.df.api.ddl.DFEntity}.
     */
    public final class InsertRow {

        /**
         * Mapping from {@link DFField#getFieldId()} to value to be inserted.
         */
        private Map<String, Object> values = new HashMap<String, Object>();
        /**
         * Maps a relation of {@link #getTargetEntity()} to related row ID.
         */
        private Map<DFRelationship.Direction, Comparable<?>> connectRelation = Maps.newHashMap();
        /**
         * Maps a relation of {@link #getTargetEntity()} to the rows to be inserted into the related entity.
         */
        private Map<DFRelationship.Direction, Set<InsertRow>> relatedRows = new HashMap<DFRelationship.Direction, Set<InsertRow>>();

        private Comparable<?> rowID;

        private DFUpdateInfo updateInfo;

        private InsertRow(Map<String, Object> values) {
            // The values map is copied, so later changes to the caller's map do not reach this
            // row.
            this.values = new HashMap<String, Object>(values);
            log.finest(this + ": Crated");
        }

        public Comparable<?> getRowID() {
            // A row counts as inserted only once an update info has been set; setting a row ID
            // alone is not enough.
            if(!isInserted()){
                throw new IllegalStateException("RowID is not available before insertion");
            }
            return rowID;
        }

        public void setRowID(Comparable<?> rowID) {
            this.rowID = rowID;
        }

        public DFUpdateInfo getUpdateInfo() {
            return updateInfo;
        }

        public void setUpdateInfo(DFUpdateInfo updateInfo) {
            this.updateInfo = updateInfo;
        }

        public Map<String, Object> getValues() {
            return values;
        }

        public DFInsertDescription getInsertion() {
            return DFInsertDescription.this;
        }

        /**
         * Connects this row to the existing record in a target entity of a relation
         * @param dir must be oriented from {@link #getTargetEntity()} to the recipient entity of the relation
         * @param rowID
         */
        public void connectRow(DFRelationship.Direction dir, Comparable<?> rowID) {
            // The direction must start at this row's entity; the check runs only when assertions
            // are enabled.
            assert dir.getSrcField().getEntity() == getTargetEntity() : "Invalid relation";
            connectRelation.put(dir, rowID);
        }

        /**
         * Connects to another row in a relation
         *
         * @param dir      relation dir going <strong>from this row</strong>
         * @param otherRow
         */
        public void connectRow(DFRelationship.Direction dir, InsertRow otherRow) {
            assert dir.getSrcField().getEntity() == getTargetEntity() : "Invalid relation";
            assert dir.getDestField().getEntity() == otherRow.getInsertion().getTargetEntity() : "Row is not targetted by relation";
            // Links both rows in both directions, so each row sees the other under its own
            // outgoing direction.
            doConnectRow(dir, otherRow);
            otherRow.doConnectRow(DIFUtilities.findOppositeDirection(dir), this);
        }

        private void doConnectRow(DFRelationship.Direction dir, InsertRow otherRow) {
            Set<InsertRow> set = relatedRows.get(dir);
            if (set == null) {
                set = new HashSet<InsertRow>();
                relatedRows.put(dir, set);
            }
            set.add(otherRow);
            // connect also the other insertion, so they all have the same data set
            getInsertion().addRelatedData(dir, otherRow.getInsertion());
        }

        public Map<DFRelationship.Direction, Comparable<?>> getConnectedRows() {
            return Collections.unmodifiableMap(connectRelation);
        }

        public Map<DFRelationship.Direction, Set<InsertRow>> getRelatedRows() {
            return Collections.unmodifiableMap(relatedRows);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // HashMap iteration order is unspecified, so the field order in this text can vary
            // between runs.
            for (String s : values.keySet()) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(s).append("=").append(values.get(s));
            }

            StringBuilder sb2 = new StringBuilder();
            for (DFRelationship.Direction dir : connectRelation.keySet()) {
                if (sb2.length() > 0) sb2.append(", ");
                sb2.append(dir.getOwner().getName()).append("=>").append(connectRelation.get(dir));
            }

            StringBuilder sb3 = new StringBuilder();
            for (DFRelationship.Direction dir : relatedRows.keySet()) {
                if (sb3.length() > 0) sb3.append(", ");
                sb3.append(dir.getOwner().getName());
            }

            String s = "InsertRow[values : " + sb.toString();
            if (sb2.length() != 0) {
                s += ", connections: " + sb2.toString();
            }
            if (sb3.length() != 0) {
                s += ", related data: " + sb3.toString();
            }

            return s;

        }

        public boolean isInserted() {
            return updateInfo != null;
        }
    }

    private DFEntity targetEntity;

    /**
     * Lookup field used for the insertion.
     */
    private DFField lookupField;

    /**
     * Options specific for the insert.
     */
    private Map<String, Object> insertOptions = new HashMap<String, Object>();

    /**
     * Additional objects, that need to be added together. Keys are relationship IDs.
     */
    private final Map<String, DFInsertDescription> relatedData = new HashMap<String, DFInsertDescription>();

    /**
     * Complete set of {@link DFInsertDescription} instances belonging to the same database commit action around {@link #targetEntity}. Keys are {@link DFEntity#getId()}. All insertions
     * reference this same field
     */
    private Map<String, DFInsertDescription> completeSet;

    /**
     * Lock used to prevent accidental double running of parallel operations.
     */
    private DFLock lock;

    /**
     * The set of values to be inserted.
     */
    private Set<InsertRow> insertedRows = new LinkedHashSet<InsertRow>();


    public static final Map<String, Object> NO_VALUES = new HashMap<String, Object>();

    /**
     * A null values map creates a description with no rows, which is how create(DFEntity) builds
     * one.
     */
    private DFInsertDescription(DFEntity entity, Map<String, Object> values) {
        assert entity != null : "Entity must not be null";
        targetEntity = entity;

        if (values != null) {
            insertedRows.add(new InsertRow(values));
        }
        // Every description starts as the only member of its own complete set, keyed by entity ID.
        this.completeSet = new HashMap<String, DFInsertDescription>();
        completeSet.put(entity.getId(), this);
    }

    public DFEntity getTargetEntity() {
        return targetEntity;
    }

    public Map<String, DFInsertDescription> getInsertionSet() {
        return Collections.unmodifiableMap(completeSet);
    }

    public Map<String, DFInsertDescription> getRelatedData() {
        return relatedData;
    }

    public DFField getLookupField() {
        return lookupField;
    }

    public void setLookupField(DFField lookupField) {
        this.lookupField = lookupField;
    }

    public Map<String, Object> getInsertOptions() {
        return insertOptions;
    }

    public void setInsertOptions(Map<String, Object> insertOptions) {
        this.insertOptions = insertOptions;
    }

    public void setLock(DFLock lock) {
        this.lock = lock;
    }

    public DFLock getLock() {
        return lock;
    }

    /**
     * Adds additional data related to the target entity by the given relation.
     *
     * @param rel
     * @param data
     */
    public void addRelatedData(DFRelationship.Direction rel, DFInsertDescription data) {
        String relId = rel.getOwner().getId();
        // Identity comparison makes a repeated call with the same description a no-op, so both
        // rows of a two-way link can call this.
        if (relatedData.get(relId) == data) {
            // nothing to do, relation already added
            return;
        }

        DFEntity srcEntity = rel.getSrcField().getEntity();
        DFEntity destEntity = rel.getDestField().getEntity();
        // The relation must touch the target entity at one end or the other; either end is
        // accepted.
        if (srcEntity != targetEntity && destEntity != targetEntity) {
            throw new IllegalArgumentException("Relation " + rel + " is not bound to entity " + targetEntity);
        }

        // registers the dataset into the complete set and checks, there is no more than one object for given entity, except when the objects are identical
        Set<String> myDataSet = new HashSet<String>(completeSet.keySet());
        Set<String> otherDataSet = new HashSet<String>(data.completeSet.keySet());
        myDataSet.retainAll(otherDataSet);
        for (String entityID : myDataSet) {
            // compare that this is the same
            if (completeSet.get(entityID) != data.completeSet.get(entityID)) {
                throw new IllegalArgumentException("Duplicate, but different data for entity: " + entityID);
            }
        }

        completeSet.putAll(data.completeSet);
        // The description is keyed by its own target entity.
        completeSet.put(data.getTargetEntity().getId(), data);
        // synchronize
        for (DFInsertDescription member : completeSet.values()) {
            // Every member is pointed at one shared map, so later additions made through any
            // member are seen by all of them.
            member.completeSet = completeSet;
        }
        // register it
        relatedData.put(relId, data);
    }

    /**
     * Finds required relations of {@link #targetEntity}.
     *
     * @return
     */
    public Set<DFRelationship.Direction> getRequiredRelations() {
        Set<DFRelationship.Direction> result = new HashSet<DFRelationship.Direction>();

        // find all relations in which the entity is used
        List<DFRelationship> rels = DIFUtilities.findUsagesInRelationships(targetEntity);
        for (DFRelationship r : rels) {
            DFRelationship.Direction dir;
            // Picks the direction that leaves the target entity; a self-relation always takes the
            // forward one.
            if (r.getForward().getSrcField().getEntity() == targetEntity) {
                dir = r.getForward();
            } else {
                dir = r.getReverse();
            }

            // only many-to-one and forward one-to-one directions
            if (dir.getType() == DFRelationship.Type.MANY_TO_ONE || (dir.getType() == DFRelationship.Type.ONE_TO_ONE && dir.isForward())) {
                result.add(dir);
            }
        }

        return result;
    }


    public InsertRow insertRow(Map<String, Object> values) {
        InsertRow rr = new InsertRow(values);
        // Rows are kept in insertion order, and getFirstRow returns the earliest one.
        insertedRows.add(rr);
        return rr;
    }

    public DFInsertDescription createDescription(final DFEntity target) {
        if (getTargetEntity() == target) {
            return this;
        } else {
            // Reuses a description already in the shared set, so each entity has at most one
            // description per insertion.
            final DFInsertDescription desc = completeSet.get(target.getId());
            if (desc != null) {
                return desc;
            }
            // construct a new one - leave the values empty!
            return create(target);
        }
    }

    public Set<InsertRow> getInsertedRows() {
        return insertedRows;
    }

    public InsertRow getFirstRow() {
        if (insertedRows == null || insertedRows.isEmpty()) {
            return null;
        } else {
            return insertedRows.iterator().next();
        }
    }

    public static DFInsertDescription create(DFEntity en, Map<String, Object> values) {
        return new DFInsertDescription(en, values);
    }

    public static DFInsertDescription create(DFEntity en) {
        return new DFInsertDescription(en, null);
    }

    @Override
    public String toString() {
        return "Insertion[target = " + getTargetEntity() + "\nrelated: " + relatedData.keySet() + "]\n";
    }
}
