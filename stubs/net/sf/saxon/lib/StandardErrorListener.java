// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

import javax.xml.transform.TransformerException;

public class StandardErrorListener implements UnfailingErrorListener {

    public void warning(TransformerException exception) {
        System.err.println("Warning: " + exception.getMessage());
    }

    /**
     * Prints only the message, without the location and error code Saxon adds.
     */
    public void error(TransformerException exception) {
        System.err.println("Error: " + exception.getMessage());
    }

    public void fatalError(TransformerException exception) {
        System.err.println("Fatal error: " + exception.getMessage());
    }
}
