/*
 * Wraps a chemical structure that arrives either as encoded text or as Molecule objects, and
 * converts lazily between the two. Text is parsed into molecules once, on first use. Molecules
 * given directly are exported to MRV text on the first getEncodedMol call. 2D copies are built
 * once and cached. Public molecule getters return clones, so callers cannot alter the cached
 * molecules, and equality and hashing compare the MRV export of the first molecule.
 */
package com.im.df.api.chem;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.formats.MolExporter;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.license.LicenseException;
import chemaxon.struc.Molecule;

import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.Operators;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public class MarvinStructure extends Structure<Molecule> {
	private static final Logger LOG = Logger.getLogger(MarvinStructure.class.getName());

	/**
	 * Operators listed here are shown as SMILES in asSimpleText; every other operator, and null,
	 * gets SMARTS.
	 */
	private static final Set<DFOperator> SMILED_REPRESENTED_OPERATORS = new HashSet<>();

	static {
		SMILED_REPRESENTED_OPERATORS.add(Operators.STRUCTURE_PERFECT);
		SMILED_REPRESENTED_OPERATORS.add(Operators.STRUCTURE_SIMILARITY);
		SMILED_REPRESENTED_OPERATORS.add(Operators.STRUCTURE_SUPERSTRUCTURE);
	}
	public static final String STANDARDIZED_2D = "standardized2D";
	public static final String STANDARDIZED_NATIVE = "standardizedNative";

	/**
	 * Null or empty when there is no structure; filled by a constructor or by the one-time parse.
	 */
	private Molecule[] mol;
	private Molecule[] mol2D;
	private boolean initNative = false;
	/**
	 * Set by a failed parse and read through parseExceptionException.
	 */
	private Exception parseException;

	public MarvinStructure() {
		this(new Molecule());
	}

	public MarvinStructure(String mol) {
		super(mol);
	}

	public MarvinStructure(Molecule mol) {
		this(new Molecule[] {
			mol
		});
	}

	/**
	 * Stores the array as given, without copying, and marks the molecules as ready so no parse
	 * happens; the text form is produced later by getEncodedMol.
	 */
	public MarvinStructure(Molecule[] mols) {
		mol = mols;
		initNative = true;
	}

	@Override
	public String getEncodedMol() {
		// The text is exported from the first molecule, or from an empty one. If export fails, the
		// failure is logged, the result stays null and the export is tried again on the next call.
		if (encodedMol == null) {
			Molecule m = (mol != null && mol.length > 0) ? mol[0] : new Molecule();
			try {
				encodedMol = MolExporter.exportToFormat(m, "mrv");
			} catch (IOException ex) {
				LOG.log(Level.INFO, ex.getMessage(), ex);
			}
		}
		return encodedMol;
	}

	/**
	 * Creates a new instance of MarvinStructure
	 * 
	 * @param molecule the encoded molecule
	 * @param validate if {@code true} then the molecule is parsed immediately and
	 *                 an {@link IllegalArgumentException} is thrown if it is not
	 *                 valid
	 */
	public MarvinStructure(String molecule, boolean validate) throws IllegalArgumentException {
		// With validate, parsing happens now and failure throws; without it, parsing waits until a
		// molecule is first requested.
		super(molecule);
		if (validate) {
			try {
				initNative = true;
				mol = new Molecule[] {
					MolImporter.importMol(molecule)
				};
			} catch (Exception e) {
				LOG.log(Level.WARNING, "Bad molecule: {0}", molecule);
				throw new IllegalArgumentException(NbBundle.getMessage(MarvinStructure.class, "EXC_badMolFormat"), e);
			}
		}
	}

	@Override
	public String toString() {
		return getEncodedMol();
	}

	public Exception parseExceptionException() {
		return parseException;
	}


	/**
	 * Extracts the SMILES or SMARTS form of the Structure, depending on the
	 * operator.
	 *
	 * @return a "no structure" message if the molecule is empty, or a "complex
	 *         structure" message if it cannot be converted
	 */
	@Override
	public String asSimpleText(DFOperator operator) {
		Molecule m = getOriginalNative();
		if (m.isEmpty()) {
			return NbBundle.getMessage(MarvinStructure.class, "MSG_NoStructure");
		}
		try {
			// For example, STRUCTURE_SIMILARITY yields SMILES, while STRUCTURE_SUBSTRUCTURE or
			// null yields SMARTS.
			if (operator == null || !SMILED_REPRESENTED_OPERATORS.contains(operator)) {
				return ChemUtils.convertToSmartsRepresentation(m);
			} else {
				return ChemUtils.convertToSmilesRepresentation(m);
			}
		} catch (IllegalArgumentException iae) {
			return NbBundle.getMessage(MarvinStructure.class, "MSG_ComplexStructure");
		}
	}

	private void maybeInitNative() {
		if (!initNative) {
			// Cleared only before the one-time parse, so a failed parse stays reported.
			parseException = null;
			try {
				// The flag is set before parsing, so a failed parse is not retried and mol keeps
				// its prior value.
				initNative = true;

				String strMol = getEncodedMol();
				if (strMol != null) {

					// Reads every molecule in the text, so multi-molecule input becomes several
					// entries; getBytes uses the platform default charset.
					MolImporter moli = new MolImporter(new ByteArrayInputStream(getEncodedMol().getBytes()));
					List<Molecule> mols = new ArrayList<>();

					Molecule readMol;
					while ((readMol = moli.read()) != null) {
						mols.add(readMol);
					}
					mol = mols.toArray(new Molecule[0]);
				} else {
					mol = null;
				}
			} catch (MolFormatException e) {
				parseException = e;
				LOG.log(Level.INFO, "Bad molecule format for MarvinStructure: {0}", getEncodedMol());
			} catch (LicenseException le) {
				parseException = le;
			} catch (IOException ioe) {
				parseException = ioe;
				// Invalid molecule
			}
		}
	}

	/**
	 * Returns the cached first molecule itself, not a copy, or a new empty Molecule when there is
	 * none.
	 */
	private Molecule getOriginalNative() {
		maybeInitNative();
		if (mol == null) {
			return new Molecule();
		}
		return mol.length > 0 ? mol[0] : new Molecule();
	}

	@Override
	public Molecule getNative() {
		return getOriginalNative().cloneMoleculeWithDocument();
	}

	public Molecule[] getAllMolecules() {
		maybeInitNative();
		return mol == null ? new Molecule[0] : cloneMolArray(mol);
	}

	/**
	 * Built once from cloned molecules; only molecules not already 2D are cleaned to 2D, and the
	 * cache is never rebuilt.
	 */
	private void maybeInitNative2D() {
		if (mol2D == null) {
			Molecule[] allMolecules = getAllMolecules();
			mol2D = new Molecule[allMolecules.length];
			for (int index = 0; index < allMolecules.length; index++) {
				Molecule original = allMolecules[index];
				if (original == null) {
					continue;
				}
				Molecule m = original.cloneMoleculeWithDocument();
				if (m.getDim() != 2) {
					Cleaner.clean(m, 2, "t500");
				}
				mol2D[index] = m;
			}
		}
	}

	@Override
	public Molecule getNative2D() {
		maybeInitNative2D();
		// Falls back to a new empty Molecule when there are no molecules.
		return mol2D.length > 0 ? mol2D[0].cloneMoleculeWithDocument() : new Molecule();
	}

	public Molecule[] getAllNative2D() {
		maybeInitNative2D();
		return cloneMolArray(mol2D);
	}

	private static Molecule[] cloneMolArray(Molecule[] molecules) {
		Molecule[] newArr = new Molecule[molecules.length];
		for (int i = 0; i < molecules.length; i++) {
			newArr[i] = molecules[i].cloneMoleculeWithDocument();
		}
		return newArr;
	}

	/**
	 * Returns an existing MarvinStructure itself rather than a copy; null or any unsupported type
	 * gives null.
	 */
	public static MarvinStructure valueOf(Object value) {
		MarvinStructure structure;
		if (value instanceof MarvinStructure) {
			structure = (MarvinStructure) value;
		} else if (value instanceof String) {
			structure = new MarvinStructure((String) value);
		} else if (value instanceof Molecule) {
			structure = new MarvinStructure((Molecule) value);
		} else if (value instanceof Molecule[]) {
			structure = new MarvinStructure((Molecule[]) value);
		} else {
			structure = null;
		}
		return structure;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MarvinStructure)) {
			return false;
		}
		// Only the first molecule is compared, through its MRV text; further molecules are
		// ignored, and an export failure makes the two unequal.
		try {
			Molecule m1 = getOriginalNative();
			Molecule m2 = ((MarvinStructure) obj).getOriginalNative();

			String s1 = m1 != null ? MolExporter.exportToFormat(m1, "mrv") : "";
			String s2 = m2 != null ? MolExporter.exportToFormat(m2, "mrv") : "";
			return s1.equals(s2);
		} catch (IOException ioe) {
			LOG.log(Level.INFO, ioe.getMessage(), ioe);
			return false;
		}
	}

	/**
	 * Hashes the MRV export of the first molecule, as equals compares it; 0 when the export fails.
	 */
	@Override
	public int hashCode() {
		try {
			return MolExporter.exportToFormat(getOriginalNative(), "mrv").hashCode();
		} catch (IOException ioe) {
			return 0;
		}
	}

}
