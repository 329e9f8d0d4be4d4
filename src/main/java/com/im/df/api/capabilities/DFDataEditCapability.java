package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;

/**
 * Does schema/field does support limitations on dml operations. BTW it is not
 * just for data editing, but data manipulation, so it can be used to this modes
 * by DF itself... 
 * 
 * 
 */
public interface DFDataEditCapability extends DFCapability {
    
    /**
     * Callers should check Type.isValidForItem first, because fields accept only UPDATE.
     */
    void setOperationAllowed(Type type, boolean allow, DFEnvironmentRW env);
    
    boolean isOperationAllowed(Type type);
    
    enum Type {
        INSERT, UPDATE, DELETE;
        
        public String getPropertyName() {
            // Derives a property name from the constant, for example UPDATE gives
            // "operationAllowedUPDATE".
            return "operationAllowed" + this.name();
        }

        /**
         * Does the type is allowed for the item?
         * @return boolean
         */
        public boolean isValidForItem(DFItem item) {
            // Fields are tested first; an item that is neither a field nor an entity is never
            // valid.
            if (item instanceof DFField) {
                return isValidForField();
            }
            if (item instanceof DFEntity) {
                return isValidForEntity();
            }
            return false;
        }
        
        private boolean isValidForField() {
            // Only UPDATE applies to a field, because a single field cannot be inserted or deleted
            // on its own.
            return this == UPDATE;
        }

        private boolean isValidForEntity() {
            return true;
        }
    }
    
}
