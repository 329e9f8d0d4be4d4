package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTermExpression;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Indicates what kind of extension capabilities does an extension field offer.
 * 
 * 
 */
public interface DFFieldExtensionCapability extends DFCapability {
    
    /**
     * Which fields does the extension field need to be calculated?
     * @return set of fields that should be added to retrieved fields 
     */
    Set<DFField> fieldDependencies();
    
    /**
     * Retrieves the values for extension column. The PrimaryKey is the value
     * of the primary key for the entity, not for table!
     * @param primaryKeys list of primary keys - the values
     * @param values values that are retrieved for the term expression by 
     * the fieldDependencies() calls
     * @param aTerm term that can make the join effective and it has to contain
     * the fields inside it - note that it is Query bound so it should be immutable!
     * @return values mapped by the primary keys
     */
    Map<Comparable<?>, Object> retrieveValues(
        List<Comparable<?>> primaryKeys,
        Map<Comparable<?>, Map<String, Object>> values,
        DFTermExpression aTerm);
    
    /**
     * Extensions are dependent on query that is applied on the results of
     * data manipulation
     */
    boolean isQueryDependent();
    
    /**
     * Extensions usually cache results from a query. This indicates that any
     * change to toplevel query must erase this cache!
     * @return true if the extension calculates some physical values.
     */
    boolean hasValueCache();
    
    /**
     * Does this extension support custom operators? Now not supported at all
     * but might be useful to extend, for replacing booleans for ref. fields,
     * or for box searchs...
     */
    Set<DFOperator> customOperators();
    
    /**
     * remove query and cached data
     */
    void clearQuery();
       
}
