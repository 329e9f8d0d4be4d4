/*
 * Drives a schema provider through its connection states until the current state yields a schema,
 * holding the provider's lock the whole time. Both public connect methods share one loop and
 * differ only in the state handler: the automatic one just reports each state, while the upgrade
 * one also confirms any UpgradeConfirmationOptions it finds. Each pass reads the state, returns
 * its schema if present, otherwise lets the handler see the state and asks the provider for one
 * step. disconnectSchema closes the schema under the same lockable.
 */
package com.im.df.api;

import com.google.common.base.Preconditions;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.sprovider.options.UpgradeConfirmationOptions;

import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Schema provider helper methods.
 */
public final class DFSchemaProviders {

    private static final Logger LOGGER = Logger.getLogger(DFSchemaProviders.class.getName());

    private DFSchemaProviders() {
    }

    /**
     * Automatically retrieves the DFSchema implementation for
     * DFSchemaProvider without any user interception or
     * confirmation.
     * @param aFeedback for sending messages. Can be null.
     */
    public static DFSchema connectAutomatically(DFSchemaProvider schemaProvider, DFFeedback aFeedback) {
        // A null feedback is swapped for DEV_NULL so that connect's non-null check passes; the
        // null case is only logged.
        DFFeedback feedback = aFeedback != null ? aFeedback : DFFeedback.DEV_NULL;
        if (aFeedback == null) {
            LOGGER.info("DIFUtilities.connectAutomatically() called with null feedback.");
        }
        
        // The logging handler leaves state options untouched, so no upgrade is confirmed on this
        // path.
        return connect(schemaProvider, new LoggingStateHandler(feedback), feedback);        
    }    
    
    /**
     * Connects to the schema provider and confirms every upgrade the provider
     * asks for on the way.
     */
    public static DFSchema connectWithUpgrades(DFSchemaProvider provider, DFFeedback feedback) {
        // The state is reported first via super, then its options are confirmed before connect
        // calls proceedToNextState, so the provider sees the confirmation in the same step.
        StateHandler confirmUpgrade = new LoggingStateHandler(feedback) {
            @Override
            public void handle(DFSchemaProvider.State s) {
                super.handle(s);
                Object opts = s.getOptions();
                if (opts instanceof UpgradeConfirmationOptions) {
                    ((UpgradeConfirmationOptions) opts).confirmUpgrade();
                    feedback(DFFeedback.Type.INFO, "MSG_UPGRADE_CONFIRMED");
                }
            }
        };
        // Feedback must be non-null here, because connect checks it and does not substitute
        // DEV_NULL.
        return connect(provider, confirmUpgrade, feedback);

    }

    /**
     * Returns the schema once a state provides it, or null after a failed or non-continuable step,
     * with the provider's schema closed before returning null.
     */
    private static DFSchema connect(
            DFSchemaProvider provider,
            StateHandler stateHandler,
            DFFeedback feedback
    ) {
        Preconditions.checkNotNull(stateHandler, "Expected state handler.");
        Preconditions.checkNotNull(feedback, "Expected a feedback object.");

        // TODO make this cancellable
        String lockMsg = NbBundle.getMessage(DFSchemaProvider.class, "MSG_ConnectingToSchema");
        // The lock is taken before the try, so if obtainLock throws, nothing is released and
        // feedback.finish is not called.
        final DFLock lock = provider.getLockable().obtainLock(lockMsg);

        try {
            // Every provider step and closeSchema see this same lock and feedback.
            DFEnvironmentRW env = new DFEnvironmentRW() {
                @Override
                public DFLock getLock() {
                    return lock;
                }

                @Override
                public DFFeedback getFeedback() {
                    return feedback;
                }

            };
            DFSchemaProvider.StepInfo result;
            // The loop leaves only by return. Example: a state without a schema is handled, the
            // step succeeds and can continue, and the next pass reads the new state; if that one
            // has a schema, it is returned.
            do {
                // find out what the state is (extended).
                DFSchemaProvider.State state = provider.getState();
                // Checked before the handler runs, so an already connected provider returns at
                // once with no step taken.
                DFSchema schema = state.getSchema();
                if (schema != null) {
                    return schema;
                }

                // do the next refreshable work
                stateHandler.handle(state);
                result = provider.proceedToNextState(env);

                // Failure is tested before canContinue: a failed step is reported as ERROR, and a
                // successful step that cannot continue is reported as WARNING.
                if (!result.isSuccessful()) {
                    feedback.addMessage(DFFeedback.Type.ERROR, result.getMessage(), result.getException());
                    provider.closeSchema(env);
                    return null;
                }
                if (!result.canContinue()) {
                    feedback.addMessage(DFFeedback.Type.WARNING, result.getMessage(), result.getException());
                    provider.closeSchema(env);
                    return null;
                }
            } while (true);

        } finally {
            // Runs on every return, including the one that returns the schema, so the lock is held
            // only while connecting and finish is called once per connect.
            lock.release();
            feedback.finish();
        }
    }

    private interface StateHandler {
        void handle(DFSchemaProvider.State state);
    }

    /**
     * A state handler that reports every state it handles to the feedback.
     */
    private static class LoggingStateHandler implements StateHandler {

        /**
         * Never null, because the constructor substitutes DEV_NULL.
         */
        private final DFFeedback feedback;

        LoggingStateHandler(DFFeedback feedback) {
            this.feedback = feedback == null ? DFFeedback.DEV_NULL : feedback;
        }

        @Override
        public void handle(DFSchemaProvider.State s) {
            // getResult can be null while a state is still working; the state is then reported
            // without a result message.
            feedback(DFFeedback.Type.INFO, "MSG_STATE",  s.getName(), s.getResult() == null ? "" : s.getResult().getMessage());
        }

        protected void feedback(DFFeedback.Type type, String key, Object... params) {
            // The text is looked up by key in this class's bundle, with params formatted into it.
            String msg = NbBundle.getMessage(DFSchemaProviders.class, key, params);
            feedback.addMessage(DFFeedback.Type.INFO, msg, null);
        }
    }

    /**
     * Closes the schema under the provider's lock; the environment is built from DEV_NULL, so
     * messages from closing are discarded. The lock stays null and is not released if obtainLock
     * throws.
     */
    public static void disconnectSchema(DFSchemaProvider schemaProvider) {
        DFLock lock = null;
        // TODO make this cancellable
        String msg = NbBundle.getMessage(DFSchemaProvider.class, "MSG_DisconnectingFromSchema");
        try {
            lock = schemaProvider.getLockable().obtainLock(msg);
            DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
            schemaProvider.closeSchema(env);
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
    }
}
