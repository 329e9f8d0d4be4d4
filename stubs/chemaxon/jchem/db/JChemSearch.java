// Stand-in for the outside structure toolkit.
package chemaxon.jchem.db;

/**
 * Structure search; in this stand-in only the holder of {@link DissimilarityMetrics}.
 */
public class JChemSearch {

    /**
     * The dissimilarity metrics of a table: parallel arrays of names and default thresholds, and
     * the index of the default metric.
     */
    public static class DissimilarityMetrics {
        public String[] metricNames;
        public int defaultMetricIndex;
        public float[] defaultDissimilarityMetricThresholds;
    }
}
