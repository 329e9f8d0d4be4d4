package com.im.df.api.support;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Booleans;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.util.DIFUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Simple object describing sort directives. The directives are which fields should be sorted to which direction.
 *
 * The internal representation is immutable: all fields are final or all access occurs through the return of final immutable values. 
 */
public final class SortDirective{

    public static final String SQL_ASC = "ASC";
    public static final String SQL_DESC = "DESC";

    public static final SortDirective EMPTY = new SortDirective(ImmutableList.<SortDirective.Item>of(),DBSchemaCapability.NullPositionAfterOrdering.getDefault());

    private final ImmutableList<SortDirective.Item> items;
    
    private final DBSchemaCapability.NullPositionAfterOrdering nullPositionAfterOrdering;
    /**
     * Only the first field decides the null position for the whole directive. With no field, a
     * null first field, no schema found, a NullPointerException from the lookup, or no
     * DBSchemaCapability, the default rule is returned.
     */
    private static DBSchemaCapability.NullPositionAfterOrdering getSchemaNullPositionAfterOrderingSetting(DFField...field){
        DFSchema schemaForField;
        if (field.length>0 && field[0]!= null) {            
            try{
                schemaForField = DFSchemas.find(field[0]);            
            } 
            catch(NullPointerException e){
                //no schema lookup available, fall back to the default
                return DBSchemaCapability.NullPositionAfterOrdering.getDefault();
            }
            if (schemaForField != null) {
                DBSchemaCapability schemaCapability = DIFUtilities.findCapability(schemaForField,DBSchemaCapability.class);
                if (schemaCapability != null) {
                    return schemaCapability.getNullPositionAfterOrdering();
                }
            }
        }
        return DBSchemaCapability.NullPositionAfterOrdering.getDefault();
    }
    
    private SortDirective(ImmutableList<SortDirective.Item> items, DBSchemaCapability.NullPositionAfterOrdering nullPositionAfterOrdering){
        this.items = items;
        // A null rule is replaced by the schema-independent default, so
        // getNullPositionAfterOrdering never returns null.
        this.nullPositionAfterOrdering = nullPositionAfterOrdering != null ? nullPositionAfterOrdering : DBSchemaCapability.NullPositionAfterOrdering.getDefault();
    }
    
    /**
     * Returns the position of null values after ordering; never null.
     */
    public DBSchemaCapability.NullPositionAfterOrdering getNullPositionAfterOrdering(){
        return this.nullPositionAfterOrdering;
    }
    
    /**
     * Use this method if the null position rule should be other than the default rule associated with the schema of the field (could be DB specific)
     * This method is used mainly in the internal implementation and the tests! The other create method should suffice for all other purposes.
     */
    @VisibleForTesting
    static SortDirective create(DFField field, boolean ascending, DBSchemaCapability.NullPositionAfterOrdering nullPosition){
        Preconditions.checkNotNull(field,"field");
        return create(new DFField[]{field},new boolean[]{ascending},nullPosition);
    }
    
    public static SortDirective create(DFField field, boolean ascending){
        return SortDirective.create(field, ascending, getSchemaNullPositionAfterOrderingSetting(field));
    }
    
    /**
     * Use this method if the null position rule should be other than the default rule associated with the schema of the field (could be DB specific)
     * This method is used mainly in the internal implementation and the tests! The other create method should suffice for all other purposes.
     */
    @VisibleForTesting
    static SortDirective create(DFField[] fields, boolean[] ascendings, DBSchemaCapability.NullPositionAfterOrdering nullPosition){
        Preconditions.checkNotNull(fields,"fields");
        Preconditions.checkNotNull(ascendings,"ascendings");
        // Both arrays must have the same length, because item i pairs fields[i] with
        // ascendings[i].
        Preconditions.checkArgument(fields.length == ascendings.length,"The fields and ascendings arrays must be of the same size. fields.length = %s, ascendings.length = %s",fields.length,ascendings.length);

        // All empty inputs share the EMPTY instance, which carries the default null position
        // whatever rule was passed in.
        if (fields.length == 0) return EMPTY;

        ImmutableList.Builder<SortDirective.Item> items = ImmutableList.builder();
        for(int i = 0; i < fields.length; i++){
            items.add(new Item(fields[i],ascendings[i]));
        }
        return new SortDirective(items.build(),nullPosition);
    }
    
    public static SortDirective create(DFField[] fields, boolean[] ascendings){
        Preconditions.checkNotNull(fields, "fields");
        if (fields.length == 0) return EMPTY;
        else{
            // The first field's schema decides the null position for every field. The array length
            // check is left to the overload called here.
            return SortDirective.create(fields, ascendings,getSchemaNullPositionAfterOrderingSetting(fields[0]));
        }
    }

    public static SortDirective parse(DFEntity entity, String sort) {
        SortDirective sd = SortDirective.EMPTY;
        if (sort != null) {

            //older format: "<field name> <order>", newer format: comma separated "<field id> <order>" pairs
            int firstIndexOfSpace = sort.indexOf(" ", 1);
            if (firstIndexOfSpace < 0) return sd; // no order part: nothing to sort by
            String fieldNameBC = sort.substring(0, firstIndexOfSpace);
            // A first token of exactly 32 hex digits selects the id format. Anything else is read
            // as a single name and order, split at the last space, so field names may contain
            // spaces.
            if (!Pattern.matches("[0-9a-fA-F]{32}", fieldNameBC)) {
                int spaceIndexBC = sort.lastIndexOf(" ");
                String fieldName = sort.substring(0, spaceIndexBC);
                String order = sort.substring(spaceIndexBC + 1);
                // The name match ignores case. When several fields match, the last one wins, and
                // no match leaves EMPTY.
                for (DFField f : entity.getFields().getItems()) {
                    if (f.getName().equalsIgnoreCase(fieldName)) {
                        // Any order text other than exactly "ASC", including "asc", sorts
                        // descending.
                        sd = create(f, order.equals(SQL_ASC));
                    }
                }
            }
            else{
                List<DFField> listOfFields = new ArrayList<DFField>();
                List<Boolean> listOfOrderes = new ArrayList<Boolean>();
                String[] arrayOfPairs = sort.split(",");
                for (String pair : arrayOfPairs) {
                    // Each pair is split at its last space. Pairs without an order or whose id is
                    // not found are skipped, so unknown ids shrink the directive rather than fail.
                    int spaceIndex = pair.lastIndexOf(" ");
                    if (spaceIndex < 0) continue;
                    String fieldId = pair.substring(0, spaceIndex);
                    String order = pair.substring(spaceIndex + 1);
                    DFField field = entity.getFields().findItemById(fieldId);
                    if (field!=null) {
                        listOfFields.add(field);
                        listOfOrderes.add(order.equals(SQL_ASC));
                    }
                }

                DFField[] entityFields = Iterables.toArray(listOfFields, DFField.class);
                boolean[] arrayOfOrder = Booleans.toArray(listOfOrderes);
                sd = SortDirective.create(entityFields, arrayOfOrder);
            }            
        }
        return sd;
    }
  
    /**
     * Use this method if the null position rule should be other than the default rule associated with the schema of the field (could be DB specific)
     * This method is used mainly in the internal implementation and the tests! The other merge method should suffice for all other purposes.
     */
    private static SortDirective merge(SortDirective sort, DFField field, boolean ascending, DBSchemaCapability.NullPositionAfterOrdering nullPositionAfterOrdering){
        Preconditions.checkNotNull(sort,"sort");
        Preconditions.checkNotNull(field,"field");

        List<Item> originalSorts = new ArrayList<>();
        boolean doAppend = true;

        // A field already present keeps its position and takes the new direction. Matching is by
        // id, not by equals. A new field is appended last, so it becomes the lowest-priority key.
        for(Item item : sort.getSorts()){
            if (item.getField().getId().equals(field.getId())){
                doAppend = false;
                originalSorts.add(new Item(field,ascending));
            }
            else{
                originalSorts.add(item);
            }
        }
        if (doAppend){
            originalSorts.add(new Item(field,ascending));
        }

        DFField[] sortedFields = new DFField[originalSorts.size()];
        boolean[] sortDir = new boolean[originalSorts.size()];
        for(int i=0; i<originalSorts.size(); i++){
            Item item = originalSorts.get(i);
            sortedFields[i] = item.getField();
            sortDir[i] = item.isAscending();
        }

        return SortDirective.create(sortedFields,sortDir,nullPositionAfterOrdering);
    }
    
    public static SortDirective merge(SortDirective sort, DFField field, boolean ascending){
        return merge(sort, field, ascending, getSchemaNullPositionAfterOrderingSetting(field));
    }

    public static SortDirective removeFields(SortDirective sort, Iterable<? extends DFField> fields){
        Preconditions.checkNotNull(sort,"sort");
        Preconditions.checkNotNull(fields,"fields");
        
        DBSchemaCapability.NullPositionAfterOrdering nullPos = null;
        ImmutableList.Builder<SortDirective.Item> builder = ImmutableList.<SortDirective.Item>builder();
        for(SortDirective.Item item : sort.getSorts()){
            // Containment uses the equals of the given fields, unlike merge, which matches by id.
            if (!Iterables.contains(fields,item.getField())){
                builder.add(item);
                if (nullPos==null){
                    //to keep the current null position setting for the schema, get it from the first element in the list
                    //if the list is empty, this place will not be reached and the null position does not matter in that case
                    nullPos = getSchemaNullPositionAfterOrderingSetting(item.getField());
                }
            }
        }
        
        ImmutableList<SortDirective.Item> items = builder.build();
        // A result with no remaining items collapses to EMPTY. Otherwise the null position is
        // recomputed from the first remaining field's schema instead of copied from the input.
        return (items.isEmpty()) ? EMPTY : new SortDirective(items,nullPos);
    }

    public List<DFField> getFields(){
        // This is a live view over the immutable item list, so it cannot be modified.
        return Lists.transform(items,SortDirective.Item::getField);
    }
    
    public List<Item> getSorts(){
        return items;
    }
    
    @Override
    public boolean equals(Object obj){
        if (obj instanceof SortDirective){
            List<Item> fsi = ((SortDirective)obj).getSorts();
            if (fsi.size() == items.size()){
                for(int i = 0; i < items.size(); i++){
                    if (!fsi.get(i).equals(items.get(i))) return false;
                }
                // Item order matters: the same fields in another order are not equal. The null
                // position must also match.
                return this.nullPositionAfterOrdering == ((SortDirective)obj).nullPositionAfterOrdering; 
            }
        }
        return false;
    }
    
    @Override
    public String toString(){
        StringBuffer buf = new StringBuffer("SortDirective[");
        for(int i = 0; i < items.size(); i++){
            SortDirective.Item item = items.get(i);
            
            buf.append(i);
            buf.append("[");
            item.addDetailToString(buf);
            buf.append("]");
        }
        buf.append("]");
        return buf.toString();
    }
    
    @Override
    public int hashCode(){
        int hash = 0;
        for(SortDirective.Item item : items){
            hash += item.hashCode();
        }
        // Summing the item hashes ignores order, which stays consistent with equals because equal
        // directives hash the same.
        return hash + nullPositionAfterOrdering.hashCode();
    }

    /**
     * Describes a field's sort directive. Immutable.
     */
    public static final class Item{
        private final DFField field;
        private final boolean ascending;

        private Item(DFField field, boolean ascending){
            this.field = field;
            this.ascending = ascending;
        }

        public DFField getField(){
            return field;
        }

        public boolean isAscending(){
            return ascending;
        }
        
        @Override
        public boolean equals(Object obj){
            if (obj instanceof Item){
                Item item = (Item)obj;
                return item.ascending == ascending && 
                       field.equals(item.getField());
            }
            return false;
        }

        @Override
        public int hashCode(){
            // Hashing and equality use both the field and the direction, so the same field sorted
            // the other way is a different item.
            return field.hashCode() + Boolean.valueOf(ascending).hashCode();
        }

        private void addDetailToString(StringBuffer buf){
            buf.append(field.getName());
            buf.append(ascending ? "(Asc)" : "(Desc)");
        }

        @Override
        public String toString(){
            StringBuffer buf = new StringBuffer("SortDirective.Item[");
            addDetailToString(buf);
            buf.append("]");
            return buf.toString();
        }
    }
    
}
