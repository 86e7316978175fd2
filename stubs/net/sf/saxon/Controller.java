// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon;

import java.net.URI;

import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.trans.XPathException;

public class Controller {

    private final Executable executable;
    private GlobalParameterSet parameters;
    private String baseOutputURI;

    public Controller(Executable executable) {
        this.executable = executable;
    }

    public Executable getExecutable() {
        return executable;
    }

    public URIResolver getStandardURIResolver() {
        return (href, base) -> new StreamSource(base == null ? href : URI.create(base).resolve(href).toString());
    }

    public void initializeController(GlobalParameterSet params) throws XPathException {
        parameters = params;
    }

    public String getBaseOutputURI() {
        return baseOutputURI;
    }
}
