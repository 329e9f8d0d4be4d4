package com.im.df.api.support;

import java.util.Comparator;

/**
 * Data convertor which also provides a comparator for ordering its values.
 */
public interface DFDataComparator extends DFDataConvertor{
    /**
     * Returns the comparator for the values.
     */
    Comparator getComparator();
}
