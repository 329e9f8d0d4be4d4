package com.im.df.api.util;

/**
 * Contains legacy constants, kept in case some code is still using them.
 */
public final class LegacyConstants {
    //chemical structure constants
    public static final String JCHEM_SEARCH_OPTIONS = "jchemSearchOptions"; // NOI18N
    /**
     * Plain string values, so renaming them breaks any code comparing against the old text.
     */
    public static final String VALUE_STEREO_ON = "On"; //NOI18N
    public static final String VALUE_STEREO_EXACT = "Exact"; //NOI18N
    public static final String VALUE_STEREO_OFF = "Off"; //NOI18N
    public static final String DATA_TREE_PATH = "dataTreePath";//NOI18N
    
    private LegacyConstants() {
    }
}
