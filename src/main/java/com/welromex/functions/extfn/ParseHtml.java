package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.XMLReader;

/**
 * This class implements the parse-html() function. It extends the parse() method,
 * but sets the XMLReader to use TagSoup as the XML parser. It also sets the
 * DTD and schema validation modes and disables whitespace stripping.
 */
public class ParseHtml extends Parse {

    /**
     * The parser is loaded by class name through the configuration. An object that is not an
     * XMLReader is rejected instead of being used to parse. Whitespace stripping is off, so
     * whitespace text nodes are kept.
     */
    @Override
    protected void setXMLReader(Configuration config, ParseOptions options) throws XPathException {
        Object parser = config.getInstance("org.ccil.cowan.tagsoup.Parser", null);
        if (!(parser instanceof XMLReader)) {
            throw new XPathException("Loaded org.ccil.cowan.tagsoup.Parser, but it is not an XMLReader");
        }
        options.setXMLReader((XMLReader) parser);
        options.setDTDValidationMode(Validation.STRIP);
        options.setSchemaValidationMode(Validation.STRIP);
        options.setSpaceStrippingRule(NoElementsSpaceStrippingRule.getInstance());
    }

}
