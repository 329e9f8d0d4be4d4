// Stand-in for the outside structure toolkit.
package chemaxon.descriptors;

/**
 * Thrown when a molecular descriptor cannot be generated.
 */
public class MDGeneratorException extends Exception {
}
