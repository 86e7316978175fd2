// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

public class Logger {

    public void info(String message) {
        System.err.println(message);
    }

    public void warning(String message) {
        System.err.println("Warning: " + message);
    }
}
