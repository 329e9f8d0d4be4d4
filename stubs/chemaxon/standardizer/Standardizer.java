// Stand-in for the outside structure toolkit.
package chemaxon.standardizer;

/**
 * A structure standardizer made from a configuration; this stand-in only keeps the configuration.
 */
public class Standardizer {

    private final String config;

    /**
     * @throws IllegalArgumentException if the configuration is blank
     */
    public Standardizer(String config) {
        if (config.isBlank()) {
            throw new IllegalArgumentException("Blank standardizer configuration");
        }
        this.config = config;
    }
}
