// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.query.SequenceWrapper;
import net.sf.saxon.serialize.CharacterMapExpander;
import net.sf.saxon.serialize.CharacterMapIndex;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.serialize.HTML40Emitter;
import net.sf.saxon.serialize.HTML50Emitter;
import net.sf.saxon.serialize.HTMLIndenter;
import net.sf.saxon.serialize.TextEmitter;
import net.sf.saxon.serialize.XHTML1Emitter;
import net.sf.saxon.serialize.XHTML5Emitter;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.serialize.XMLIndenter;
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

    /**
     * In this stub charMapIndex is never read, so character maps are not applied, while Saxon adds
     * a character map expander when use-character-maps is set.
     */
    public SequenceReceiver getReceiver(Result result, PipelineConfiguration pipe, Properties props,
                                        CharacterMapIndex charMapIndex) throws XPathException {
        // Only a StreamResult is accepted in this stub, while Saxon's factory also serializes to
        // other Result kinds such as a SAXResult.
        if (!(result instanceof StreamResult)) {
            throw new XPathException("The stand-in serializes only to a StreamResult");
        }
        String method = props.getProperty(OutputKeys.METHOD, "xml");
        boolean indent = "yes".equals(props.getProperty(OutputKeys.INDENT));
        SequenceReceiver target;
        if (method.startsWith("{")) {
            target = createSaxonSerializationMethod(method, props, pipe, null, null);
        } else if (method.equals("html") || method.equals("xhtml")) {
            boolean html = method.equals("html");
            Emitter emitter = html ? newHTMLEmitter(props) : newXHTMLEmitter(props);
            target = !indent ? emitter : html ? newHTMLIndenter(emitter, props) : newXHTMLIndenter(emitter, props);
            target = newAttributeSorter(target, props);
        } else if (method.equals("text")) {
            target = (SequenceReceiver) addTextOutputFilter(new TextEmitter(), props);
        } else if (method.equals("xml")) {
            target = createXMLSerializer((XMLEmitter) newXMLEmitter(props), props, pipe, null, null);
        } else {
            // The json and adaptive methods also end up here in this stub, while Saxon's factory
            // supports both.
            throw new XPathException("Unknown serialization method " + method, "SEPM0016");
        }
        Receiver end = target;
        while (end instanceof ProxyReceiver) {
            end = ((ProxyReceiver) end).getNextReceiver();
        }
        ((Emitter) end).setOutputProperties(props);
        ((Emitter) end).setStreamResult((StreamResult) result);
        return "yes".equals(props.getProperty("{http://saxon.sf.net/}wrap-result-sequence"))
                ? newSequenceWrapper(target) : new ComplexContentOutputter(target);
    }

    protected SequenceReceiver createXMLSerializer(XMLEmitter emitter, Properties props, PipelineConfiguration pipe,
                                                   CharacterMapExpander characterMapExpander, ProxyReceiver normalizer)
            throws XPathException {
        SequenceReceiver target = "yes".equals(props.getProperty(OutputKeys.INDENT)) ? newXMLIndenter(emitter, props) : emitter;
        return newAttributeSorter(target, props);
    }

    protected SequenceReceiver createSaxonSerializationMethod(String method, Properties props, PipelineConfiguration pipe,
                                                              CharacterMapExpander characterMapExpander,
                                                              ProxyReceiver normalizer) throws XPathException {
        throw new XPathException("Unknown serialization method " + method, "SXCH0004");
    }

    protected Emitter newXMLEmitter(Properties properties) {
        return new XMLEmitter();
    }

    protected Emitter newHTMLEmitter(Properties properties) {
        return SaxonOutputKeys.isHtmlVersion5(properties) ? new HTML50Emitter() : new HTML40Emitter();
    }

    protected Emitter newXHTMLEmitter(Properties properties) {
        return SaxonOutputKeys.isXhtmlHtmlVersion5(properties) ? new XHTML5Emitter() : new XHTML1Emitter();
    }

    protected ProxyReceiver newXMLIndenter(XMLEmitter next, Properties outputProperties) {
        XMLIndenter indenter = new XMLIndenter(next);
        indenter.setOutputProperties(outputProperties);
        return indenter;
    }

    protected ProxyReceiver newHTMLIndenter(Receiver next, Properties outputProperties) {
        return new HTMLIndenter(next, "html");
    }

    protected ProxyReceiver newXHTMLIndenter(Receiver next, Properties outputProperties) {
        return new HTMLIndenter(next, "xhtml");
    }

    public Receiver addTextOutputFilter(Receiver next, Properties properties) throws XPathException {
        return next;
    }

    public SequenceWrapper newSequenceWrapper(Receiver destination) {
        return new SequenceWrapper(destination);
    }

    protected ProxyReceiver newAttributeSorter(Receiver next, Properties outputProperties) throws XPathException {
        return new ProxyReceiver(next);
    }

    /**
     * In this stub only indent and omit-xml-declaration are checked and other keys pass through
     * unchanged, while Saxon checks the standard serialization parameters.
     */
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
