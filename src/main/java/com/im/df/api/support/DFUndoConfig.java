/*
 * Describes how changes are recorded for undo; instances come only from create, which always
 * enables undo with the given name and grouping, or from the shared OFF constant.
 */
package com.im.df.api.support;

@Deprecated
public final class DFUndoConfig {

    private String undoName;
    private boolean allChangesAsSingleUndo;
    private boolean enabled;

    private DFUndoConfig(String undoName, boolean allChangesAsSingleUndo, boolean enabled) {
        this.undoName = undoName;
        this.allChangesAsSingleUndo = allChangesAsSingleUndo;
        this.enabled = enabled;
    }
    
    public static final int MAX_ROW_COUNT = 1000;

    /**
     * The only disabled configuration, since create always passes true for enabled.
     */
    public static final DFUndoConfig OFF = new DFUndoConfig("", true, false);

    public static DFUndoConfig create(String undoName, boolean allChangesAsSingleUndo) {
        return new DFUndoConfig(undoName, allChangesAsSingleUndo, true);
    }

    public boolean isUndoEnabled() {
        return enabled;
    }

    public boolean isAllChangesAsSingleUndo() {
        return allChangesAsSingleUndo;
    }

    public String getUndoName() {
        return undoName;
    }
}
