/*
 * Chooses a DissimilarityCalculator by asking each one registered in the default Lookup to create
 * a calculator, and returns the first non-null result. The three-argument form takes the
 * standardizer from the entity.
 */
package com.im.df.api.chem;

import chemaxon.sss.search.JChemSearchOptions;
import chemaxon.standardizer.Standardizer;
import chemaxon.struc.Molecule;

import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.ddl.DFEntity;

import java.util.Collection;

import org.openide.util.Lookup;

public final class DissimilarityCalculatorFactory {
	private DissimilarityCalculatorFactory() {
	}

	public static DissimilarityCalculator create(DFEntity targetEntity, Molecule query, JChemSearchOptions options) {
		// Entities that are not a StructureEntityCapability have no standardizer to offer, so they
		// get no calculator.
		if (targetEntity instanceof StructureEntityCapability) {
			return create(
					targetEntity,
					query,
					options,
					((StructureEntityCapability) targetEntity).getStandardizer());
		} else {
			return null;
		}
	}



	public static DissimilarityCalculator create(
			DFEntity targetEntity,
			Molecule query,
			JChemSearchOptions options,
			Standardizer standardizer) {
		Collection<? extends DissimilarityCalculator> calculators = Lookup.getDefault().lookupAll(DissimilarityCalculator.class);
		// Lookup order decides which implementation wins when several accept; null means none
		// accepted.
		for (DissimilarityCalculator calculator : calculators) {
			DissimilarityCalculator calc = calculator.create(
					targetEntity,
					query,
					options,
					standardizer);
			if (calc != null) {
				return calc;
			}
		}
		return null;
	}
}
