// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon;

import java.net.URI;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.lib.UnfailingErrorListener;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.trans.XPathException;

public class Controller {

    private final Executable executable;
    private final Configuration config;
    private String baseOutputURI;
    private XPathContextMajor.ThreadManager threadManager;
    private TreeModel model = TreeModel.TINY_TREE;

    public Controller(Configuration config, Executable executable) {
        this.executable = executable;
        this.config = config;
    }

    public Controller(Configuration config) {
        this(config, new Executable(config));
    }

    public PipelineConfiguration makePipelineConfiguration() {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setController(this);
        return pipe;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public Executable getExecutable() {
        return executable;
    }

    /**
     * Joins href onto base with java.net.URI and returns a StreamSource, unlike Saxon's standard
     * resolver; a malformed base throws IllegalArgumentException.
     */
    public URIResolver getStandardURIResolver() {
        return new URIResolver() {
            public Source resolve(String href, String base) {
                return new StreamSource(base == null ? href : URI.create(base).resolve(href).toString());
            }
        };
    }

    /**
     * Empty here; Saxon's version binds the global parameters before a run.
     */
    public void initializeController(GlobalParameterSet params) throws XPathException {
    }

    public String getBaseOutputURI() {
        return baseOutputURI;
    }

    public XPathContextMajor.ThreadManager getThreadManager() {
        if (threadManager == null && config != null) {
            threadManager = config.makeThreadManager();
        }
        return threadManager;
    }

    public XPathContextMajor newXPathContext() {
        return new XPathContextMajor(this);
    }

    public TreeModel getModel() {
        return model;
    }

    public void setModel(TreeModel model) {
        this.model = model;
    }

    /**
     * Ignores the path map; Saxon keeps it for document projection.
     */
    public void setUseDocumentProjection(PathMap pathMap) {
    }

    public UnfailingErrorListener getErrorListener() {
        return config.getErrorListener();
    }

    public TraceListener getTraceListener() {
        return null;
    }

    public void reportFatalError(XPathException err) {
        if (!err.hasBeenReported()) {
            getErrorListener().fatalError(err);
        }
    }
}
