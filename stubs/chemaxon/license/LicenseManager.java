// Stand-in for the outside structure toolkit.
package chemaxon.license;

/**
 * Answers whether a feature is licensed; in this stand-in none is.
 */
public final class LicenseManager {

    private LicenseManager() {
    }

    /**
     * Always false here, unlike the real manager, which checks the installed licences.
     */
    public static boolean isLicensed(String feature) {
        return false;
    }
}
