package com.im.df.api.support;

import java.util.List;

/**
 * Interface to be used with data convertors.
 */
public interface DFDataConvertor{

    /**
     * Returns true if the provided value can be accepted, false otherwise
     */
    boolean checkDataAcceptance(Object value, Object options);

    /**
     * Same conversion without collecting parse messages; options may be null, as FieldDetails
     * passes.
     */
    public Object convert(Object data, Object options) throws IllegalArgumentException;

    /**
     * Method to be used when the value needs to be somehow parsed ( string -> int/float/etc or something similar )
     */
    public Object convert(Object data, Object options, List<String> parsingMessages) throws IllegalArgumentException;

    /**
     * Creates the options object passed to the convert and acceptance methods.
     */
    public Object createOptions();

}
