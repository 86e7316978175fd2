// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

import java.util.Set;

import javax.xml.transform.ErrorListener;

import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationParams;

import org.xml.sax.XMLReader;

public class ParseOptions {

    private int schemaValidation = 3;
    private SpaceStrippingRule spaceStrippingRule;
    private SchemaType topLevelType;
    private StructuredQName topLevelElement;
    private ErrorListener errorListener;
    private XMLReader xmlReader;

    public ParseOptions() {
    }

    public ParseOptions(ParseOptions p) {
        schemaValidation = p.schemaValidation;
        spaceStrippingRule = p.spaceStrippingRule;
        topLevelType = p.topLevelType;
        topLevelElement = p.topLevelElement;
        errorListener = p.errorListener;
        xmlReader = p.xmlReader;
    }

    public XMLReader getXMLReader() {
        return xmlReader;
    }

    public void setXMLReader(XMLReader xmlReader) {
        this.xmlReader = xmlReader;
    }

    /**
     * The mode is discarded in this stub, while Saxon's ParseOptions stores it for the parser.
     */
    public void setDTDValidationMode(int mode) {
    }

    public void setSchemaValidationMode(int mode) {
        schemaValidation = mode;
    }

    public void setTopLevelElement(StructuredQName name) {
        topLevelElement = name;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void setTopLevelType(SchemaType type) {
        topLevelType = type;
    }

    public void setSpaceStrippingRule(SpaceStrippingRule rule) {
        spaceStrippingRule = rule;
    }

    /**
     * The set is discarded in this stub, while Saxon keeps it to choose which accumulators apply
     * to the parsed tree.
     */
    public void setApplicableAccumulators(Set<? extends Accumulator> accumulators) {
    }

    public int getSchemaValidationMode() {
        return schemaValidation;
    }

    public SpaceStrippingRule getSpaceStrippingRule() {
        return spaceStrippingRule;
    }

    public SchemaType getTopLevelType() {
        return topLevelType;
    }

    public StructuredQName getTopLevelElement() {
        return topLevelElement;
    }

    /**
     * Always null in this stub, while Saxon returns the validation parameters held in the options.
     */
    public ValidationParams getValidationParams() {
        return null;
    }

    public int getValidationErrorLimit() {
        return Integer.MAX_VALUE;
    }

    public boolean isCheckEntityReferences() {
        return false;
    }

    public boolean isContinueAfterValidationErrors() {
        return false;
    }

    public InvalidityHandler getInvalidityHandler() {
        return null;
    }

    public boolean isExpandAttributeDefaults() {
        return true;
    }

    public ErrorListener getErrorListener() {
        return errorListener;
    }
}
