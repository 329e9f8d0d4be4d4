/*
 * Describes a structure entity backed by a JChem table through property keys, fingerprint
 * parameters, version numbers, the property table, descriptors and similarity metrics. Two
 * defaults build on these. supportedOperators chooses the operator set from the JChem table type.
 * newJChemSearchOptionsFromOld derives search options for an operator and falls back to
 * getDissimilarityMetrics when a similarity search lacks a metric. supportsNonHits is fixed to
 * true.
 */
package com.im.df.api.capabilities;

import chemaxon.descriptors.MolecularDescriptor;
import chemaxon.jchem.db.JChemSearch;
import chemaxon.jchem.db.TableType;
import chemaxon.sss.search.JChemSearchOptions;

import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.chem.ChemUtils;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.Operators;

import java.util.List;

public
interface JChemEntityCapability
extends StructureEntityCapability
{
    String
    PROP_STANDARDIZER_CONFIG = "standardizerConfig";
    
    String
    PROP_ABSOLUTE_STEREO = "absoluteStereo";
    
    String
    PROP_DUPLICATE_FILTERING = "duplicateFiltering";  
    
    String
    PROP_TAUTOMER_DUPLICATE_CHECKING = "tautomerDuplicateChecking";  

    String
    PROP_EMPTY_STRUCTURES_ALLOWED = "emptyStructuresAllowed";  

    String 
    PROP_NUMBER_OF_INTS = "numberOfInts";
    
    String 
    PROP_NUMBER_OF_ONES = "numberOfOnes";
    
    String 
    PROP_NUMBER_OF_EDGES = "numberOfEdges";
    
    String 
    PROP_JCHEM_TABLE_TYPE = "jchemTableType";
    
    String
    PROP_STRUCTURE_COLUMN_NAME = "structureColumnName";
    
    String 
    IMPORT_OPTION_SET_CHIRAL_FLAG = "setChiralFlag";

    
    /**
     * Fingerprint sizing parameters, each matching one of the PROP_NUMBER_OF_* keys above.
     */
    int 
    getNumberOfInts ();
    
    int 
    getNumberOfOnes ();
    
    int 
    getNumberOfEdges ();
    
    boolean
    isAbsoluteStereo ();

    /**
     * @see #PROP_ABSOLUTE_STEREO
     */
    void
    setAbsoluteStereo (boolean absoluteStereo, DFEnvironmentRW env);
    
    boolean
    isDuplicateFiltering ();

    /**
     * @see #PROP_DUPLICATE_FILTERING
     */
    void
    setDuplicateFiltering (boolean duplicateFiltering, DFEnvironmentRW env);
    
    boolean
    isTautomerDuplicateChecking ();

    /**
     * @see #PROP_EMPTY_STRUCTURES_ALLOWED
     */
    void
    setEmptyStructuresAllowed (boolean emptyStructuresAllowed, DFEnvironmentRW env);
 
    /**
     * @see #PROP_STANDARDIZER_CONFIG
     */
    void
    setStandardizerConfig (String config, DFEnvironmentRW env);
    
    String
    getCurrentVersionNumber ();
	int
	getSupportedVersionNumber ();
	
	SchemaQualifiedName
	getJChemPropertyTable();

	List<MolecularDescriptor>
	getMolecularDescriptors();
	
	JChemSearch.DissimilarityMetrics
	getDissimilarityMetrics()
	;

	DFField
	getStructureField ()
	;

	@Override
	public default
	boolean
	supportsNonHits () {
		return true;
	}

	@Override
	public default
	List<DFOperator>
	supportedOperators () {
		// The legacy int code from getJchemTableType is mapped to a TableType. Markush library and
		// query structure tables get narrower operator lists, and every other type gets all
		// structural operators.
		TableType tableType = TableType.fromLegacyCode(getJchemTableType());
		switch (tableType) {
        case MARKUSH_LIBRARIES:
            return Operators.getMarkushStructural();
        case QUERY_STRUCTURES:
            return Operators.getQueryStructural();
        default:
        	return Operators.getAllStructural();
		}
	}
    
	/**
	 * Builds search options for the operator's search type, copying the
	 * old options (except isotope matching) and filling in the default
	 * dissimilarity metric where none is set.
	 */
	@Override
    default
	JChemSearchOptions
    newJChemSearchOptionsFromOld (
        JChemSearchOptions oldOptions,
        DFOperator op
        )
    {
		int type = ChemUtils.genSearchType (op);

		JChemSearchOptions newOpts = new JChemSearchOptions (type);
		
		if (oldOptions != null) {
			// The isotope matching of the freshly built options is saved before copying, so the
			// old options' isotope setting is discarded while every other setting is carried over.
			int isotopeMatching = newOpts.getIsotopeMatching ();

			oldOptions.clonecopyOptions (newOpts);
			
			newOpts.setIsotopeMatching (isotopeMatching);
		}
		
		switch (type) {
		// similarity search type
		case 3:
			// A metric already copied from the old options is kept. Otherwise the default metric
			// name and its threshold are both read at the same defaultMetricIndex, so they stay
			// paired.
			if (newOpts.getDissimilarityMetric () == null) {
				JChemSearch.DissimilarityMetrics metrics = getDissimilarityMetrics ();
	            String defaultMetric = metrics.metricNames
	                [metrics.defaultMetricIndex];
	            float  defaultThreshold = metrics.defaultDissimilarityMetricThresholds
	                [metrics.defaultMetricIndex];
	            
				newOpts.setDissimilarityMetric (defaultMetric);
				newOpts.setDissimilarityThreshold (defaultThreshold);
			}
			break;
		default:
			break;
		}
		
		return newOpts;
    }
	
}
