// Stand-in for the outside structure toolkit; the chemistry is done by CDK.
package chemaxon.struc;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * A molecule, wrapping a CDK atom container.
 */
public class Molecule {

    private final IAtomContainer container;

    /**
     * An empty molecule.
     */
    public Molecule() {
        this(SilentChemObjectBuilder.getInstance().newAtomContainer());
    }

    /**
     * Wraps the given container; it is not copied.
     */
    public Molecule(IAtomContainer container) {
        this.container = container;
    }

    /**
     * The wrapped CDK container, for the other stand-ins.
     */
    public IAtomContainer getContainer() {
        return container;
    }

    /**
     * A deep copy.
     */
    public Molecule cloneMoleculeWithDocument() {
        try {
            return new Molecule(container.clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 2 when every atom has 2D coordinates, otherwise 0.
     */
    public int getDim() {
        // Never 3 here, unlike the real Molecule, which reports 3 for 3D coordinates.
        if (container.isEmpty()) {
            return 0;
        }
        for (IAtom atom : container.atoms()) {
            if (atom.getPoint2d() == null) {
                return 0;
            }
        }
        return 2;
    }

    public boolean isEmpty() {
        return container.isEmpty();
    }

    /**
     * Stores a property, replacing an earlier value under the same name.
     */
    public void setProperty(String name, String value) {
        container.setProperty(name, value);
    }
}
