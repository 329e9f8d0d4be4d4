/*
 * Builds operation environments around a feedback that writes messages to a logger and ignores
 * progress. A read-only environment creates one feedback for the task and returns it on every
 * call. A read-write environment wraps any read-only one and adds a lock. The boolean flag is
 * passed along but read by nothing.
 */
package com.im.commons.progress;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates operation environments.
 */
public final class EnvUtils {

    /**
     * Shared by every LoggingFeedback, so all tasks log under this class's name.
     */
    private static final Logger LOG = Logger.getLogger(EnvUtils.class.getName());

    private EnvUtils() {
    }

    /**
     * A read-only environment whose feedback logs its messages, prefixed with the task name, and
     * is never cancelled. The flag is not used.
     */
    public static DFEnvironmentRO createDefaultEnvironmentRO(String taskName, boolean flag) {
        // Created once, so every getFeedback call on the returned environment gives the same
        // instance.
        DFFeedback feedback = new LoggingFeedback(taskName);
        return () -> feedback;
    }

    /**
     * Like {@link #createDefaultEnvironmentRO(String, boolean)}, running under {@code lock}.
     */
    public static DFEnvironmentRW createDefaultEnvironmentRW(DFLock lock, String taskName, boolean flag) {
        return createRWFromRO(createDefaultEnvironmentRO(taskName, flag), lock);
    }

    /**
     * An environment with the feedback of {@code env} and the given lock.
     */
    public static DFEnvironmentRW createRWFromRO(DFEnvironmentRO env, DFLock lock) {
        // The lock is returned as given, even null, and getFeedback asks env on each call rather
        // than keeping its first answer.
        return new DFEnvironmentRW() {
            @Override
            public DFLock getLock() {
                return lock;
            }

            @Override
            public DFFeedback getFeedback() {
                return env.getFeedback();
            }
        };
    }

    private static final class LoggingFeedback implements DFFeedback {

        private final String taskName;

        LoggingFeedback(String taskName) {
            this.taskName = taskName;
        }

        @Override
        public void addMessage(Type type, String message, Throwable exception) {
            Level level;
            // INFO and STATUS_BAR_MESSAGE fall to the default INFO level; a null type makes the
            // switch throw NullPointerException.
            switch (type) {
                case ERROR:
                    level = Level.SEVERE;
                    break;
                case WARNING:
                    level = Level.WARNING;
                    break;
                case PROGRESS_MESSAGE:
                    // FINE is below the default INFO threshold, so progress messages stay hidden
                    // unless logging for this class is lowered.
                    level = Level.FINE;
                    break;
                default:
                    level = Level.INFO;
            }
            // Task "Import" with message "done" logs "Import: done"; a null exception logs no
            // stack trace.
            LOG.log(level, taskName + ": " + message, exception);
        }

        @Override
        public void finish() {
        }

        @Override
        public boolean isCancelled() {
            // Never cancelled, so a task that polls this runs to its end.
            return false;
        }

        /**
         * Progress and totals are discarded, as is finish.
         */
        @Override
        public void progress(int workDone) {
        }

        @Override
        public void switchToDeterminate(int totalWork) {
        }
    }
}
