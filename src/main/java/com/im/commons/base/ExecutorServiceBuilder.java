package com.im.commons.base;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Creates executor services whose threads are named and do not keep the JVM alive.
 */
public final class ExecutorServiceBuilder {

    private ExecutorServiceBuilder() {
    }

    /**
     * A pool of {@code threads} daemon threads; further tasks queue. Thread names are
     * {@code nameFormat} formatted with a counter starting at 0, e.g. "loader-%s" gives "loader-0".
     */
    public static ExecutorService newFixedThreadPool(int threads, String nameFormat) {
        // Threads must be at least 1, or Executors throws IllegalArgumentException. Daemon threads
        // let the JVM exit while tasks are still queued or running.
        return Executors.newFixedThreadPool(threads,
                new ThreadFactoryBuilder().setNameFormat(nameFormat).setDaemon(true).build());
    }
}
