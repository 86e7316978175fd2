// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.z;

public interface IntIterator {

    boolean hasNext();

    int next();
}
