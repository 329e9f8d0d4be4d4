/*
 * One reversible change, undone or redone against an environment.
 */
package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRO;

public interface DFUndoableEdit {

    void undo(DFEnvironmentRO cfg) throws DFUndoRedoException;
    void redo(DFEnvironmentRO cfg) throws DFUndoRedoException;
    
}
