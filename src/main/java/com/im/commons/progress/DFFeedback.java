package com.im.commons.progress;

/**
 * Receives the progress and messages of an operation, and tells it whether it has been cancelled.
 */
public interface DFFeedback {

    /**
     * The kind of a message.
     */
    enum Type {
        /**
         * EnvUtils logs PROGRESS_MESSAGE at FINE, and STATUS_BAR_MESSAGE together with INFO at
         * INFO.
         */
        INFO, WARNING, ERROR, PROGRESS_MESSAGE, STATUS_BAR_MESSAGE
    }

    /**
     * A feedback that discards everything and is never cancelled.
     */
    DFFeedback DEV_NULL = new DFFeedback() {
        // Has no state, so the one shared instance serves any number of operations.
        @Override
        public void addMessage(Type type, String message, Throwable exception) {
        }

        @Override
        public void finish() {
        }

        @Override
        public boolean isCancelled() {
            // Never cancelled, so loops that poll isCancelled run to the end.
            return false;
        }

        @Override
        public void progress(int workDone) {
        }

        @Override
        public void switchToDeterminate(int totalWork) {
        }
    };

    /**
     * Reports a message; {@code exception} may be null.
     */
    void addMessage(Type type, String message, Throwable exception);

    /**
     * Called once the operation is over.
     */
    void finish();

    /**
     * True when the operation should stop.
     */
    boolean isCancelled();

    /**
     * Reports the work done so far, in the units given to {@link #switchToDeterminate(int)}.
     */
    void progress(int workDone);

    /**
     * Switches to a progress with a known amount of work.
     */
    void switchToDeterminate(int totalWork);
}
