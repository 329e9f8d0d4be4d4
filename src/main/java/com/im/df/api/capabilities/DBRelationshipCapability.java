package com.im.df.api.capabilities;

import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFCapability;

/**
 * Holds references to DBFields that
 * are members of this relationship
 * 
 * 
 */
public interface DBRelationshipCapability extends DFCapability {
    
    /**
     * Name of the foreign key that backs this relationship, qualified by its schema.
     */
    public SchemaQualifiedName getFkName() ;
    
    
}
