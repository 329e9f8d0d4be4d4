/*
 * Mutable holder pairing a script's text with a view id. Either value may be null, and equality
 * and hashing compare both values.
 */
package com.im.df.api.dml;

import java.util.Objects;

public class DFPythonScriptContent {
    private String script;
    private String viewId;

    public DFPythonScriptContent() {
    }

    public DFPythonScriptContent(String script, String viewId) {
        this.script = script;
        this.viewId = viewId;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getScript() {
        return script;
    }

    public String getViewId() {
        return viewId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing with getClass means an instance of a subclass is never equal to a plain
        // instance.
        if (o == null || getClass() != o.getClass()) return false;
        DFPythonScriptContent that = (DFPythonScriptContent) o;
        return Objects.equals(script, that.script) && Objects.equals(viewId, that.viewId);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal objects hash alike.
        return Objects.hash(script, viewId);
    }
}
