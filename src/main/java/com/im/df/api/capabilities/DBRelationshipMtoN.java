package com.im.df.api.capabilities;

import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.support.PropertiesEditingConfigurable;

import java.util.List;

/**
 * When this capability is specified then this relationship is
 * based on second join table, or bridge table, that is held in the
 * database and relationship mediator represented by the DBRelationshipMtoN is capable of
 * translating from destination table to the second join table and from the
 * source table to the join table etc..
 * 
 * 
 */
public interface DBRelationshipMtoN extends DBRelationshipCapability, PropertiesEditingConfigurable {
    
    /**
     * Name of the bridge table that joins the source table to the destination table.
     */
    public String getJoinTableName();
    
    public String getJoinTableSchema() ;
    
    public void setJoinTableName(String joinTableName, DFEnvironmentRW env);
    
    /**
     * Columns of the join table that refer to the source table.
     */
    public List<String> getSrcColumnNames() ;
    
    /**
     * Columns of the join table that refer to the destination table.
     */
    public List<String> getDestColumnNames() ;
    
    /**
     * Name of the foreign key from the join table to the source table.
     */
    public SchemaQualifiedName getSourceFKName();
    
    /**
     * Name of the foreign key from the join table to the destination table.
     */
    public SchemaQualifiedName getDestFKName() ;

}
