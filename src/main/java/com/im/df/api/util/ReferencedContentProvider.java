/*
 * Returns content by reference name; another provider can be set on it.
 */
package com.im.df.api.util;

public interface ReferencedContentProvider {
    public void setContentProvider(ReferencedContentProvider provider);
    
    public Object getReferencedContent(String referenceName);
}
