// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon;

public class Version {

    public static final Platform platform = new Platform();
}
