/*
 * Describes an entity holding chemical structures: its table type, empty-structure rule,
 * standardizer configuration, supported operators and how search options are built.
 * defaultJChemSearchOptions simply calls newJChemSearchOptionsFromOld with null old options, so
 * implementations must accept null there.
 */
package com.im.df.api.capabilities;

import chemaxon.sss.search.JChemSearchOptions;
import chemaxon.standardizer.Standardizer;

import com.im.df.api.ddl.DFCapability;
import com.im.df.api.dml.DFOperator;

import java.util.List;

public 
interface StructureEntityCapability
extends DFCapability
{
    boolean
    isEmptyStructuresAllowed ();

    int
    getJchemTableType ();
    
    String
    getStandardizerConfig ();
    
    /**
     * can return null
     */
	default
	Standardizer
	getStandardizer ()
    {
    	String config = getStandardizerConfig();
    	
    	if (config == null) return null;
    	
		// A config that Standardizer rejects with IllegalArgumentException also yields null, so
		// callers get null for both a missing and an unparsable config.
		try {
			return new Standardizer (config);
		}
		catch (IllegalArgumentException ex) {
			return null;
		}
    }

	boolean
	supportsNonHits ();

	List<DFOperator>
	supportedOperators ();
	
	/**
	 * might override for more sophistication
	 */
	default
	boolean
	supportsOptions (DFOperator operator) {
		return true;
	}

	default
	JChemSearchOptions
	defaultJChemSearchOptions (DFOperator op)
    {
		return newJChemSearchOptionsFromOld (null, op);
    }
	
	JChemSearchOptions
	newJChemSearchOptionsFromOld (
		JChemSearchOptions oldOptions,
		DFOperator op
		)
    ;

}
