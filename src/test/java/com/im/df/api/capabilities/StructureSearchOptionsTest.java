/*
 * Checks the default and derived JChem search options of JChemEntityCapability and the structure
 * operators it supports for each table type. The capability is a Mockito mock that runs its real
 * methods, and only a few getters are stubbed. The dissimilarity metrics stub names two metrics
 * and sets default index 1.
 */
package com.im.df.api.capabilities;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import chemaxon.jchem.db.JChemSearch;
import chemaxon.sss.search.JChemSearchOptions;

import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.Operators;

import java.util.List;

import org.junit.jupiter.api.Test;

class StructureSearchOptionsTest {

	/**
	 * CALLS_REAL_METHODS runs the real code under test; stubs use doReturn so that stubbing does
	 * not itself call the real getter.
	 */
	private final JChemEntityCapability cap = mock(JChemEntityCapability.class, CALLS_REAL_METHODS);

	StructureSearchOptionsTest() {
		JChemSearch.DissimilarityMetrics metrics = new JChemSearch.DissimilarityMetrics();
		metrics.metricNames = new String[] {"Tanimoto", "Euclidean"};
		metrics.defaultDissimilarityMetricThresholds = new float[] {0.4f, 0.7f};
		// Default index 1 selects "Euclidean", the metric that only similarity searches are
		// expected to receive.
		metrics.defaultMetricIndex = 1;
		doReturn(metrics).when(cap).getDissimilarityMetrics();
	}

	@Test
	void g8_structureSearchOptions() {
		for (DFOperator op : Operators.getAllStructural()) {
			JChemSearchOptions o = cap.defaultJChemSearchOptions(op);
			if (op == Operators.STRUCTURE_SIMILARITY) {
				assertEquals("Euclidean", o.getDissimilarityMetric());
			} else {
				assertNull(o.getDissimilarityMetric(), op.getDisplayName());
			}
		}
		// Table types 0 and 2 allow every structural operator, type 3 only substructure and exact,
		// type 4 only superstructure.
		doReturn(0).when(cap).getJchemTableType();
		assertEquals(Operators.getAllStructural(), cap.supportedOperators());
		doReturn(2).when(cap).getJchemTableType();
		assertEquals(Operators.getAllStructural(), cap.supportedOperators());
		doReturn(3).when(cap).getJchemTableType();
		assertEquals(List.of(Operators.STRUCTURE_SUBSTRUCTURE, Operators.STRUCTURE_EXACT), cap.supportedOperators());
		doReturn(4).when(cap).getJchemTableType();
		assertEquals(List.of(Operators.STRUCTURE_SUPERSTRUCTURE), cap.supportedOperators());

		// No standardizer is made without a configuration, and a blank one counts as none.
		assertNull(cap.getStandardizer());
		doReturn("  ").when(cap).getStandardizerConfig();
		assertNull(cap.getStandardizer());
		doReturn("aromatize").when(cap).getStandardizerConfig();
		assertNotNull(cap.getStandardizer());
	}

	@Test
	void g8_optionsFromOld() {
		JChemSearchOptions old = new JChemSearchOptions(4);
		old.setDissimilarityMetric("Tanimoto");
		// the isotope matching is the new search type's; a set metric is kept
		JChemSearchOptions sub = cap.newJChemSearchOptionsFromOld(old, Operators.STRUCTURE_SUBSTRUCTURE);
		assertEquals(1, old.getIsotopeMatching());
		assertEquals(0, sub.getIsotopeMatching());
		JChemSearchOptions sim = cap.newJChemSearchOptionsFromOld(old, Operators.STRUCTURE_SIMILARITY);
		assertEquals("Tanimoto", sim.getDissimilarityMetric());
		assertEquals(1, cap.newJChemSearchOptionsFromOld(new JChemSearchOptions(2), Operators.STRUCTURE_PERFECT)
				.getIsotopeMatching());
		// A non-structural operator such as CONTAINS is rejected with a runtime exception.
		assertThrows(RuntimeException.class, () -> cap.newJChemSearchOptionsFromOld(old, Operators.CONTAINS));
	}
}
