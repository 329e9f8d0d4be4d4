package com.im.df.api.support;

import java.beans.PropertyChangeListener;

/**
 * Options with bean-style change notification. Listeners learn through PROP_VALID and
 * PROP_ERROR_MESSAGE when validity or the error message changes.
 */
public interface DFNewTypeOptions {

    /**
     * Indicates whether the options are fully defined and can be used for {@link DFNewType#create} 
     * @return wheter all needed fields are filled
     */
    public boolean isValid();

    /**
     * 
     * @return Error message of {@code null} if not filled so far.
     */
    public String getErrorMessage();
    
    /**
     * Property names fired to the listeners registered below.
     */
    public static final String PROP_VALID="valid";
    public static final String PROP_ERROR_MESSAGE="errorMessage";
    
    public void addPropertyChangeListener (PropertyChangeListener listener);
    public void removePropertyChangeListener (PropertyChangeListener listener);
    
}
