// Stand-in for the outside structure toolkit.
package chemaxon.descriptors;

/**
 * A molecular descriptor.
 */
public class MolecularDescriptor {
}
