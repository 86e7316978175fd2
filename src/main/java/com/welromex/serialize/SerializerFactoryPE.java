package com.welromex.serialize;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.ptree.PTreeEmitter;

import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.TransformerReceiver;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.lib.SaxonOutputKeys;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.query.SequenceWrapper;
import net.sf.saxon.serialize.BinaryTextDecoder;
import net.sf.saxon.serialize.CharacterMapExpander;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.serialize.HTML40Emitter;
import net.sf.saxon.serialize.HTML50Emitter;
import net.sf.saxon.serialize.HTMLEmitter;
import net.sf.saxon.serialize.HexCharacterReferenceGenerator;
import net.sf.saxon.serialize.XHTML1Emitter;
import net.sf.saxon.serialize.XHTML5Emitter;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;

/**
 * PE extension of the <code>SerializerFactory</code> class.
 * <p>The PE version of this class deals with various additional serialization facilities,
 * and in particular with additional serialization methods such as q{http://saxon.sf.net/}base64Binary.</p>
 */

public class SerializerFactoryPE extends SerializerFactory {

    /**
     * Create a SerializerFactory
     *
     * @param config the configuration
     */

    public SerializerFactoryPE(ProfessionalConfiguration config) {
        super(config);
    }

    /**
     * Create a serializer for a given output method
     *
     * @param method the name of the selected serialization method (including Saxon extensions)
     * @param props      serialization properties for this serializer: only those properties
     *                   relevant to this kind of emitter will be taken into account
     * @param pipe       pipeline configuration information
     * @param characterMapExpander
     *                   used where the Emitter is at the end of a serialization pipeline
     * @param normalizer used for Unicode normalization of the output, if required
     * @return a new XML Emitter
     * @throws net.sf.saxon.trans.XPathException
     *          if the required serialization method is not available
     */

    protected SequenceReceiver createSaxonSerializationMethod(
            String method,
            Properties props,
            /*@NotNull*/ PipelineConfiguration pipe,
            CharacterMapExpander characterMapExpander,
            ProxyReceiver normalizer)
    throws XPathException {

        // The licence check comes before the method name is examined, so an unlicensed
        // configuration fails here even for an unknown method.
        pipe.getConfiguration().checkLicensedFeature(8, "custom serialization", -1);
        if ("{http://saxon.sf.net/}xquery".equals(method)) {
            Emitter emitter = new XQueryEmitter();
            emitter.setPipelineConfiguration(pipe);
            // This changes the caller's Properties object, so the setting is visible to the XML
            // serializer built next.
            props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // The cast requires XQueryEmitter to be an XMLEmitter. Unlike the binary methods, this
            // output goes through the XML serializer pipeline with the character map expander and
            // normalizer.
            return createXMLSerializer((XMLEmitter)emitter, props, pipe, characterMapExpander, normalizer);
        } else if ("{http://saxon.sf.net/}base64Binary".equals(method)) {
            Emitter emitter = new Base64BinaryEmitter();
            emitter.setPipelineConfiguration(pipe);
            props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // The binary emitters are returned directly, bypassing the character map expander and
            // the normalizer.
            return emitter;
        } else if ("{http://saxon.sf.net/}hexBinary".equals(method)) {
            Emitter emitter = new HexBinaryEmitter();
            emitter.setPipelineConfiguration(pipe);
            props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            return emitter;
        } else if ("{http://saxon.sf.net/}ptree".equals(method)) {
            // The properties are not passed to the ptree emitter.
            return new PTreeEmitter(pipe);
        } else {
            // Any other method name in the Saxon namespace ends here with SXCH0004.
            XPathException err = new XPathException("Unknown serialization method " + method);
            err.setErrorCode("SXCH0004");
            throw err;
        }
    }

    /**
     * Make an HTML indenter
     * @param next the next receiver in the pipeline
     * @param outputProperties the serialization parameters
     */
    protected ProxyReceiver newHTMLIndenter(Receiver next, Properties outputProperties) {
        HTMLIndenterPE r = new HTMLIndenterPE(next, "html");
        r.setOutputProperties(outputProperties);
        return r;
    }

    /**
     * Make an XHTML indenter
     * @param next the next receiver in the pipeline
     * @param outputProperties the serialization parameters
     */
    protected ProxyReceiver newXHTMLIndenter(Receiver next, Properties outputProperties) {
        HTMLIndenterPE r = new HTMLIndenterPE(next, "xhtml");
        r.setOutputProperties(outputProperties);
        return r;
    }


    /**
     * Make an XML indenter
     * @param next the next receiver in the pipeline
     * @param outputProperties the serialization parameters
     */
    protected ProxyReceiver newXMLIndenter(XMLEmitter next, Properties outputProperties) {
        XMLIndenterPE r = new XMLIndenterPE(next);
        r.setOutputProperties(outputProperties);
        return r;
    }

    /**
     * Make an XMLEmitter
     *
     * @param properties Serialization properties
     * @return the newly constructed XMLEmitter
     */

    protected Emitter newXMLEmitter(Properties properties) {
        XMLEmitter emitter = new XMLEmitter();
        // The value is trimmed, so " decimal " selects decimal references. Only the exact value
        // "decimal" has any effect. A form with a semicolon, such as "decimal;hex", is not split
        // here, so it leaves the emitter's default generator.
        String rep = properties.getProperty("{http://saxon.sf.net/}character-representation");
        rep = Whitespace.trim(rep);
        if (rep == null) {
            // no action
        } else if ("decimal".equals(rep)) {
            // use decimal character references instead of hexadecimal
            emitter.setCharacterReferenceGenerator(DecimalCharacterReferenceGenerator.THE_INSTANCE);
        }
        return emitter;
    }

    /**
     * Make an HTMLEmitter
     *
     * @param properties Serialization properties
     * @return the newly constructed HTMLEmitter
     */

    protected Emitter newHTMLEmitter(Properties properties) {
        HTMLEmitter emitter;
        // HTML version 5 selects HTML50Emitter; anything else gives HTML40Emitter.
        if (SaxonOutputKeys.isHtmlVersion5(properties)) {
            emitter = new HTML50Emitter();
        } else {
            emitter = new HTML40Emitter();
        }
        setCharacterRepresention(emitter, properties);
        return emitter;
    }

    /**
     * Make an Attribute Sorter
     * @param next the next receiver in the pipeline
     * @param outputProperties the serialization parameters
     */
    @Override
    protected ProxyReceiver newAttributeSorter(Receiver next, Properties outputProperties)
            throws XPathException {
        AttributeSorter r = new AttributeSorter(next);
        r.setOutputProperties(outputProperties);
        return r;
    }

    /**
     * The value takes the form "nonAscii;excluded", for example "entity;decimal": non-ASCII
     * characters use named entities where possible, otherwise decimal references. Without a
     * semicolon, both parts take the same value. If the first part is "native", nothing is set and
     * the second part is ignored. Any first part other than native, entity or decimal gives
     * hexadecimal references.
     */
    private void setCharacterRepresention(XMLEmitter emitter, Properties properties) {
        String rep = properties.getProperty("{http://saxon.sf.net/}character-representation");
        if (rep != null) {
            String nonASCIIrep;  // = native | entity | decimal | hex
            String excludedRep; // = entity | decimal | hex
            int semi = rep.indexOf(';');
            if (semi < 0) {
                nonASCIIrep = Whitespace.trim(rep);
                excludedRep = nonASCIIrep;
            } else {
                nonASCIIrep = Whitespace.trim(rep.substring(0, semi));
                excludedRep = Whitespace.trim(rep.substring(semi + 1));
            }

            // "native" is not accepted for the part after the semicolon and is treated as
            // "entity".
            if ("native".equals(excludedRep)) {
                excludedRep = "entity";
            }

            if (!"native".equals(nonASCIIrep)) {
                emitter.setEscapeNonAscii(true);
                if ("entity".equals(nonASCIIrep)) {
                    // use entity references when possible
                    if ("decimal".equals(excludedRep)) {
                        emitter.setCharacterReferenceGenerator(
                                HTMLEntityReferenceGenerator.DECIMAL);
                    } else {
                        emitter.setCharacterReferenceGenerator(HTMLEntityReferenceGenerator.HEX);
                    }
                } else if ("decimal".equals(nonASCIIrep)) {
                    emitter.setCharacterReferenceGenerator(
                            DecimalCharacterReferenceGenerator.THE_INSTANCE);
                } else {
                    emitter.setCharacterReferenceGenerator(
                            HexCharacterReferenceGenerator.THE_INSTANCE);
                }
            }
        }
    }

    /**
     * Make an XHTMLEmitter
     *
     * @param properties Serialization properties
     * @return the newly constructed XHTMLEmitter
     */
    protected Emitter newXHTMLEmitter(Properties properties) {
        // Version 5 selects XHTML5Emitter; otherwise XHTML1Emitter is used.
        boolean is5 = SaxonOutputKeys.isXhtmlHtmlVersion5(properties);

        XMLEmitter emitter = is5 ? new XHTML5Emitter() : new XHTML1Emitter();
        setCharacterRepresention(emitter, properties);
        return emitter;
    }

    /**
     * Add a filter to text output, if required. When the recognize-binary property is set,
     * the output is passed through a filter that recognizes particular processing
     * instructions, for example to handle binary content embedded in the output.
     * @param next the next receiver in the pipeline
     * @param properties The serialization properties
     * @return the new receiver, or the supplied receiver if no filter is required
     * @throws net.sf.saxon.trans.XPathException
     *          if the filter cannot be created
     */
    public Receiver addTextOutputFilter(Receiver next, Properties properties) throws XPathException {
        // Only the exact string "yes" enables decoding; any other value, or no value, returns next
        // unchanged.
        boolean recognize = "yes".equals(properties.getProperty(
                "{http://saxon.sf.net/}recognize-binary"));
        if (recognize) {
            return new BinaryTextDecoder(next, properties);
        } else {
            return next;
        }
    }

    /**
     * Prepare the next stylesheet in a saxon:next-in-chain pipeline
     *
     * @param pipe A PipelineConfiguration for the pipeline containing the serializer
     * @param href a relative URI referring to the next stylesheet in the chain
     * @param baseURI the base URI for resolving this relative URI
     * @param result a JAXP result describing the destination of the next stylesheet's output
     * @return the receiver that the serializer should write to
     * @throws XPathException if anything goes wrong
     */
    public SequenceReceiver prepareNextStylesheet(PipelineConfiguration pipe, String href, String baseURI, Result result) throws XPathException {
        Configuration config = pipe.getConfiguration();
        config.checkLicensedFeature(8, "saxon:next-in-chain", -1);

        // get new stylesheet

        PreparedStylesheet thisStylesheet = (PreparedStylesheet)pipe.getController().getExecutable();
        // Compiled stylesheets are cached on the current stylesheet, keyed by href and base URI,
        // so repeated chaining compiles each one only once.
        PreparedStylesheet next = thisStylesheet.getCachedStylesheet(href, baseURI);
        if (next == null) {
            Source source = null;
            try {
                // A user resolver is tried first. If there is none, or it returns null, the
                // controller's standard resolver is used.
                if (pipe.getURIResolver() != null) {
                    source = pipe.getURIResolver().resolve(href, baseURI);
                }
                if (source == null) {
                   source = pipe.getController().getStandardURIResolver().resolve(href, baseURI);
                }
            } catch (TransformerException e) {
                throw XPathException.makeXPathException(e);
            }

            CompilerInfo compilerInfo = config.getDefaultXsltCompilerInfo();
            // The compile uses the configuration's default XSLT compiler settings, not those of
            // the current stylesheet.
            next = Compilation.compileSingletonPackage(config, compilerInfo, source);
            thisStylesheet.putCachedStylesheet(href, baseURI, next);
        }

        // Construct the receiver pipeline for the next stage.

        Receiver destination = next.getConfiguration().getSerializerFactory().getReceiver(
                    result, pipe, next.getOutputProperties(), next.getCharacterMapIndex());
        // Each call gets a new Controller, so a cached stylesheet shares no transformation state
        // between uses.
        Controller nextController = next.newController();
        TransformerReceiver nextTransformer = new TransformerReceiver(nextController);
        // The parameter set is empty, so no global parameters reach the next stylesheet.
        nextController.initializeController(new GlobalParameterSet());
        // The next stage's system ID is the current controller's base output URI.
        nextTransformer.setSystemId(pipe.getController().getBaseOutputURI());
        nextTransformer.setPipelineConfiguration(new PipelineConfiguration(pipe));
        nextTransformer.setDestination(destination);

        // Return the receiver of the input to this second-stage transformation

        nextTransformer.open();
        // The transformer is already open, so the caller writes events into it directly.
        return nextTransformer;
    }

    /**
     * Create a SequenceWrapper that wraps the result sequence before passing it on
     *
     * @param destination the receiver to which the wrapped sequence is written
     * @return a receiver that wraps the events written to it
     */

    public SequenceWrapper newSequenceWrapper(Receiver destination) {
        return new SequenceWrapperPE(destination);
    }

    /**
     * Check whether a serialization property is defined in the W3C namespace or the Saxon namespace.
     * @param key the property name
     * @param value the property value, or null if not specified
     * @return the property value, possibly modified for consistency/canonicalization
     * @throws XPathException if the property is not recognized
     */
    @Override
    public String checkOutputProperty(String key, String value) throws XPathException {
        getConfiguration();
        // Only keys in the Saxon namespace are handled here; other keys are checked by the
        // superclass. An unrecognised Saxon key fails with XQST0109.
        if (key.startsWith("{http://saxon.sf.net/}")) {
            if (key.equals("{http://saxon.sf.net/}newline")) {
                // no action
            } else if (key.equals("{http://saxon.sf.net/}attribute-order")) {
                // attribute-order is validated as a list of Clark names but is not
                // licence-checked.
                if (value != null) {
                    checkListOfClarkNames(key, value);
                }
            } else if (key.equals("{http://saxon.sf.net/}stylesheet-version")) {
                // no action
            } else if (key.equals("{http://saxon.sf.net/}indent-spaces")) {
                // A null value skips both the licence check and the validation.
                if (value != null) {
                    checkExtensions(key);
                    checkNonNegativeInteger(key, value);
                }
            } else if (key.equals("{http://saxon.sf.net/}line-length")) {
                if (value != null) {
                    checkExtensions(key);
                    checkNonNegativeInteger(key, value);
                }
            } else if (key.equals("{http://saxon.sf.net/}character-representation")) {
                     // character-representation is licence-checked even when the value is null,
                     // and its value is not validated here.
                     checkExtensions(key);
            } else if (key.equals("{http://saxon.sf.net/}next-in-chain")) {
                checkExtensions(key);
            } else if (key.equals("{http://saxon.sf.net/}next-in-chain-base-uri")) {
                // no action
            } else if (key.equals("{http://saxon.sf.net/}require-well-formed")) {
                if (value != null) {
                    // checkYesOrNo may canonicalise the value, and the canonical form is what is
                    // returned.
                    value = checkYesOrNo(key, value);

                    // no further action here
                }
            } else if (key.equals("{http://saxon.sf.net/}recognize-binary")) {
                if (value != null) {
                    checkExtensions(key);
                    value = checkYesOrNo(key, value);
                }
            } else if (key.equals("{http://saxon.sf.net/}double-space")) {
                if (value != null) {
                    checkExtensions(key);
                    checkListOfClarkNames(key, value);
                }
            } else if (key.equals("{http://saxon.sf.net/}wrap-result-sequence")) {
                if (value != null) {
                    checkExtensions(key);
                    value = checkYesOrNo(key, value);
                }
            } else if (key.equals("{http://saxon.sf.net/}supply-source-locator")) {
                if (value != null) {
                    value = checkYesOrNo(key, value);
                }
            } else if (key.equals("{http://saxon.sf.net/}single-quotes")) {
                if (value != null) {
                    checkExtensions(key);
                    value = checkYesOrNo(key, value);
                }
            } else if (key.equals("{http://saxon.sf.net/}unfailing")) {
                if (value != null) {
                    value = checkYesOrNo(key, value);
                }
            } else if (key.equals("parameter-document") ||
                    key.equals("{http://saxon.sf.net/}parameter-document-base-uri")) {
                // no action

            } else {
                throw new XPathException("Unknown serialization parameter " +
                                    Err.wrap(key), "XQST0109");
            }
            // The returned value may differ from the value supplied.
            return value;
        } else {
            // It's not in our namespace, do the checks for the generic class
            return super.checkOutputProperty(key, value);
        }
    }

    /**
     * Check that an extension serialization property is allowed by the configuration.
     * @param name the property name
     * @throws XPathException if the extension is not licensed. Otherwise no action.
     */

    protected void checkExtensions(String name) throws XPathException {
        // The property name is appended to the feature description reported by the licence check.
        getConfiguration().checkLicensedFeature(8, "custom serialization " + name, -1);
    }
}
