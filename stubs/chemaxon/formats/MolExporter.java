// Stand-in for the outside structure toolkit; the chemistry is done by CDK.
package chemaxon.formats;

import chemaxon.struc.Molecule;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.IntStream;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.SmartsFragmentExtractor;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Writes molecules as text. Formats: {@code smiles}, {@code cxsmiles}, {@code smarts},
 * {@code cxsmarts} (the same as {@code smarts}) and {@code mrv}, the document format, which here
 * is an MDL molfile. All are written from a canonical atom order, so equal structures give equal
 * text.
 */
public final class MolExporter {

    private static final int SMILES = SmiFlavor.Isomeric | SmiFlavor.UseAromaticSymbols;

    private MolExporter() {
    }

    /**
     * @throws IOException for an unknown format or a molecule that cannot be written in it
     */
    public static String exportToFormat(Molecule m, String format) throws IOException {
        try {
            switch (format) {
            case "smiles":
                return new SmilesGenerator(SMILES).create(canonical(m));
            case "cxsmiles":
                return new SmilesGenerator(SMILES | SmiFlavor.CxSmiles).create(canonical(m));
            case "smarts":
            case "cxsmarts":
                return smarts(canonical(m));
            case "mrv":
                return molfile(canonical(m));
            default:
                // A format carrying options, such as "smiles:u", is rejected here, whereas the
                // real exporter reads the part after the colon as options.
                throw new IOException("Unsupported format: " + format);
            }
        } catch (CDKException e) {
            throw new IOException(e);
        }
    }

    /**
     * A copy of the molecule with aromaticity perceived, aromatic bonds without a Kekulé order, and
     * atoms and bonds in canonical order.
     */
    private static IAtomContainer canonical(Molecule m) throws CDKException {
        IAtomContainer c = m.cloneMoleculeWithDocument().getContainer();
        Aromaticity.apply(Aromaticity.Model.Daylight, c);
        for (IBond bond : c.bonds()) {
            if (bond.isAromatic()) {
                bond.setOrder(IBond.Order.UNSET);
            }
        }
        int[] rank = new int[c.getAtomCount()];
        new SmilesGenerator(SmiFlavor.Canonical | SmiFlavor.UseAromaticSymbols).create(c, rank);
        IAtom[] atoms = new IAtom[rank.length];
        for (int i = 0; i < rank.length; i++) {
            atoms[rank[i]] = c.getAtom(i);
        }
        IBond[] bonds = new IBond[c.getBondCount()];
        for (int i = 0; i < bonds.length; i++) {
            bonds[i] = c.getBond(i);
        }
        Arrays.sort(bonds, Comparator
                .comparingInt((IBond b) -> Math.min(rank[b.getBegin().getIndex()], rank[b.getEnd().getIndex()]))
                .thenComparingInt(b -> Math.max(rank[b.getBegin().getIndex()], rank[b.getEnd().getIndex()])));
        c.setAtoms(atoms);
        c.setBonds(bonds);
        return c;
    }

    /**
     * SMARTS in the compact form CDK makes for a molecule: elements, aromaticity, charges and
     * bonds.
     */
    private static String smarts(IAtomContainer c) {
        if (c.isEmpty()) {
            return "";
        }
        // The extractor needs a bond order; aromatic bonds are written from their flag anyway.
        for (IBond bond : c.bonds()) {
            if (bond.getOrder() == IBond.Order.UNSET) {
                bond.setOrder(IBond.Order.SINGLE);
            }
        }
        SmartsFragmentExtractor extractor = new SmartsFragmentExtractor(c);
        extractor.setMode(SmartsFragmentExtractor.MODE_JCOMPOUNDMAPPER);
        return extractor.generate(IntStream.range(0, c.getAtomCount()).toArray());
    }

    /**
     * An MDL molfile made from the canonical SMILES alone: a Kekulé form, a fresh 2D layout (which
     * also carries the stereo) and a blank program line, so the text depends on the structure only.
     */
    private static String molfile(IAtomContainer c) throws CDKException {
        String smiles = new SmilesGenerator(SMILES).create(c);
        IAtomContainer kekule = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
        new StructureDiagramGenerator().generateCoordinates(kekule);
        StringWriter out = new StringWriter();
        try (MDLV2000Writer writer = new MDLV2000Writer(out)) {
            writer.write(kekule);
        } catch (IOException e) {
            throw new CDKException(e.getMessage(), e);
        }
        String[] lines = out.toString().split("\n", -1);
        lines[1] = "";
        return String.join("\n", lines);
    }
}
