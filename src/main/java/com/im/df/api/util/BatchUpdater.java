package com.im.df.api.util;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.SelectionDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

/**
 * Performs update of all selected rows. Derived classes are responsible for transforming
 * row index to DFUpdateDescription object.
 */
public abstract class BatchUpdater {

    /**
     * DataProvider to be updated
     */
    private final DFEntityDataProvider edp;
    /**
     * Environment used for the update
     */
    private final DFEnvironmentRW env;
    /**
     * UndoManager, may be null
     */
    private final DFUndoManager undoManager;
    /**
     * Name of the undoable edit
     */
    private final String undoMsg;
    /**
     * Maximal number of failures to allow before terminating the update.
     */
    private final int failLimit;
    /**
     * Description of the selection
     */
    private final SelectionDescription selection;
    /**
     * Rows successfully processed.
     */
    private int successCount;   
    /**
     * Rows whose update preparation failed
     */
    private final List<Integer> preparationFailures;
    /**
     * Failed updates with their results
     */
    private final Map<DFUpdateDescription, DFUpdateResult> updateFailures;
    /**
     * Reason why processing stopped
     */
    private StopReason stopReason;
    
    /**
     * stopReason stays null until run() starts; run() sets NORMALLY_FINISHED first and overwrites
     * it only on cancellation or when the fail limit is reached.
     */
    public enum StopReason {
        NORMALLY_FINISHED, CANCELLED, TOO_MANY_ERRORS
    }
    
    /**
     * Creates an updater for the rows in the given index range.
     * 
     * @param edp dataProvider
     */
    public BatchUpdater(DFEntityDataProvider edp, DFEnvironmentRW env, int selectFrom, int selectTo, int failLimit) {
        this(edp, env, SelectionDescription.create(selectFrom, selectTo), failLimit);
    }
    
    public BatchUpdater(DFEntityDataProvider edp, DFEnvironmentRW env, SelectionDescription sd, int failLimit) {
        this(edp, env, null, null, sd, failLimit);
    }
    
    /**
     * Creates an updater for the selected rows.
     * 
     * @param edp dataProvider
     * @throws IllegalArgumentException if the selection is empty or failLimit is not positive
     */
    public BatchUpdater(DFEntityDataProvider edp, DFEnvironmentRW env, DFUndoManager undoManager, String undoMsg,
            SelectionDescription sd, int failLimit) {
        
        // The selection is read before any check, so a null sd throws NullPointerException rather
        // than IllegalArgumentException.
        this.selection = sd;
        final int selectFrom = selection.getMinSelectionIndex();
        final int selectTo = selection.getMaxSelectionIndex();
            
        // A selection whose minimum index is above its maximum is rejected, as is a failLimit of
        // zero or less.
        if (selectFrom > selectTo || failLimit <= 0) {
            throw new IllegalArgumentException();
        }

        this.edp = edp;
        this.env = env;
        this.undoManager = undoManager;
        this.undoMsg = undoMsg;
        this.failLimit = failLimit;
        
        this.successCount = 0;
        this.preparationFailures = new ArrayList<>();
        this.updateFailures = new HashMap<>();
        this.stopReason = null;
    }
    
    /**
     * Performs the update of all selected rows in batches.
     */
    public void run() {
        try {
            // The progress total is the selected row count, and progress later reports processed
            // rows against it.
            env.getFeedback().switchToDeterminate(getTotalUpdatesCount());
            
            if (undoManager != null) {
                // All batches form one complex undo, and the finally block closes it even when an
                // update throws.
                undoManager.startComplexUndo(undoMsg, edp.getLockable(), env.getLock());
            }
            
            List<DFUpdateDescription> updateDescriptors = new ArrayList<>();
            stopReason = StopReason.NORMALLY_FINISHED;
            int maxIndex = selection.getMaxSelectionIndex();

            // Cancellation is checked only before each row. Descriptors still queued when the loop
            // breaks are never sent and are not counted.
            for (Integer i : selection) {
                if (env.getFeedback().isCancelled()) {
                    stopReason = StopReason.CANCELLED;
                    break;
                }

                // A null description counts as a preparation failure and is never passed to the
                // provider.
                DFUpdateDescription descr = createUpdate(i);
                if (descr == null) {
                    preparationFailures.add(i);
                } else {
                    updateDescriptors.add(descr);
                }

                // flush a full batch of 250, or the remaining updates at the last row
                if (updateDescriptors.size() >= DIFUtilities.UPDATE_DESCRIPTORS_RECOMMENDED_LIMIT || (i == maxIndex && !updateDescriptors.isEmpty())) {

                    // Each call gets at most 250 descriptors. For example, 600 rows with no
                    // preparation failures give calls of 250, 250 and 100.
                    Map<DFUpdateDescription, DFUpdateResult> result = edp.update(updateDescriptors, undoManager, undoMsg, env);
                    // The same list is refilled for the next batch.
                    updateDescriptors.clear();

                    // The limit is checked only after a whole batch. With failLimit 10, a batch
                    // with 30 failures stops the run with all 30 recorded.
                    if (!resultsNotify(result)) {
                        stopReason = StopReason.TOO_MANY_ERRORS;
                        break;
                    }

                    // Processed rows include failures, so progress advances for failed rows too.
                    env.getFeedback().progress(getProcessedRows());
                    String msg = getProgressMessage(getProcessedRows(), getTotalUpdatesCount());
                    env.getFeedback().addMessage(DFFeedback.Type.PROGRESS_MESSAGE, msg, null);
                }
            }

            String msg = getSummaryMessage(stopReason, getProcessedRows(), getTotalUpdatesCount(), getFailuresCount());
            env.getFeedback().addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, msg, null);
        } finally {
            if (undoManager != null) {
                undoManager.stopComplexUndo(edp.getLockable());
            }
        }
    }
    
    /**
     * 
     * @return reason why update processing stopped
     */
    public StopReason getStopReason() {
        // Null if run() has not been called.
        return stopReason;
    }
    
    /**
     * 
     * @param counter current process count
     * @param total total processing count
     * @return localized progress message
     */
    public String getProgressMessage(int counter, int total) {
        return NbBundle.getMessage(BatchUpdater.class, "MSG_BatchUpdateProgress", counter, total);
    }
    
    /**
     * 
     * @param reason reason why processing stopped
     * @param progressCounter progress
     * @param totalCount expected update count
     * @param failuresCount update result, in row count
     * @return localized summary message
     */
    public String getSummaryMessage(StopReason reason, int progressCounter, int totalCount, int failuresCount) {
        String key = null;
        
        // A null reason throws NullPointerException here.
        switch (reason) {
            case CANCELLED:
                key = "MSG_OperationCancelled";
                break;
            case NORMALLY_FINISHED:
                key = "MSG_OperationFinished";
                break;
            case TOO_MANY_ERRORS:
                key = "MSG_OperationStoppedTooManyErrors";
                break;
        }
        
        return NbBundle.getMessage(BatchUpdater.class, key, progressCounter, totalCount, failuresCount);
    }
    
    /**
     * 
     * @param results update results per update description
     * @return true, if processing should continue
     */
    public boolean resultsNotify(Map<DFUpdateDescription, DFUpdateResult> results) {
        for (DFUpdateDescription update : results.keySet()) {
            DFUpdateResult res = results.get(update);
            if (res.isSuccessful()) {
                successCount++;
            } else {
                updateFailures.put(update, res);
            }
        }
        // Processing continues only while failures stay strictly below failLimit, and preparation
        // failures count toward it.
        return getFailuresCount() < failLimit;
    }

    /**
     * 
     * @return number of successfull updates applied
     */
    public int getSuccessUpdates() {
        return successCount;
    }

    /**
     * 
     * @return total number of update operations that should be performed.
     */
    public int getTotalUpdatesCount() {
        return selection.getSelectedRowsCount();
    }

    /**
     * 
     * @return number of failed updates
     */
    public int getFailuresCount() {
        return preparationFailures.size() + updateFailures.size();
    }

    /**
     * 
     * @return number of processed updates. Sum of {@link #getSuccessUpdates()} and {@link #getFailuresCount() }
     */
    public int getProcessedRows() {
        // This is always getSuccessUpdates() plus getFailuresCount().
        return successCount + preparationFailures.size() + updateFailures.size();
    }

    /**
     * 
     * @return true, if there were some failures detected
     */
    public boolean hasFailures() {
        return !updateFailures.isEmpty() || !preparationFailures.isEmpty();
    }

    /**
     * 
     * @return failed updates
     */
    public Map<DFUpdateDescription, DFUpdateResult> getUpdateFailures() {
        // Returns the live internal map, so changes made by a caller alter the failure counts.
        return updateFailures;
    }

    /**
     * 
     * @return rows with failed update preparation
     */
    public List<Integer> getPreparationFailures() {
        return preparationFailures;
    }

    /**
     * 
     * @param rowIndex
     * @return DFUpdateDescription object describing update to be performed on the rowIndex row
     */
    public abstract DFUpdateDescription createUpdate(int rowIndex);
}
