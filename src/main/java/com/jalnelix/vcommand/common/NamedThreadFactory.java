/*
 * Creates daemon threads named from a fixed prefix plus a running count, such as "name-1" and then
 * "name-2".
 */
package com.jalnelix.vcommand.common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 以给定名字命名线程的ThreadFactory
 *
 */
public class NamedThreadFactory implements ThreadFactory {
    /**
     * Starts at 1 and is shared by every call; getAndIncrement keeps numbers distinct when threads
     * are created concurrently.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String name;

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name + "-" + threadNumber.getAndIncrement());
        // Daemon threads do not keep the JVM running once all other threads have ended.
        thread.setDaemon(true);
        return thread;
    }
}
