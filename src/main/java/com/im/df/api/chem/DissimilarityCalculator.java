/*
 * Scores how dissimilar a molecule is. The default create returns null, so the factory only uses
 * an implementation that overrides create to accept the given entity, query and options.
 */
package com.im.df.api.chem;

import chemaxon.descriptors.MDGeneratorException;
import chemaxon.sss.search.JChemSearchOptions;
import chemaxon.standardizer.Standardizer;
import chemaxon.struc.Molecule;

import com.im.df.api.ddl.DFEntity;

public interface DissimilarityCalculator {
	public default DissimilarityCalculator create(
			DFEntity targetEntity,
			Molecule query,
			JChemSearchOptions options,
			Standardizer standardizer) {
		return null;
	}

	public float calculateDissimilarity(Molecule mol) throws MDGeneratorException;
}
