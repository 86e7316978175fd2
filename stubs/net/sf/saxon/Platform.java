// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon;

import com.welromex.ee.bytecode.util.GeneratedClassLoader;

public class Platform {

    public ClassLoader makeClassLoader(Configuration config, Class<?> loaderClass) {
        return new GeneratedClassLoader(loaderClass.getClassLoader());
    }
}
