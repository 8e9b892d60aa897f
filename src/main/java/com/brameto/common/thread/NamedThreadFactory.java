/*
 * Names each thread by appending a counter to the prefix with no separator, so the prefix carries
 * its own trailing space.
 */
package com.brameto.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程工厂: 线程名为前缀加顺序编号, 如 "worker thread 1"
 */
public class NamedThreadFactory implements ThreadFactory
{
    private final String prefix;

    private final AtomicInteger counter = new AtomicInteger(0);

    public NamedThreadFactory(String prefix)
    {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable)
    {
        // incrementAndGet starts at 1 and stays unique across concurrent calls.
        return new Thread(runnable, prefix + counter.incrementAndGet());
    }
}
