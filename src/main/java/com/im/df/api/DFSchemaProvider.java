package com.im.df.api;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFSchema;

import java.beans.PropertyChangeListener;
import java.io.IOException;

/**
 * A provider, often a programmer, wants this interface to be implemented. It
 * offer an easy way for everybody to access the schema no matter what its
 * provider and implementation is.
 */
public interface DFSchemaProvider {

    /**
     * Property name fired to listeners registered through addPropertyChangeListener when the
     * connection state changes.
     */
    public static final String PROP_STATE = "state";

    /**
     * Represents information about success of one stage of schema preparation.
     */
    @SuppressWarnings("PublicInnerClass")
    public static interface StepInfo {

        /**
         * Text describing how this preparation step ended; connect reports it as the error or
         * warning message.
         */
        String getMessage();

        boolean isSuccessful();

        Throwable getException();

        /**
         * Checked only after isSuccessful; a successful step that cannot continue still makes
         * connect close the schema and return null.
         */
        boolean canContinue();
    }

    @SuppressWarnings("PublicInnerClass")
    public static interface State {

        /**
         * Tells whether this is the starting state, before any connection step has run.
         */
        boolean isInitial();

        /**
         * Defaults to true, so a state asks for a customizer unless an implementation overrides
         * this.
         */
        default boolean isCustomizerNeeded() {
            return true;
        }

        /**
         * Specifies if this state is mandatory, i.e. the schema cannot be
         * connected if this state does not finish successfully.
         * @return true means mandatory - the schema cannot be connected if stop
         *         on this state.
         */
        default boolean isMandatory() {
            return true;
        }

        /**
         * Specifies if the progress step requires confirmation from user.
         * The most common reason is that it is very long running task and
         * the users should be informed about it.
         * @return true means that the confirmation from user is needed.
         */
        default boolean requiresConfirmation() {
            return false;
        }

        /**
         * Shown to users through the state feedback message together with the last result.
         */
        String getName();

        /**
         * A non-null schema here means connection is finished; connect returns it at once without
         * calling proceedToNextState again.
         */
        DFSchema getSchema();

        /**
         * Returns command how to advance to the next phase of
         * connection to the schema.
         */
        String getNextPhaseCommand();

        /**
         * Display name for the progress of the step that getNextPhaseCommand starts.
         */
        String getNextPhaseProgressName();

        /**
         * Returns futher information about the next command.
         * Cast to proper class to use it.
         */
        Object getOptions();

        /**
         * If this returns null then we're still trying to do something.
         */
        StepInfo getResult();
    }

    /**
     * Gets the lockable of the schema.
     * @return never null
     */
    DFLockable getLockable();

    /**
     * Gets information about current state. Never null!
     * @return never null
     */
    DFSchemaProvider.State getState();

    /**
     * Returns the type of this schema. It is used by UI components to find a
     * DFUi implementation for this specific type of schema provider.
     * @return never null
     */
    SchemaType getSchemaType();

    /**
     * Proceeds the schema connection to the next phase...
     * @return information about schema connection progress.
     */
    StepInfo proceedToNextState(DFEnvironmentRW aEnvironment);

    /**
     * Gets the result of a last state iteration. It is used to inform users
     * about last progress.
     */
    StepInfo getLastStateResult();

    /**
     * Closes the described DFSchema with locking. If exception is thrown during
     * processing then the schema might remain in unusable state.
     * @param env describes how this operation can use locks etc.
     */
    void closeSchema(DFEnvironmentRW env);

    /**
     * Removes schema definition and all the content of it, if schema content
     * storage is used.
     * <b>Note</b> that this method has a right to cheat with locking because
     * the schema might not be loadable.
     * @param force removes schema definition even if it cannot be removed
     *        from the underlying schema storage. If set to false, deletes
     *        schema definition only if there will be no problem with deletion
     *        from the storage.
     */
    void deleteSchema(DFEnvironmentRW aEnvironment, boolean force) throws IOException;

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
