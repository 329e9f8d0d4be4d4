// Stand-in for the outside structure toolkit.
package chemaxon.sss.search;

/**
 * Options of a structure search. Search types: 2 substructure, 3 similarity, 4 exact, 5 perfect,
 * 6 superstructure, 7 exact fragment. Isotope matching: 0 ignores isotopes, 1 matches them exactly.
 */
public class JChemSearchOptions {

    private final int searchType;
    private int isotopeMatching;
    private String dissimilarityMetric;
    private float dissimilarityThreshold;
    private boolean returnsNonHits;

    /**
     * Options for the given search type; exact, perfect and exact fragment searches match
     * isotopes, the others ignore them.
     */
    public JChemSearchOptions(int searchType) {
        this.searchType = searchType;
        this.isotopeMatching = (searchType == 4 || searchType == 5 || searchType == 7) ? 1 : 0;
    }

    /**
     * Copies every option except the search type into {@code target}.
     */
    public void clonecopyOptions(JChemSearchOptions target) {
        target.isotopeMatching = isotopeMatching;
        target.dissimilarityMetric = dissimilarityMetric;
        target.dissimilarityThreshold = dissimilarityThreshold;
        target.returnsNonHits = returnsNonHits;
    }

    public int getIsotopeMatching() {
        return isotopeMatching;
    }

    public void setIsotopeMatching(int isotopeMatching) {
        this.isotopeMatching = isotopeMatching;
    }

    /**
     * Null when unset.
     */
    public String getDissimilarityMetric() {
        return dissimilarityMetric;
    }

    public void setDissimilarityMetric(String dissimilarityMetric) {
        this.dissimilarityMetric = dissimilarityMetric;
    }

    public void setDissimilarityThreshold(float dissimilarityThreshold) {
        this.dissimilarityThreshold = dissimilarityThreshold;
    }

    /**
     * True when the search also returns the structures that do not match.
     */
    public boolean isReturnsNonHits() {
        return returnsNonHits;
    }

    @Override
    public String toString() {
        return "searchType:" + searchType
                + " isotopeMatching:" + isotopeMatching
                + " dissimilarityMetric:" + dissimilarityMetric
                + " dissimilarityThreshold:" + dissimilarityThreshold
                + " returnsNonHits:" + returnsNonHits;
    }
}
