/*
 * Iterates the rows matched by a query, fetching row values from the data provider one chunk of
 * ids at a time. The full id list is queried once in the constructor through getIds. nextChunk
 * then cuts the next window with subList, loads its values with getData and advances pos by
 * chunkSize. hasNext and next both pull a new chunk when the current id iterator runs dry, and
 * each Entry pairs an id with its values from the loaded chunk.
 */
package com.im.df.api.util;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.SortDirective;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Facilitates iteration over entity values. Entity rows are read per batch.
 */
public class EntityDataIterator implements Iterator {

    private final DFEntityDataProvider edp;
    private final int chunkSize;
    private final DFTermExpression query;
    private final Set<? extends DFField> fields;
    private final DFEnvironmentRO env;
    private final List<? extends Comparable<?>> ids;
    /**
     * Ids of the chunk in progress; null until the first chunk is read.
     */
    private Iterator<? extends Comparable<?>> currentIterator;
    /**
     * Values of the current chunk only, keyed by id; replaced on each chunk read.
     */
    private Map<Comparable<?>, Map<String, Object>> currentData;

    /**
     * Start index in ids of the next chunk to read.
     */
    private int pos = 0;

    public class Entry {

        private final Comparable<?> key;
        private final Map<String, Object> values;

        Entry(Comparable<?> key, Map<String, Object> values) {
            this.key = key;
            this.values = values;
        }

        public Comparable<?> getId() {
            return key;
        }

        public Map<String, Object> getValues() {
            return values;
        }
    }

    /**
     * 
     * @param edp Data provider
     * @param query query to feed
     * @param fields fields to read
     * @param  chunkSize size of record block used for retrieve
     * @param env retrieve environment
     */
    public EntityDataIterator(DFEntityDataProvider edp, DFTermExpression query, Set<? extends DFField> fields, int chunkSize, DFEnvironmentRO env) {
        this.query = query;
        this.fields = fields;
        this.chunkSize = chunkSize;
        this.edp = edp;
        this.env = env;
        // Runs the id query at construction, so size is known before iterating.
        this.ids = getIds();
    }

    /**
     * 
     * @return iterator size
     */
    public int size() {
        return ids.size();
    }

    @Override
    public boolean hasNext() {
        if (currentIterator == null) {
            // Reading a chunk here advances pos, so a following next uses this chunk rather than
            // reading another.
            if (readNextChunk()) {
                return currentIterator.hasNext();
            } else {
                return false;
            }
        } else if (currentIterator.hasNext()) {
            return true;
        } else if (readNextChunk()) {
            return currentIterator.hasNext();
        } else {
            return false;
        }
    }

    @Override
    public Entry next() {
        if (currentIterator == null) {
            readNextChunk();
        } else if (!currentIterator.hasNext()) {
            readNextChunk();
        }
        
        Comparable<?> id = currentIterator.next();
        return new Entry(id, currentData.get(id));
    }

    private boolean readNextChunk() {
        List<? extends Comparable<?>> chunk = nextChunk();
        if (chunk == null) {
            return false;
        }
        currentIterator = chunk.iterator();
        return true;
    }

    private List<? extends Comparable<?>> nextChunk() {
        List<? extends Comparable<?>> chunkIds = subList(ids, pos);
        if (chunkIds != null) {
            // Values are loaded only for the ids in this window.
            currentData = edp.getData(chunkIds, fields, env);
            pos = pos + chunkSize;
            return chunkIds;
        }
        return null;
    }

    /**
     * Throws exception. Currently, editing is forbidden.
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove not currently implemented");
    }

    /**
     * Data key acquisition method. Overriding this should enable to define own
     * session representation.
     *
     * @return list of record ids
     */
    protected List<? extends Comparable<?>> getIds() {
        return edp.queryForIds(query, SortDirective.EMPTY, env);
    }

    protected List<? extends Comparable<?>> subList(List<? extends Comparable<?>> list, int start) {
        // Returns null once start passes the end, which ends iteration, and cuts the last window
        // short at the list end. With 10 ids and chunkSize 4, starts 0, 4 and 8 give 4, 4 and 2
        // ids, and start 12 gives null.
        if (start < list.size()) {
            if (list.size() >= start + chunkSize) {
                return list.subList(start, start + chunkSize);
            } else {
                return list.subList(start, list.size());
            }
        }
        return null;
    }
}
