/*
 * Pins down how MarvinStructure behaves as a structure value, together with the ChemUtils helpers
 * it uses. It covers parsing from text or from a molecule, lazy parsing that remembers its
 * failure, and equality across different encodings of one molecule. It also covers the valueOf
 * conversions, string export that falls back through a list of formats, the two-way mapping
 * between structural operators and integer search codes, and a per-key molecule cache checked
 * against a version. Each test builds its own instances. The unexportable() helper builds a fresh
 * molecule on every call, so no state is shared between tests.
 */
package com.im.df.api.chem;

import static org.junit.jupiter.api.Assertions.*;

import chemaxon.struc.Molecule;

import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.Operators;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

class StructureValueTest {

	/** Ethane whose bond has no order: every export format refuses it. */
	static Molecule unexportable() {
		IAtomContainer c = SilentChemObjectBuilder.getInstance().newAtomContainer();
		for (int i = 0; i < 2; i++) {
			IAtom a = SilentChemObjectBuilder.getInstance().newInstance(IAtom.class, "C");
			// Three implicit hydrogens per carbon leave the atoms complete, so the bond order set
			// below is the only defect that export can stumble on.
			a.setImplicitHydrogenCount(3);
			c.addAtom(a);
		}
		c.addBond(0, 1, IBond.Order.UNSET);
		return new Molecule(c);
	}

	@Test
	void g1_structureValue() {
		MarvinStructure s = new MarvinStructure("C[C@H](N)O");
		Molecule a = s.getNative();
		// getNative hands out a distinct object on each call, so a caller can change what it gets
		// back without touching the held structure.
		assertNotSame(a, s.getNative());
		assertFalse(a.isEmpty());
		assertEquals(2, s.getNative2D().getDim());
		// Similarity text keeps the stereo mark, while substructure text and a null operator drop
		// it. Both are written starting from the oxygen, so the output order differs from the
		// input order.
		assertEquals("O[C@@H](N)C", s.asSimpleText(Operators.STRUCTURE_SIMILARITY));
		assertEquals("OC(N)C", s.asSimpleText(Operators.STRUCTURE_SUBSTRUCTURE));
		assertEquals("OC(N)C", s.asSimpleText(null));
		// An empty input and a molecule no format can export each give placeholder text rather
		// than an exception.
		assertEquals("No structure", new MarvinStructure("").asSimpleText(Operators.STRUCTURE_SIMILARITY));
		assertEquals("Complex structure", new MarvinStructure(unexportable()).asSimpleText(Operators.STRUCTURE_PERFECT));
		// With true the constructor parses at once and turns a read failure into
		// IllegalArgumentException with a fixed message. The one-argument form defers parsing, as
		// the next test shows.
		IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> new MarvinStructure("garbage", true));
		assertEquals("The structure cannot be read: unknown or invalid format", ex.getMessage());
		assertEquals("OCC", new MarvinStructure("CCO", true).asSimpleText(Operators.STRUCTURE_SIMILARITY));
	}

	@Test
	void g1_lazyParseSeveralMoleculesAndMrvRoundTrip() {
		// Parsing is lazy: straight after construction no exception is recorded. Reading bad input
		// then gives an empty molecule and a zero-length array instead of throwing, and the input
		// text is kept as the encoded form.
		MarvinStructure bad = new MarvinStructure("garbage");
		assertNull(bad.parseExceptionException());
		assertTrue(bad.getNative().isEmpty());
		assertEquals(0, bad.getAllMolecules().length);
		assertEquals("garbage", bad.getEncodedMol());

		// Two SMILES separated by a newline are read as two molecules, kept in input order.
		MarvinStructure two = new MarvinStructure("CCO\nc1ccccc1");
		assertEquals(2, two.getAllMolecules().length);
		assertEquals(2, two.getAllNative2D().length);
		assertEquals("c1ccccc1", ChemUtils.convertToSmilesRepresentation(two.getAllNative2D()[1]));

		// A structure built from a molecule encodes itself as text containing an M  END line.
		// Parsing that text back gives an equal structure with the same hash.
		MarvinStructure fromMol = new MarvinStructure(new MarvinStructure("OCC").getNative());
		String mrv = fromMol.getEncodedMol();
		assertTrue(mrv.contains("M  END"), mrv);
		assertEquals(fromMol, new MarvinStructure(mrv));
		assertEquals(fromMol.hashCode(), new MarvinStructure(mrv).hashCode());
	}

	@Test
	void g1_equalsAndValueOf() {
		// Equality compares molecules, not input strings: CCO and OCC are the same molecule and
		// hash alike, while CCN differs.
		assertEquals(new MarvinStructure("CCO"), new MarvinStructure("OCC"));
		assertNotEquals(new MarvinStructure("CCO"), new MarvinStructure("CCN"));
		assertEquals(new MarvinStructure("CCO").hashCode(), new MarvinStructure("OCC").hashCode());
		assertFalse(new MarvinStructure("CCO").equals("CCO"));
		MarvinStructure s = new MarvinStructure("CCO");
		// valueOf returns a MarvinStructure unchanged and wraps a String, a Molecule or a Molecule
		// array. It gives null for null and for any other type, such as an Integer.
		assertSame(s, MarvinStructure.valueOf(s));
		assertEquals(s, MarvinStructure.valueOf("OCC"));
		assertEquals(s, MarvinStructure.valueOf(s.getNative()));
		assertEquals(s, MarvinStructure.valueOf(new Molecule[] {s.getNative()}));
		assertNull(MarvinStructure.valueOf(42));
		assertNull(MarvinStructure.valueOf(null));
	}

	@Test
	void g1_instanceEqualsItselfWhenExportFails() {
		// When no format can export the molecule, equality falls back to identity. The instance
		// equals itself but not a second structure built the same way, and hashCode still
		// completes.
		MarvinStructure s = new MarvinStructure(unexportable());
		assertTrue(s.equals(s));
		assertFalse(s.equals(new MarvinStructure(unexportable())));
		assertDoesNotThrow(s::hashCode);
	}

	@Test
	void g1_failedParseStaysReported() {
		MarvinStructure s = new MarvinStructure("garbage");
		s.getNative();
		// The failure from the first lazy parse is kept: a later getNative2D call leaves it in
		// place, and it is an IOException.
		assertNotNull(s.parseExceptionException());
		s.getNative2D();
		assertInstanceOf(IOException.class, s.parseExceptionException());
	}

	@Test
	void g2_convert() {
		Molecule m = new MarvinStructure("C[C@H](N)O").getNative();
		assertEquals("O[C@@H](N)C", ChemUtils.convertToSmilesRepresentation(m));
		assertEquals("OC(N)C", ChemUtils.convertToSmartsRepresentation(m));
		// With no formats given, the string form here is the SMILES one.
		assertEquals("O[C@@H](N)C", ChemUtils.convertToStringRepresentation(m));
		// a format that fails moves on to the next one
		assertEquals("OC(N)C", ChemUtils.convertToStringRepresentation(m, "nosuch", "smarts", "smiles"));
		IllegalArgumentException all = assertThrows(IllegalArgumentException.class,
				() -> ChemUtils.convertToStringRepresentation(unexportable()));
		assertInstanceOf(IOException.class, all.getCause());
		assertNull(assertThrows(IllegalArgumentException.class,
				() -> ChemUtils.convertToStringRepresentation(m, new String[0])).getCause());
	}

	@Test
	void g3_searchTypeCodes() {
		// The six structural operators map to codes 2 to 7. Code 1 and a non-structural operator
		// such as EQUALS are refused, with the value or display name put in the message.
		Map<DFOperator, Integer> codes = Map.of(Operators.STRUCTURE_SUBSTRUCTURE, 2, Operators.STRUCTURE_SIMILARITY, 3,
				Operators.STRUCTURE_EXACT, 4, Operators.STRUCTURE_PERFECT, 5, Operators.STRUCTURE_SUPERSTRUCTURE, 6,
				Operators.STRUCTURE_EXACT_FRAGMENT, 7);
		assertEquals(6, Operators.getAllStructural().size());
		for (DFOperator op : Operators.getAllStructural()) {
			assertEquals(codes.get(op), ChemUtils.genSearchType(op), op.getDisplayName());
			// toStructureOperator inverts genSearchType and returns the very same operator
			// constant.
			assertSame(op, ChemUtils.toStructureOperator(codes.get(op)));
		}
		RuntimeException ex = assertThrows(RuntimeException.class, () -> ChemUtils.genSearchType(Operators.EQUALS));
		assertEquals("Invalid structure search type: " + Operators.EQUALS.getDisplayName(), ex.getMessage());
		assertEquals("Invalid structure search type: 1",
				assertThrows(RuntimeException.class, () -> ChemUtils.toStructureOperator(1)).getMessage());
	}

	@Test
	void g6_moleculeCacheByVersion() {
		MarvinStructure s = new MarvinStructure("CCO");
		Molecule m = s.getNative();
		s.storeMolecule(MarvinStructure.STANDARDIZED_2D, m, "v1");
		// An entry matches only on both key and version, and versions are compared by equals,
		// hence new String. A lookup with a mismatched version removes the entry, which is why the
		// second v1 lookup finds nothing.
		assertSame(m, s.retrieveMolecule(MarvinStructure.STANDARDIZED_2D, new String("v1")));
		assertNull(s.retrieveMolecule(MarvinStructure.STANDARDIZED_NATIVE, "v1"));
		assertNull(s.retrieveMolecule(MarvinStructure.STANDARDIZED_2D, "v2"));
		// a mismatch drops the entry
		assertNull(s.retrieveMolecule(MarvinStructure.STANDARDIZED_2D, "v1"));
		// A null version counts as a version of its own: it matches only a null lookup, and the v1
		// lookup after it drops the entry.
		s.storeMolecule("k", m, null);
		assertSame(m, s.retrieveMolecule("k", null));
		assertNull(s.retrieveMolecule("k", "v1"));

		Molecule[] arr = {m};
		// Arrays follow the same rule. The null lookup after storing with 7 drops the entry, so
		// the next lookup with 7 returns null.
		s.storeMolecules("k", arr, 7);
		assertSame(arr, s.retrieveMolecules("k", 7));
		assertNull(s.retrieveMolecules("k", null));
		assertNull(s.retrieveMolecules("k", 7));
		s.storeMolecules("k", arr, null);
		assertSame(arr, s.retrieveMolecules("k", null));
		assertNull(s.retrieveMolecule("k", null));
	}
}
