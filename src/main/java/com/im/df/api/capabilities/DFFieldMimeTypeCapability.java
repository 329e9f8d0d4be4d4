package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;

/**
 * A field that carries a MIME type.
 */
public interface DFFieldMimeTypeCapability extends DFCapability {
    
    public static final String PROP_MIME_TYPE = "mimeType";
    
    /**
     * Setting the MIME type fires PROP_MIME_TYPE.
     */
    void setMimeType(String mimeType, DFEnvironmentRW env);
    
    String getMimeType();
    
    /**
     * If some mime types are utilized and some not, then the nullity of this
     * attribute is important...
     */
    boolean mimeTypeCanBeNull();
}
