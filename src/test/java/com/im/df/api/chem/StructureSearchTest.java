/*
 * Tests ChemUtils.findMolCoreDescriptor, which picks the structure term of a search expression to
 * highlight for a field, and ChemUtils.getStructureField. It also tests
 * DissimilarityCalculatorFactory, which asks calculators registered in the default lookup for an
 * instance. Queries are built with DFTermsFactory from SMILES strings wrapped as MarvinStructure
 * values. MockLookup instances are cleared after each test.
 */
package com.im.df.api.chem;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import chemaxon.sss.search.JChemSearchOptions;
import chemaxon.standardizer.Standardizer;
import chemaxon.struc.Molecule;

import com.im.df.api.MockLookup;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StructureSearchTest {

	private final DFEntity entity = mock(DFEntity.class);

	@AfterEach
	void resetLookup() {
		// Clears the lookup so the calculators registered by one test cannot reach the next.
		MockLookup.setInstances();
	}

	/**
	 * A structure field here is valid, belongs to the shared entity and has a structure
	 * capability.
	 */
	private DFField structureField() {
		DFField f = mock(DFField.class);
		when(f.isValid()).thenReturn(true);
		when(f.getEntity()).thenReturn(entity);
		when(f.getCapabilities()).thenReturn(List.of(mock(DFFieldStructureCapability.class)));
		return f;
	}

	private static DFTermExpression query(DFOperator op, DFField f, JChemSearchOptions opts, String... smiles) {
		Map<String, Object> options = new HashMap<>();
		// The options map gets "jchemSearchOptions" only when options are given; other terms carry
		// an empty map.
		if (opts != null) {
			options.put("jchemSearchOptions", opts);
		}
		List<Object> values = new ArrayList<>();
		for (String s : smiles) {
			values.add(new MarvinStructure(s));
		}
		return DFTermsFactory.createFieldOperatorValueExpr(op, f, options, values.toArray());
	}

	private static DFTermExpression and(DFTermExpression... kids) {
		return DFTermsFactory.createExprAndOr(Operators.AND, List.of(kids), null);
	}

	@Test
	void g4_highlightQuery() {
		DFField field = structureField();
		DFField other = structureField();
		JChemSearchOptions opts = new JChemSearchOptions(3);
		// The term on the other field is skipped, and the first term on the field is the
		// similarity query. Its empty first value is passed over, and the core is "c1ccccc1O",
		// written back as "Oc1ccccc1".
		DFTermExpression q = and(query(Operators.STRUCTURE_SUBSTRUCTURE, other, null, "CCN"),
				query(Operators.STRUCTURE_SIMILARITY, field, opts, "", "c1ccccc1O"),
				query(Operators.STRUCTURE_SUBSTRUCTURE, field, null, "CCC"));
		ChemUtils.MolCoreDescriptor d = ChemUtils.findMolCoreDescriptor(q, field);
		assertEquals("Oc1ccccc1", ChemUtils.convertToSmilesRepresentation(d.getMoleculeCore()));
		// The descriptor exposes the term's options object itself, in a map that cannot be
		// changed.
		assertSame(opts, d.getSearchOptions().get("jchemSearchOptions"));
		assertThrows(UnsupportedOperationException.class, () -> d.getSearchOptions().clear());
	}

	@Test
	void g4_termsNotUsableForHighlighting() {
		DFField field = structureField();
		JChemSearchOptions nonHits = mock(JChemSearchOptions.class);
		when(nonHits.isReturnsNonHits()).thenReturn(true);
		// a query returning non-hits, an exact search and an empty structure give nothing
		for (DFTermExpression q : List.of(query(Operators.STRUCTURE_SUBSTRUCTURE, field, nonHits, "CCO"),
				query(Operators.STRUCTURE_EXACT, field, null, "CCO"),
				and(query(Operators.STRUCTURE_SUPERSTRUCTURE, field, null, "")))) {
			assertNull(ChemUtils.findMolCoreDescriptor(q, field));
		}
		// only the first highlightable term on the field counts, even when its structure is empty
		assertNull(ChemUtils.findMolCoreDescriptor(and(query(Operators.STRUCTURE_SUBSTRUCTURE, field, null, ""),
				query(Operators.STRUCTURE_SUBSTRUCTURE, field, null, "CCO")), field));
	}

	@Test
	void g5_structureFieldAndScore() {
		DFField field = structureField();
		JChemEntityCapability jchem = mock(JChemEntityCapability.class);
		// The entity's capabilities are a plain capability and a JChem one; the result stays empty
		// until the JChem capability names a field.
		when(entity.getCapabilities()).thenReturn(List.of(mock(DFCapability.class), jchem));
		assertFalse(ChemUtils.getStructureField(entity).isPresent());
		when(jchem.getStructureField()).thenReturn(field);
		assertSame(field, ChemUtils.getStructureField(entity).get());
		// An unstubbed entity mock has no capabilities, which gives an empty Optional.
		assertFalse(ChemUtils.getStructureField(mock(DFEntity.class)).isPresent());
	}

	/** Accepts only queries of the given size. */
	record Calc(int atoms, float score, List<Object> seen) implements DissimilarityCalculator {
		/**
		 * Records the standardizer it was given; returns a new calculator only when the query's
		 * atom count matches, otherwise null to decline.
		 */
		@Override
		public DissimilarityCalculator create(DFEntity e, Molecule q, JChemSearchOptions o, Standardizer s) {
			seen.add(s);
			return q.getContainer().getAtomCount() == atoms ? new Calc(atoms, score, seen) : null;
		}

		@Override
		public float calculateDissimilarity(Molecule mol) {
			return score;
		}
	}

	@Test
	void g7_dissimilarityCalculators() throws Exception {
		// "CCO" parses to 3 atoms, which only the two 3-atom calculators accept.
		Molecule query = new MarvinStructure("CCO").getNative();
		JChemSearchOptions opts = new JChemSearchOptions(3);
		DFEntity structEntity = mock(DFEntity.class, withSettings().extraInterfaces(StructureEntityCapability.class));
		Standardizer standardizer = new Standardizer("aromatize");
		when(((StructureEntityCapability) structEntity).getStandardizer()).thenReturn(standardizer);
		// With no calculators registered, the factory returns null.
		assertNull(DissimilarityCalculatorFactory.create(structEntity, query, opts));

		List<Object> seen = new ArrayList<>();
		// The 9-atom calculator declines and the first 3-atom one gives 0.2. Two recorded
		// standardizers show that the factory stops at the first acceptance and passes on the
		// entity's standardizer.
		MockLookup.setInstances(new Calc(9, 0.1f, seen), new Calc(3, 0.2f, seen), new Calc(3, 0.3f, seen));
		assertEquals(0.2f, DissimilarityCalculatorFactory.create(structEntity, query, opts).calculateDissimilarity(query));
		assertEquals(List.of(standardizer, standardizer), seen);
		// An entity that does not implement StructureEntityCapability gets null even with
		// calculators registered.
		assertNull(DissimilarityCalculatorFactory.create(entity, query, opts));
		// A one-atom query matches no calculator, so the result is null.
		assertNull(DissimilarityCalculatorFactory.create(structEntity, new MarvinStructure("C").getNative(), opts));
	}
}
