/*
 * Checks the schema connect and disconnect helpers of DFSchemaProviders against mocked providers,
 * locks and feedback. Each test uses a provider whose state is first S0, carrying a ready result,
 * and then a second state that holds the schema. The test drives a helper and verifies the calls
 * it made: a lock is obtained, the state is reported, a step is taken, then the lock is released
 * and the feedback finished, in that order where an InOrder is used. A failed or stopped step must
 * close the schema and return null. The last test pins the index and display name of both schema
 * types.
 */
package com.im.df.api;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.df.api.DFSchemaProvider.State;
import com.im.df.api.DFSchemaProvider.StepInfo;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.sprovider.options.UpgradeConfirmationOptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;

class ProviderConnectTest {

    /**
     * JUnit 5 makes a new test instance per test method, so every test starts from fresh, unshared
     * mocks.
     */
    DFSchemaProvider provider = mock(DFSchemaProvider.class);
    DFLockable lockable = mock(DFLockable.class);
    DFLock lock = mock(DFLock.class);
    DFFeedback feedback = mock(DFFeedback.class);
    DFSchema schema = mock(DFSchema.class);
    State s0 = mock(State.class);
    State s1 = mock(State.class);

    @BeforeEach
    void provider() {
        // The chain provider, lockable and lock lets every helper receive the same lock object,
        // which the tests later compare by identity.
        when(provider.getLockable()).thenReturn(lockable);
        when(lockable.obtainLock(anyString())).thenReturn(lock);
        when(s0.getName()).thenReturn("S0");
        StepInfo ready = step("ready", true, true);
        when(s0.getResult()).thenReturn(ready);
        when(s1.getSchema()).thenReturn(schema);
        // With consecutive stubbing, the first getState call returns s0 and every later call
        // returns s1, so a helper that reads the state before and after a step sees S0 and then
        // the state holding the schema.
        when(provider.getState()).thenReturn(s0, s1);
    }

    /**
     * Builds a mocked step result; ok feeds isSuccessful and canContinue feeds canContinue, the
     * two flags that choose between proceeding, an error and a warning.
     */
    static StepInfo step(String msg, boolean ok, boolean canContinue) {
        StepInfo info = mock(StepInfo.class);
        when(info.getMessage()).thenReturn(msg);
        when(info.isSuccessful()).thenReturn(ok);
        when(info.canContinue()).thenReturn(canContinue);
        return info;
    }

    @Test
    void a1_connectAutomatically() {
        StepInfo next = step("next", true, true);
        when(provider.proceedToNextState(any())).thenReturn(next);

        // The returned schema must be the one from the state read after the step.
        assertSame(schema, DFSchemaProviders.connectAutomatically(provider, feedback));
        InOrder order = inOrder(lockable, feedback, provider, lock);
        order.verify(lockable).obtainLock("Connecting to schema");
        // The state is reported as its name, a colon and a space, then the result message: "S0"
        // and "ready" give "S0: ready".
        order.verify(feedback).addMessage(DFFeedback.Type.INFO, "S0: ready", null);
        // The step receives an environment carrying the very lock and feedback of this connect.
        order.verify(provider).proceedToNextState(argThat(env -> env.getLock() == lock && env.getFeedback() == feedback));
        order.verify(lock).release();
        order.verify(feedback).finish();
        // A successful connect never closes the schema.
        verify(provider, never()).closeSchema(any());
        // a null feedback is allowed
        when(provider.getState()).thenReturn(s0, s1);
        // With null feedback the helper must still connect, so it may not call anything on the
        // feedback.
        assertSame(schema, DFSchemaProviders.connectAutomatically(provider, null));
    }

    @Test
    void a1_failedOrStoppedStepClosesSchema() {
        RuntimeException boom = new RuntimeException();
        // Unsuccessful but able to continue: expected to give an ERROR message carrying the step's
        // exception, and null.
        StepInfo failed = step("broken", false, true);
        when(failed.getException()).thenReturn(boom);
        when(provider.proceedToNextState(any())).thenReturn(failed);
        assertNull(DFSchemaProviders.connectAutomatically(provider, feedback));
        verify(feedback).addMessage(DFFeedback.Type.ERROR, "broken", boom);

        // Successful but unable to continue: expected to give a WARNING without an exception, and
        // null; getState now always returns s0.
        StepInfo stopped = step("stopped", true, false);
        when(provider.proceedToNextState(any())).thenReturn(stopped);
        when(provider.getState()).thenReturn(s0);
        assertNull(DFSchemaProviders.connectAutomatically(provider, feedback));
        verify(feedback).addMessage(DFFeedback.Type.WARNING, "stopped", null);

        // The captor's last value comes from the second run; its environment must hold the same
        // lock.
        ArgumentCaptor<DFEnvironmentRW> env = ArgumentCaptor.forClass(DFEnvironmentRW.class);
        verify(provider, times(2)).closeSchema(env.capture());
        assertSame(lock, env.getValue().getLock());
        // Each of the two failed runs still releases the lock once and finishes the feedback once.
        verify(lock, times(2)).release();
        verify(feedback, times(2)).finish();
    }

    @Test
    void a1_stateWithoutResultYetIsReported() {
        // A state without a result yet is reported with an empty message, so the text ends right
        // after "S0: ".
        when(s0.getResult()).thenReturn(null);
        StepInfo next = step("next", true, true);
        when(provider.proceedToNextState(any())).thenReturn(next);

        assertSame(schema, DFSchemaProviders.connectAutomatically(provider, feedback));
        verify(feedback).addMessage(DFFeedback.Type.INFO, "S0: ", null);
    }

    @Test
    void a2_connectWithUpgrades() {
        UpgradeConfirmationOptions options = mock(UpgradeConfirmationOptions.class);
        // A state that offers upgrade options makes connectWithUpgrades confirm the upgrade and
        // report it, and only then take the step.
        when(s0.getOptions()).thenReturn(options);
        StepInfo next = step("upgraded", true, true);
        when(provider.proceedToNextState(any())).thenReturn(next);

        assertSame(schema, DFSchemaProviders.connectWithUpgrades(provider, feedback));
        InOrder order = inOrder(options, feedback, provider);
        order.verify(feedback).addMessage(DFFeedback.Type.INFO, "S0: ready", null);
        order.verify(options).confirmUpgrade();
        order.verify(feedback).addMessage(DFFeedback.Type.INFO, "Schema upgrade confirmed", null);
        order.verify(provider).proceedToNextState(any());
        // The whole connect, upgrade included, runs under a single lock.
        verify(lockable, times(1)).obtainLock(anyString());
    }

    @Test
    void a3_disconnectSchema() {
        // Disconnecting takes its own lock name, closes the schema under that lock and releases
        // it.
        DFSchemaProviders.disconnectSchema(provider);
        verify(lockable).obtainLock("Disconnecting from schema");
        verify(provider).closeSchema(argThat(env -> env.getLock() == lock));
        verify(lock).release();

        // A failing close must propagate its exception and still release the lock, hence the
        // second release.
        doThrow(new IllegalStateException()).when(provider).closeSchema(any());
        assertThrows(IllegalStateException.class, () -> DFSchemaProviders.disconnectSchema(provider));
        verify(lock, times(2)).release();
    }

    @Test
    void a4_schemaType() {
        // The permanent indexes are fixed at 0 for LOCAL and 1 for REMOTE.
        assertEquals(0, SchemaType.LOCAL.getPermanentIndex());
        assertEquals(1, SchemaType.REMOTE.getPermanentIndex());
        assertEquals("Local", SchemaType.LOCAL.getDisplayName());
        assertEquals("Remote", SchemaType.REMOTE.getDisplayName());
    }
}
