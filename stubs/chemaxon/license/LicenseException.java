// Stand-in for the outside structure toolkit.
package chemaxon.license;

/**
 * Thrown when a feature is used without a licence.
 */
public class LicenseException extends RuntimeException {
}
