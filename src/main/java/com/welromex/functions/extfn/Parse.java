package com.welromex.functions.extfn;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;

/**
 * Implements the parse() function: parses the string argument as a document and returns its
 * document node. Subclasses choose the XML parser and the options through setXMLReader.
 */
public class Parse extends SystemFunction {

    /**
     * Parse the string value of the argument into a new tree and return its document node.
     */
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Configuration config = context.getConfiguration();
        ParseOptions options = new ParseOptions();
        // The hook gets a fresh ParseOptions on every call, so settings made by a subclass never
        // carry over between calls.
        setXMLReader(config, options);
        LinkedTreeBuilder builder = new LinkedTreeBuilder(new PipelineConfiguration(config));
        // Only the string value of the first item of the argument is parsed.
        StreamSource source = new StreamSource(new StringReader(arguments[0].head().getStringValue()));
        Sender.send(source, builder, options);
        // Each call builds a new linked tree, so parsing the same string twice gives two distinct
        // document nodes.
        return builder.getTreeInfo().getRootNode();
    }

    /**
     * Set the XML parser and parse options. This leaves the reader unset, so the default XML
     * parser is used.
     */
    protected void setXMLReader(Configuration config, ParseOptions options) throws XPathException {
    }
}
