// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.query;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.parser.CodeInjector;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.trans.XPathException;

public class XQueryParser extends XPathParser {

    private static final Pattern MODULE_DECL = Pattern.compile(
            "^\\s*(?:xquery\\s+version\\s+[^;]*;\\s*)?module\\s+namespace\\s+[\\w.-]+\\s*=\\s*([\"'])(.*?)\\1\\s*;");

    public void setCodeInjector(CodeInjector injector) {
    }

    public void parseLibraryModule(String queryString, QueryModule env) throws XPathException {
        // Reads only the module declaration: the declarations of the module body are not compiled.
        Matcher m = MODULE_DECL.matcher(queryString);
        if (!m.find()) {
            throw new XPathException("A library module must start with a module declaration", "XPST0003");
        }
        env.setModuleNamespace(m.group(2));
    }
}
