package com.im.df.api.capabilities;

import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;

import java.util.Map;
import java.util.Set;

/**
 * Provides access to JChem base and cartridge tables
 */
public
interface JChemSchemaCapability
extends DBSchemaCapability
{    
    /**
     * Property name under which the JChem property table names are stored.
     */
    String 
    PROP_JCHEM_PROPERTY_TABLES = "jChemPropertyTables";
    
	public
	Set<String> getJChemPropertyTables ();
	
	public
	Set<String> getJChemPropertyTables (
		String schemaSpec
		);

	/**
	 * Returns the tables associated with the given JChem property table.
	 */
	public //-----------------------------------------------------------
    Set<String>
    getAssociatedTables (SchemaQualifiedName jChemPropertyTableSpec)
    ;

	/**
	 * Adds a JChem Property Table to the Database.
	 * 
	 * @param table to be added
	 * @param properties table properties
	 * @param env environment
	 */
	public
	void createJChemPropertyTable (
			String table, 
			Map<String,String> properties, 
			DFEnvironmentRW env
			);

	/**
	 * Adds a JChem Property Table to the Database.
	 * 
	 * @param searchPath schema search path
	 * @param table to be added
	 * @param properties table properties
	 * @param env environment
	 */
	public
	void createJChemPropertyTable (
			String searchPath,
			String table, 
			Map<String,String> properties, 
			DFEnvironmentRW env
			);

	/**
	 * Removes a JChem Property Table from the Database.
	 * 
	 * @param table to be removed
	 * @param env environment
	 */
	public
	void removeJChemPropertyTable (
			String table, 
			DFEnvironmentRW env
			);
	
	/**
	 * Removes a JChem Property Table from the Database.
	 * 
	 * @param searchpath schema search path
	 * @param table to be removed
	 * @param env environment
	 */
	public
	void removeJChemPropertyTable (
			String searchpath,
			String table, 
			DFEnvironmentRW env
			);
	
	/**
	 * The single-argument checks take just a table name; the overloads also take a schema search
	 * path for resolving the match.
	 */
	public //------------------------------------------------------------
	boolean
	isJChemPropertyTable (
		String table
		);
	
	public //----------------------------------------------------------
    boolean
    isJChemPropertyTable (
    	String searchPath, 
      	String matchSQN);
	
	//----------------------------------------------------------
    public //----------------------------------------------------------
	    boolean
	    isJChemBaseTable (
	    	String table
	    	);
		
	public //----------------------------------------------------------
		boolean
		isJChemBaseTable (
			String searchPath,
			String matchSQN
			)
	    ;
		
    public //----------------------------------------------------------
	    boolean
	    isJChemCartJChemBaseTable (
	    	String table
	    	);
		
	public //----------------------------------------------------------
		boolean
		isJChemCartJChemBaseTable (
			String searchPath,
			String matchSQN
			)
	    ;
    
    public //----------------------------------------------------------
	    boolean
	    isJChemCartStandardTable (
	    	String table
	    	);
		
	public //----------------------------------------------------------
		boolean
		isJChemCartStandardTable (
			String searchPath,
			String matchSQN
			)
	    ;
}
