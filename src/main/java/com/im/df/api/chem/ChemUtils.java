/*
 * Finds and packages structure queries for highlighting, and converts molecules to text.
 * findMolCoreDescriptor walks a term expression tree, depth first, to the first substructure,
 * superstructure or similarity term on the given field that does not ask for non-hits. It then
 * pairs that term's first non-empty MarvinStructure molecule with a copy of the term's options.
 * genSearchType and toStructureOperator map six structure operators to integer search-type codes
 * and back, each the inverse of the other. The string converters try export formats in order and
 * return the first that succeeds.
 */
package com.im.df.api.chem;

import chemaxon.formats.MolExporter;
import chemaxon.sss.search.JChemSearchOptions;
import chemaxon.struc.Molecule;

import com.google.common.base.Optional;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.Operators;
import com.im.df.api.util.DIFUtilities;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

/**
 * Miscellaneous utils for the Marvin suite.
 *
 */
public final class ChemUtils {
	private ChemUtils() {
	}

	/**
	 * Immutable result of findMolCoreDescriptor: the constructor copies the options into its own
	 * HashMap, so later changes to the term's map do not show here, and getSearchOptions hands out
	 * a read-only view.
	 */
	public static final class MolCoreDescriptor {
		private final Molecule molecule;
		private final Map<String, Object> options;

		private MolCoreDescriptor(Molecule molecule, Map<String, Object> options) {
			this.molecule = molecule;
			this.options = new HashMap<>();
			this.options.putAll(options);
		}

		public Molecule getMoleculeCore() {
			return molecule;
		}

		public Map<String, Object> getSearchOptions() {
			return Collections.unmodifiableMap(options);
		}
	}

	/**
	 * Finds the first structure query on the given field that can be used for
	 * highlighting and returns its query molecule together with its options.
	 *
	 * @param expression the expression to examine
	 * @param field the structure retrieval field
	 * @return the descriptor of the first non-empty query molecule, or {@code null} if there is none
	 */
	public static MolCoreDescriptor findMolCoreDescriptor(DFTermExpression expression, DFField field) {
		// Null here means no term anywhere in the tree qualifies for highlighting on this field.
		DFTermExpression sssQuery = findFirstStructureQueryForHighlighting(expression, field);
		if (sssQuery == null) {
			return null;
		}


		// Only MarvinStructure values count, and empty molecules are skipped, so a query term
		// whose drawings are all empty still yields null.
		for (Object value : DFTermExpressions.getValues(sssQuery)) {
			if (value instanceof MarvinStructure mstruct) {
				Molecule mol = mstruct.getNative();
				if (!mol.isEmpty()) {
					// getNative returns a clone, so the descriptor does not share the structure's
					// cached molecule.
					return new MolCoreDescriptor(mol, sssQuery.getOptions());
				}
			}
		}
		return null;
	}

	/**
	 * Obtains a JChemSearch-compatible search type that can be used for highlighting.
	 *
	 * @param op the structure operator
	 * @return the search type
	 */
	public static int genSearchType(DFOperator op) {
		// Operators are matched by identity, and the codes mirror toStructureOperator, e.g.
		// STRUCTURE_EXACT gives 4 and 4 gives STRUCTURE_EXACT back.
		if (op == Operators.STRUCTURE_SUBSTRUCTURE) {
			return 2;
		} else if (op == Operators.STRUCTURE_SUPERSTRUCTURE) {
			return 6;
		} else if (op == Operators.STRUCTURE_EXACT) {
			return 4;
		} else if (op == Operators.STRUCTURE_PERFECT) {
			return 5;
		} else if (op == Operators.STRUCTURE_SIMILARITY) {
			return 3;
		} else if (op == Operators.STRUCTURE_EXACT_FRAGMENT) {
			return 7;
		} else {
			// Any other operator is rejected with a localized message built from its display name.
			throw new RuntimeException(NbBundle.getMessage(
					ChemUtils.class,
					"EXC_invalid_search_type",
					op.getDisplayName()));
		}
	}

	/**
	 * Inverse of genSearchType; a code outside the six handled ones, such as 0 or 1, throws.
	 */
	public static DFOperator toStructureOperator(int jchemSearchType) {
		switch (jchemSearchType) {
		case 2:
			return Operators.STRUCTURE_SUBSTRUCTURE;
		case 6:
			return Operators.STRUCTURE_SUPERSTRUCTURE;
		case 4:
			return Operators.STRUCTURE_EXACT;
		case 5:
			return Operators.STRUCTURE_PERFECT;
		case 3:
			return Operators.STRUCTURE_SIMILARITY;
		case 7:
			return Operators.STRUCTURE_EXACT_FRAGMENT;
		default:
			throw new RuntimeException(NbBundle.getMessage(
					ChemUtils.class,
					"EXC_invalid_search_type",
					jchemSearchType));
		}
	}

	/**
	 * Pre-order depth-first search. A matching operator on another field, or one that returns
	 * non-hits, ends that branch with null and the caller moves on to the next sibling. Any other
	 * term, including the remaining structure operators, is searched through its DFTermExpression
	 * operands in order.
	 */
	private static DFTermExpression findFirstStructureQueryForHighlighting(DFTermExpression term, DFField field) {
		if (term.getOperator() == Operators.STRUCTURE_SUBSTRUCTURE
				|| term.getOperator() == Operators.STRUCTURE_SUPERSTRUCTURE
				|| term.getOperator() == Operators.STRUCTURE_SIMILARITY) {
			if (!isFieldMatching(term, field)) {
				return null;
			}
			// The options map must hold JChemSearchOptions under this key or the cast fails; a
			// missing entry lets the term qualify.
			JChemSearchOptions jchemOpts = (JChemSearchOptions) term.getOptions().get("jchemSearchOptions");
			if (jchemOpts != null) {
				boolean returnsNonHits = jchemOpts.isReturnsNonHits();
				// A term that also returns non-hits is never chosen for highlighting.
				if (returnsNonHits) {
					return null;
				}
			}

			return term;
		} else {
			List<DFTermExpression> expressions = DFTermExpressions.filterOperands(
					term,
					DFTermExpression.class);
			for (DFTermExpression kid : expressions) {
				DFTermExpression sq = findFirstStructureQueryForHighlighting(kid, field);
				if (sq != null) {
					return sq;
				}
			}
		}
		return null;
	}

	private static boolean isFieldMatching(DFTermExpression term, DFField field) {
		DFField fieldFromExpression = DFTermExpressions.getField(term);
		// An expression with no field never matches, even when the given field is null.
		return fieldFromExpression != null && fieldFromExpression.equals(field);
	}

	private static final String SMILES = "smiles";

	private static final String CXSMILES = "cxsmiles";
	private static final String SMARTS = "smarts";
	private static final String CXSMARTS = "cxsmarts";
	private static final String MRV = "mrv";

	public static String convertToSmilesRepresentation(Molecule m) {
		return convertToStringRepresentation(m, SMILES, CXSMILES);
	}

	public static String convertToSmartsRepresentation(Molecule m) {
		return convertToStringRepresentation(m, SMARTS, CXSMARTS);
	}

	public static String convertToStringRepresentation(Molecule m) {
		// Tries the full chain, so a molecule that cannot be written as SMILES or SMARTS still
		// comes out as MRV.
		return convertToStringRepresentation(m, SMILES, CXSMILES, SMARTS, CXSMARTS, MRV);
	}

	/**
	 * Returns the first format that exports, e.g. if SMILES throws but CXSMILES works, the
	 * CXSMILES text. If every format fails, the last IOException is wrapped in an
	 * IllegalArgumentException; MarvinStructure.asSimpleText relies on that type.
	 */
	public static String convertToStringRepresentation(Molecule m, String... formats) {
		IOException ioe = null;
		for (String fmt : formats) {
			try {
				return MolExporter.exportToFormat(m, fmt);
			} catch (IOException ex) {
				ioe = ex;
			}
		}
		throw new IllegalArgumentException(ioe);
	}

	/**
	 * Absent both when the entity has no JChem capability and when that capability has no
	 * structure field.
	 */
	public static Optional<DFField> getStructureField(DFEntity entity) {
		JChemEntityCapability jchemEnt = DIFUtilities.findCapability(entity, JChemEntityCapability.class);
		if (jchemEnt != null && jchemEnt.getStructureField() != null) {
			return Optional.of(jchemEnt.getStructureField());
		} else {
			return Optional.absent();
		}
	}

	/**
	 * The score is stored as text under the "dissimilarity" property of the molecule.
	 */
	public static void setDissimilarityScore(Molecule target, float dissimilarity) {
		target.setProperty("dissimilarity", Float.toString(dissimilarity));
	}
}
