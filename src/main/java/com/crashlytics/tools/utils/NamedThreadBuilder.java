/*
 * Thread factory that builds threads with the default factory and renames each one to the given
 * name plus a counter suffix, such as worker-0, worker-1.
 */
package com.crashlytics.tools.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class NamedThreadBuilder implements ThreadFactory {

    private String _name;
    private ThreadFactory _backedFactory;

    /**
     * Atomic so that concurrent newThread calls each get a distinct suffix.
     */
    final AtomicLong count = new AtomicLong(0L);

    public NamedThreadBuilder(String name) {
        _name = name;
        _backedFactory = Executors.defaultThreadFactory();
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = _backedFactory.newThread(runnable);
        thread.setName(_name + "-" + count.getAndIncrement());
        return thread;
    }
}
