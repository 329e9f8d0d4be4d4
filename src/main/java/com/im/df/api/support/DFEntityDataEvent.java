/*
 * Carries a row-change notification from an entity data provider, which is kept as the event
 * source. A null id list means every row changed. The id list and the field-id collection are
 * wrapped read-only. Defaults are filled in at construction, so the key-field id and the field
 * collection are never null.
 */
package com.im.df.api.support;

import com.im.df.api.dml.DFEntityDataProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

public class DFEntityDataEvent extends EventObject {
    
    /**
     * Null exactly when the event covers all data; isAllData and toString both branch on that.
     */
    private List<? extends Comparable<?>> ids; //an unmodifiable view of the original
    private final String idOfIdsField;
    private final Collection<String> fieldsIds;
    
    public DFEntityDataEvent(DFEntityDataProvider dataProvider) {
        this(dataProvider, null, null, null);
    }
    
    public DFEntityDataEvent(DFEntityDataProvider dataProvider, List<? extends Comparable<?>> ids, String idOfIdsField, Collection<String> fieldsIds) {
        super(dataProvider);
        // Without an explicit key field it falls back to the entity's own id field, so the
        // one-argument constructor needs a provider whose entity and id field are set.
        this.idOfIdsField = (idOfIdsField == null) ? dataProvider.getEntity().getIdField().getId() : idOfIdsField;
        this.ids = (ids == null) ? null : Collections.unmodifiableList(ids);
        // An empty set instead of null, so listeners can iterate over it without a null check.
        this.fieldsIds = (fieldsIds == null) ? Collections.<String>emptySet() : Collections.unmodifiableCollection(fieldsIds);
    }
    
     public List<? extends Comparable<?>> getIds() {
        return this.ids;
    }
    
    public String getIdsFieldID() {
        return this.idOfIdsField;
    }
    
    public boolean isAllData() {
        return (this.ids == null);
    }
    
    public Collection<String> getFieldsIds(){
        return this.fieldsIds;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("DFEntityDataEvent[entity=");
        // The cast holds because both constructors accept only a DFEntityDataProvider as the
        // source.
        buf.append(((DFEntityDataProvider)this.getSource()).getEntity());
        buf.append(",");
        if (this.isAllData()) {
            buf.append("All data");
        } else {
            buf.append("ids=");
            buf.append(ids);
        }
        buf.append("]");
        return buf.toString();
    }
}
