// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

public class StandardLogger extends Logger {
}
