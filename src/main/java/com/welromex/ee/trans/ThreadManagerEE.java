package com.welromex.ee.trans;

import com.welromex.config.EnterpriseConfiguration;

import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.sf.saxon.expr.XPathContextMajor;

/**
 * Runs asynchronous xsl:result-document instructions in a pool of worker threads, at most the
 * configuration's result-document thread limit; the outcome of each task is handed back through
 * the completion service.
 */
public class ThreadManagerEE extends XPathContextMajor.ThreadManager {

    private final CompletionService<Outcome<Boolean>> completionService;

    /**
     * Create the thread manager for a configuration. Its threads are daemons, so an unfinished
     * task does not keep the program alive.
     */
    public ThreadManagerEE(EnterpriseConfiguration config) {
        // A limit of zero or less still gives a pool of one thread, since a fixed pool needs at
        // least one.
        ExecutorService executor = Executors.newFixedThreadPool(
                Math.max(1, config.getResultDocumentThreadsLimit()), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r);
                        // Daemon threads let the JVM exit while a task is pending or the pool is
                        // still open.
                        t.setDaemon(true);
                        return t;
                    }
                });
        // Outcomes are taken in the order tasks finish, not the order they were submitted.
        completionService = new ExecutorCompletionService<Outcome<Boolean>>(executor);
    }

    /**
     * Get the service to which tasks are submitted and from which their outcomes are taken, in
     * the order they finish.
     */
    public CompletionService<Outcome<Boolean>> getCompletionService() {
        return completionService;
    }
}
