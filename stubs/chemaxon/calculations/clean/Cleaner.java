// Stand-in for the outside structure toolkit; the chemistry is done by CDK.
package chemaxon.calculations.clean;

import chemaxon.struc.Molecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.layout.StructureDiagramGenerator;

/**
 * Computes atom coordinates.
 */
public final class Cleaner {

    private Cleaner() {
    }

    /**
     * Lays out 2D coordinates in place; {@code dim} and {@code options} are not used, every call
     * makes a 2D layout.
     */
    public static void clean(Molecule m, int dim, String options) {
        try {
            new StructureDiagramGenerator().generateCoordinates(m.getContainer());
        } catch (CDKException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
