package com.welromex.ee.trans;

import net.sf.saxon.trans.XPathException;

/**
 * The result of a task run in another thread: either its value or the exception it failed with.
 *
 * @param <T> the type of the value
 */
public class Outcome<T> {

    private final T result;
    private final Throwable exception;

    /**
     * Record a successful result.
     */
    public Outcome(T result) {
        this.result = result;
        this.exception = null;
    }

    /**
     * Record a failure.
     */
    public Outcome(Throwable exception) {
        this.result = null;
        this.exception = exception;
    }

    /**
     * Get the result of the task, or throw the exception it failed with (wrapped in an
     * XPathException unless it is one).
     */
    public T getResult() throws XPathException {
        // An XPathException is rethrown as it stands so its error code is kept. Any other failure
        // is wrapped in a new XPathException.
        if (exception instanceof XPathException) {
            throw (XPathException) exception;
        } else if (exception != null) {
            throw new XPathException(exception);
        }
        // A successful outcome may hold null as its value, and then this returns null.
        return result;
    }
}
