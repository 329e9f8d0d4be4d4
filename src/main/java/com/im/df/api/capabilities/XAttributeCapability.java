/*
 * Keeps string name/value attributes. putXAttribute and clearXAttribute change one entry through a
 * writable environment, while getXAttribute and getXAttributes read them without any environment.
 */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;

import java.util.Map;

/**
 * Stores arbitrary name/value pairs.
 */
public 
interface XAttributeCapability
extends DFCapability
{
    String 
    PROP_XATTRIBUTES = "xAttributes";

    public
    void
    putXAttribute (
        String name, 
        String value, 
        DFEnvironmentRW env
        );
    
    public
    String
    getXAttribute (String name);
    
    public
    Map<String,String>
    getXAttributes ();
    
    public
    void
    clearXAttribute (
        String name,
        DFEnvironmentRW env
        );
}
