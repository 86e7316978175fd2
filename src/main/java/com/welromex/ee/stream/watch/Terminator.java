package com.welromex.ee.stream.watch;

/**
 * Handed to a watch or feed when it opens, to let it end the reading of the stream early (as
 * xsl:iterate does after xsl:break): once terminated, the watch manager that owns it offers no
 * more nodes to its watches.
 */

public class Terminator {

    /**
     * Once set, this flag is never cleared.
     */
    private boolean terminated;

    /**
     * Get a terminator that belongs to no stream, for a watch driven by hand.
     */

    public static Terminator getInstance() {
        // Returns a new terminator on every call. Terminating it affects no watch manager.
        return new Terminator();
    }

    /**
     * End the reading of the stream.
     */

    public void terminate() {
        terminated = true;
    }

    /**
     * Ask whether the stream has been ended.
     */

    public boolean isTerminated() {
        return terminated;
    }
}
