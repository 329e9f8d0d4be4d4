/*
 * Drives BatchUpdater and EntityDataIterator against a mocked entity data provider. The
 * constructor wires the environment's feedback and lock, an entity with a valid NAME field, and an
 * update answer that records each batch size in batchSizes and returns a success or failure result
 * per update according to failing. updater builds an anonymous BatchUpdater whose createUpdate
 * yields one NAME update per row, or null for rows listed as unprepared. The tests then read the
 * recorded batch sizes, the updater's counters and the feedback calls.
 */
package com.im.df.api.util;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

class DataBatchTest {

    DFEntityDataProvider edp = mock(DFEntityDataProvider.class);
    DFFeedback feedback = mock(DFFeedback.class);
    DFLock lock = mock(DFLock.class);
    DFEnvironmentRW env = mock(DFEnvironmentRW.class);
    DFEntity entity = mock(DFEntity.class);
    /**
     * One entry per call to update, in call order, holding the number of updates passed in that
     * call.
     */
    List<Integer> batchSizes = new ArrayList<>();
    /** rows whose update fails in the back end */
    Set<Integer> failing = Set.of();

    DataBatchTest() {
        when(env.getFeedback()).thenReturn(feedback);
        when(env.getLock()).thenReturn(lock);
        DFField name = mock(DFField.class);
        when(name.isValid()).thenReturn(true);
        when(name.getEntity()).thenReturn(entity);
        @SuppressWarnings("unchecked")
        DFContainer<DFField> fields = mock(DFContainer.class);
        // Only the id NAME resolves to a field, the one column the updates below set.
        when(fields.findItemById("NAME")).thenReturn(name);
        when(entity.getFields()).thenReturn(fields);
        when(entity.isValid()).thenReturn(true);
        when(edp.update(anyList(), any(), any(), any())).thenAnswer(inv -> {
            List<DFUpdateDescription> updates = inv.getArgument(0);
            batchSizes.add(updates.size());
            Map<DFUpdateDescription, DFUpdateResult> results = new LinkedHashMap<>();
            for (DFUpdateDescription u : updates) {
                // Failure is decided by the first row id of each update, and each update here
                // covers one row.
                boolean fails = failing.contains(u.getRowIds().get(0));
                results.put(u, fails ? new DFUpdateResult(new Exception()) : new DFUpdateResult(1));
            }
            return results;
        });
    }

    /** updates column NAME of row i; row indexes in {@code unprepared} give no update */
    BatchUpdater updater(int rows, int failLimit, DFUndoManager undo, Set<Integer> unprepared) {
        // The selection covers rows 0 to rows - 1 inclusive, so 600 gives rows 0 to 599.
        return new BatchUpdater(edp, env, undo, "Rename", SelectionDescription.create(0, rows - 1), failLimit) {
            @Override
            public DFUpdateDescription createUpdate(int row) {
                return unprepared.contains(row) ? null : DFUpdateDescription.create(entity, row, Map.of("NAME", "n" + row));
            }
        };
    }

    @Test
    void c8_batchUpdate() {
        BatchUpdater updater = updater(600, 10, null, Set.of());
        updater.run();
        // 600 rows go out in batches of at most 250: 250, 250, then the remaining 100.
        assertEquals(List.of(250, 250, 100), batchSizes);
        assertEquals(BatchUpdater.StopReason.NORMALLY_FINISHED, updater.getStopReason());
        assertEquals(600, updater.getSuccessUpdates());
        verify(feedback).switchToDeterminate(600);
        // verify checks that progress(500) was called once, after the second batch of 250;
        // progress calls with other values are not checked here.
        verify(feedback).progress(500);
        verify(feedback).addMessage(DFFeedback.Type.PROGRESS_MESSAGE, "Processed 250 of 600 rows", null);
        verify(feedback).addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, "Finished processing 600 of 600 rows; 0 failed", null);
    }

    @Test
    void c8_stopsOnFailLimitOrCancel() {
        // Rows 0 to 29 fail in the back end: 30 failures, all inside the first batch.
        failing = IntStream.range(0, 30).boxed().collect(Collectors.toSet());
        // Row 300 yields no update and counts as the 31st failure, reaching the limit of 31 during
        // the second batch.
        BatchUpdater tooMany = updater(600, 31, null, Set.of(300));
        tooMany.run();
        assertEquals(List.of(250, 250), batchSizes); // the limit is checked after a whole batch
        assertEquals(BatchUpdater.StopReason.TOO_MANY_ERRORS, tooMany.getStopReason());
        assertEquals(31, tooMany.getFailuresCount());
        assertEquals(List.of(300), tooMany.getPreparationFailures());
        // Rows 0 to 500 count as processed: to collect 250 updates the second batch needed rows
        // 250 to 500 because row 300 was skipped, so 250 + 251 = 501.
        assertEquals(501, tooMany.getProcessedRows());
        verify(feedback).addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE,
                "Stopped after too many errors, having processed 501 of 600 rows; 31 failed", null);

        batchSizes.clear();
        // The first two cancellation checks return false and every later one true, so cancellation
        // is seen before the first batch of five rows is sent.
        when(feedback.isCancelled()).thenReturn(false, false, true);
        DFUndoManager undo = mock(DFUndoManager.class);
        DFLockable lockable = mock(DFLockable.class);
        when(edp.getLockable()).thenReturn(lockable);
        BatchUpdater cancelled = updater(5, 100, undo, Set.of());
        cancelled.run();
        assertEquals(List.of(), batchSizes); // queued updates are dropped
        assertEquals(BatchUpdater.StopReason.CANCELLED, cancelled.getStopReason());
        verify(feedback).addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, "Cancelled after processing 0 of 5 rows; 0 failed", null);
        // With an undo manager the run is bracketed by a complex undo named after the operation,
        // using the provider's lockable and the environment's lock.
        verify(undo).startComplexUndo("Rename", lockable, lock);
        verify(undo).stopComplexUndo(lockable);

        when(feedback.isCancelled()).thenReturn(false);
        doThrow(new IllegalStateException()).when(edp).update(anyList(), any(), any(), any());
        // Every update call now throws; the exception leaves run, yet the undo is still stopped,
        // which makes two stops over both runs.
        assertThrows(IllegalStateException.class, updater(5, 100, undo, Set.of())::run);
        verify(undo, times(2)).stopComplexUndo(lockable);
        // A fail limit of 0 is rejected when the updater is constructed, before run.
        assertThrows(IllegalArgumentException.class, () -> updater(5, 0, null, Set.of()));
    }

    @Test
    void c9_iterateEntityData() {
        DFTermExpression query = mock(DFTermExpression.class);
        Set<DFField> fields = Set.of(mock(DFField.class));
        DFEnvironmentRO roEnv = DFEnvironmentRO.DEV_NULL;
        // Ids 100 to 124, 25 in all, to be read in chunks of 10.
        List<Integer> ids = IntStream.range(100, 125).boxed().toList();
        doReturn(ids).when(edp).queryForIds(query, SortDirective.EMPTY, roEnv);
        List<List<?>> chunks = new ArrayList<>();
        when(edp.getData(anyList(), eq(fields), eq(roEnv))).thenAnswer(inv -> {
            // The ids argument is copied so that the recorded chunk cannot change if the caller
            // later alters or reuses that list.
            List<Integer> chunk = new ArrayList<>(inv.getArgument(0));
            chunks.add(chunk);
            Map<Comparable<?>, Map<String, Object>> data = new LinkedHashMap<>();
            // Each row's single value V is twice its id, which the loop below checks.
            chunk.forEach(i -> data.put(i, Map.of("V", i * 2)));
            return data;
        });

        EntityDataIterator it = new EntityDataIterator(edp, query, fields, 10, roEnv);
        assertEquals(25, it.size());
        List<Comparable<?>> seen = new ArrayList<>();
        while (it.hasNext()) {
            EntityDataIterator.Entry e = it.next();
            assertEquals(Map.of("V", (Integer) e.getId() * 2), e.getValues());
            seen.add(e.getId());
        }
        assertEquals(ids, seen);
        // Data is fetched in id order, in chunks of 10, 10 and the remaining 5.
        assertEquals(List.of(ids.subList(0, 10), ids.subList(10, 20), ids.subList(20, 25)), chunks);
        assertThrows(UnsupportedOperationException.class, it::remove);

        doReturn(List.of()).when(edp).queryForIds(query, SortDirective.EMPTY, roEnv);
        assertFalse(new EntityDataIterator(edp, query, fields, 10, roEnv).hasNext());
    }
}
