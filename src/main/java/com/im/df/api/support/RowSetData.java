/*
 * Builds a tree of rows to insert for one entity. A RowSetData holds the entity ID, lock, insert
 * options and a RowData. Each Row keeps field values plus child RowSetData objects, keyed by
 * relationship ID, as dependents or requireds. RowData, Row and their subclasses are inner
 * classes, so they reach the enclosing object's fieldIds, which records each field ID set through
 * setValueForCurrentRow or setValueForAllRows. Callers start a row before setting its values and
 * attaching children, since those calls act on the current row.
 */
package com.im.df.api.support;

import com.im.commons.progress.DFLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents row data to be created, including lookups and dependents.
 */
public final class RowSetData {

    /**fields affected by all rows*/
    private Set<String> fieldIds;
    private String entityID;
    private DFLock lock;
    private Map<String,Object> insertOptions;
    private RowData data;
    private String lookupFieldID;

    /** @param lookupFieldID id of the lookup field of this RowSetData
    */
    public RowSetData(String entityID, String lookupFieldID,
            DFLock lock, Map<String,Object> insertOptions) {
        this(null, entityID, lookupFieldID, lock, insertOptions);
    }

    private RowSetData(RowData data, String entityID, String lookupFieldID,
            DFLock lock, Map<String,Object> insertOptions) {
        this.fieldIds = new LinkedHashSet<String>();
        // The public constructor passes null here, so its sets use a MultiRowData.
        this.data = data!=null ? data : new MultiRowData();
        this.entityID = entityID;
        this.lookupFieldID = lookupFieldID;
        this.lock = lock;
        this.insertOptions = insertOptions;
    }

    public String getLookupFieldID () {
        return this.lookupFieldID;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        dump("", buf);
        return buf.toString();
    }

    private void dump (String prefix, StringBuffer buf) {
        buf.append(prefix).append(this.entityID).append("\n");
        this.data.dump("  "+prefix, buf);
    }

    public String getEntityID() {
        return entityID;
    }

    public DFLock getLock() {
        return lock;
    }

    public Map<String,Object> getInsertOptions() {
        return insertOptions;

    }

    public RowData getData() {
        return data;
    }

    
    /**
     * Links a child row set to the row it was attached to, naming the field on each side and the
     * relationship.
     */
    public static class RelatedData {

        private RowSetData rows;
        private String myFieldID;
        private String otherFieldID;
        private String relationshipID;

        public RelatedData (RowSetData rows, String myFieldID, String otherFieldID, String relationshipID) {
            this.rows = rows;
            this.myFieldID = myFieldID;
            this.otherFieldID = otherFieldID;
            this.relationshipID = relationshipID;
        }

        public RowSetData getRows() {
            return this.rows;
        }

        public String getOtherFieldID () {
            return this.otherFieldID;
        }

        public String getMyFieldID () {
            return this.myFieldID;
        }

        public String getRelationshipID() {
            return this.relationshipID;
        }
    }    

    public abstract class RowData {

		protected abstract void dump (String prefix, StringBuffer buf);
		public abstract void startRow();
        public abstract Row getCurrentRow();

		/**
		 * Creates an empty child set for entityID and files it under relationshipID in the current
		 * row's dependents; on an empty MultiRowData this first starts a row. A second call with
		 * the same relationshipID on one row replaces the earlier child.
		 */
		public RelatedData addDependentRowSet(String entityID, 
                DFLock lock, Map<String,Object> insertOptions, String myFieldID,
                String otherFieldID, String lookupFieldID, String relationshipID) {

            RowSetData rowSet = new RowSetData(new MultiRowData(), entityID, lookupFieldID, lock, insertOptions);
            RelatedData dd = new RelatedData(rowSet, myFieldID, otherFieldID, relationshipID);

            Row row = getCurrentRow();
            row.addDependent(relationshipID, dd);

            return dd;
        }

		/**
		 * Works like addDependentRowSet, but files the child in the current row's requireds.
		 */
		public RelatedData addRequiredRowSet(String entityID, DFLock lock, Map<String,Object> insertOptions, String myFieldID, 
                String otherFieldID, String lookupFieldID, String relationshipID) {

            RowSetData rowSet = new RowSetData(new MultiRowData(), entityID, lookupFieldID, lock, insertOptions);
            RelatedData dd = new RelatedData(rowSet, myFieldID, otherFieldID, relationshipID);
            
			Row row = getCurrentRow();
            row.addRequired(relationshipID, dd);
            return dd;
        }

		public void setValueForCurrentRow(String fldId, Object value) {
			Row row = getCurrentRow();
			row.values.put(fldId, value);
            // fieldIds is a LinkedHashSet, so IDs keep the order in which they were first set.
            if (!fieldIds.contains(fldId)) {
                fieldIds.add(fldId);
            }
        }

		public abstract List<Row> getRowList();
		public abstract void setValueForAllRows(String fldId, Object value);
    }

    public class SingleRowData extends RowData {

        private Row row;

		public SingleRowData () {            
			this.row = new Row();
        }

		@Override
        public Row getCurrentRow() {
            return row;
        }

		@Override
		public List<Row> getRowList() {
			// A new one-element list is built on each call, so changes to the returned list do not
			// reach the stored row.
			List<Row> list = new ArrayList<Row>();
			list.add(row);
			return list;
		}

        @Override
        protected void dump (String prefix, StringBuffer buf) {
            row.dump(prefix, buf);
        }        

		@Override
		public void setValueForAllRows(String fldId, Object value) {
			setValueForCurrentRow(fldId, value);
		}

		/**
		 * A single-row set has nothing to start; all calls act on the one row made in the
		 * constructor.
		 */
		@Override
		public void startRow() {
		}
	}

	public class MultiRowData extends RowData {

        private List<Row> rowList;
        
		public MultiRowData() {
			this.rowList = new ArrayList<Row>();
        }

		@Override
        public Row getCurrentRow() {
			// Starts a row lazily, so values set before any startRow call land in a first row.
			if (rowList.isEmpty()) {
				startRow();
            }
			return rowList.get(rowList.size()-1);
        }

		@Override
        protected void dump (String prefix, StringBuffer buf) {
			for (Iterator<Row> it = rowList.iterator(); it.hasNext();) {
                Row row = it.next();
                row.dump(prefix, buf);
            }
        }

		@Override
		public List<Row> getRowList() {
			return rowList;
		}

		@Override
		public void setValueForAllRows(String fldId, Object value) {
			// Only rows already started get the value; rows started later do not. The field ID is
			// recorded even when there are no rows.
			for (Iterator<Row> it = rowList.iterator(); it.hasNext();) {
				Row row = it.next();
				row.values.put(fldId, value);
			}
			if (!fieldIds.contains(fldId)) {
				fieldIds.add(fldId);
			}
        }

		/** Begins a new row. */
		@Override
		public void startRow() {
			rowList.add(new Row());
		}
	}

    /**
     * Set of field values per row.
     */
    public class Row {

        private Map<String, Object> values;
        private Map<String, RelatedData> dependents;
        private Map<String, RelatedData> requireds;

        public Row () {
            // Values use a HashMap with no order, while the linked maps keep dependents and
            // requireds in the order they were added.
            this.values = new HashMap<String, Object>();
            this.dependents = new LinkedHashMap<String, RelatedData>();
            this.requireds = new LinkedHashMap<String, RelatedData>();
        }

		/** Cannot be null, some values may be null though */
        public Map<String, Object> getValues() {
            return values;
        }

		/** Cannot be null, some values may be null though */
		public Map<String, RelatedData> getDependents() {
			return dependents;
		}

		private void addDependent(String relationshipID, RelatedData data) {
			dependents.put(relationshipID, data);
		}

		/** Cannot be null, some values may be null though */
		public Map<String, RelatedData> getRequireds() {
			return requireds;
		}

		private void addRequired(String relationshipID, RelatedData data) {
			requireds.put(relationshipID, data);
		}

		private void dump (String prefix, StringBuffer buf) {
			buf.append(prefix).append(values.size()).append(" values\n");

			// The dump lists each row's value count, then recurses into dependents only, indenting
			// each level by two spaces.
			for (Iterator<RelatedData> it = dependents.values().iterator(); it.hasNext();) {
				RelatedData rd = it.next();
				rd.getRows().dump("  "+prefix, buf);
			}
		}

        /**
         * Writes into the same map that getValues returns, without recording the field in
         * fieldIds.
         */
        public void setRequiredValue(String fldID, Object value) {
            values.put(fldID, value);
        }        
    }
}
