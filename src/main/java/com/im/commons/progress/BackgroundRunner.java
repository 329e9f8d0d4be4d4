package com.im.commons.progress;

import org.openide.util.RequestProcessor;

/**
 * Work to run off the calling thread: {@link #start()} runs {@link #phase1InRequestProcessor()}
 * on a background thread.
 */
public abstract class BackgroundRunner {

    /**
     * One processor is shared by every runner; this constructor gives throughput 1, so tasks run
     * one after another.
     */
    private static final RequestProcessor RP = new RequestProcessor(BackgroundRunner.class);

    public abstract void phase1InRequestProcessor();

    public void start() {
        // Returns at once without waiting for the task.
        RP.post(this::phase1InRequestProcessor);
    }
}
