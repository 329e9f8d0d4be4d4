/*
 * Contract for an undo/redo history of typed edits, each undone or redone against a read-only
 * environment. The canUndo, canRedo and presentation-name queries let a UI show the current
 * position. Swing change listeners register alongside.
 */
package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;

import javax.swing.event.ChangeListener;

public interface DFUndoManager<T extends DFUndoableEdit> {
    
    void undo(DFEnvironmentRO cfg) throws DFUndoRedoException;
    boolean canUndo();

    void redo(DFEnvironmentRO cfg) throws DFUndoRedoException;
    boolean canRedo();

    String getUndoPresentationName();
    String getRedoPresentationName();

    void discardAllEdits();

    /**
     * The start and stop calls take the same lockable object, so a grouped undo is opened and
     * closed as a pair.
     */
    void startComplexUndo(String name, DFLockable lockableObject, DFLock lock);

    void stopComplexUndo(DFLockable lockableObject);

    void addUndoableEdit(T edit);

    void addChangeListener(ChangeListener l);
    void removeChangeListener(ChangeListener l);

}
