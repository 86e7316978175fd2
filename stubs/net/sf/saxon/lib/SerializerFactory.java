// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.serialize.CharacterMapExpander;
import net.sf.saxon.serialize.CharacterMapIndex;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.trans.XPathException;

public class SerializerFactory {

    private final Configuration config;

    public SerializerFactory(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public SequenceReceiver getReceiver(Result result, PipelineConfiguration pipe, Properties props) throws XPathException {
        return getReceiver(result, pipe, props, null);
    }

    public SequenceReceiver getReceiver(Result result, PipelineConfiguration pipe, Properties props,
                                        CharacterMapIndex charMapIndex) throws XPathException {
        throw new XPathException("The stand-in has no serialization pipeline");
    }

    protected SequenceReceiver createXMLSerializer(XMLEmitter emitter, Properties props, PipelineConfiguration pipe,
                                                   CharacterMapExpander characterMapExpander, ProxyReceiver normalizer)
            throws XPathException {
        throw new XPathException("The stand-in has no serialization pipeline");
    }

    protected ProxyReceiver newAttributeSorter(Receiver next, Properties outputProperties) throws XPathException {
        return new ProxyReceiver(next);
    }

    public String checkOutputProperty(String key, String value) throws XPathException {
        if (value != null && (key.equals(OutputKeys.INDENT) || key.equals(OutputKeys.OMIT_XML_DECLARATION))) {
            return checkYesOrNo(key, value);
        }
        return value;
    }

    protected String checkYesOrNo(String key, String value) throws XPathException {
        switch (value.trim()) {
            case "yes": case "true": case "1":
                return "yes";
            case "no": case "false": case "0":
                return "no";
        }
        throw new XPathException("Serialization parameter " + key + " must be yes or no", "SEPM0016");
    }

    protected void checkNonNegativeInteger(String key, String value) throws XPathException {
        try {
            if (Integer.parseInt(value.trim()) >= 0) {
                return;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new XPathException("Serialization parameter " + key + " must be a non-negative integer", "SEPM0016");
    }

    protected void checkListOfClarkNames(String key, String value) throws XPathException {
        StringTokenizer tokens = new StringTokenizer(value, " \t\r\n");
        while (tokens.hasMoreTokens()) {
            String name = tokens.nextToken();
            String local = name.startsWith("{") ? name.substring(name.indexOf('}') + 1) : name;
            if (name.startsWith("{") && name.indexOf('}') < 0 || local.isEmpty() || local.contains(":")) {
                throw new XPathException("Serialization parameter " + key + ": invalid name " + name, "SEPM0016");
            }
        }
    }
}
