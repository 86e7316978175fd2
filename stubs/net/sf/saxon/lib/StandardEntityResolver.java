// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

import java.io.InputStream;

import net.sf.saxon.Configuration;

import org.xml.sax.InputSource;

public class StandardEntityResolver {

    public static InputSource fetch(String name, Configuration config) {
        InputStream in = StandardEntityResolver.class.getResourceAsStream(name);
        return in == null ? null : new InputSource(in);
    }
}
