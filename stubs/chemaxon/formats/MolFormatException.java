// Stand-in for the outside structure toolkit.
package chemaxon.formats;

import java.io.IOException;

/**
 * Thrown when structure text cannot be read.
 */
public class MolFormatException extends IOException {

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
