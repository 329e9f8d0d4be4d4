// Stand-in for the outside structure toolkit.
package chemaxon.standardizer;

/**
 * A structure standardizer made from a configuration; this stand-in only checks that one is given.
 */
public class Standardizer {

    /**
     * @throws IllegalArgumentException if the configuration is blank
     */
    public Standardizer(String config) {
        if (config.isBlank()) {
            throw new IllegalArgumentException("Blank standardizer configuration");
        }
    }
}
