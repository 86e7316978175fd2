// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

import javax.xml.transform.ErrorListener;

import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationParams;
import java.util.Set;
import net.sf.saxon.expr.accum.Accumulator;
import org.xml.sax.XMLReader;

public class ParseOptions {

    private int schemaValidation = 3;
    private SpaceStrippingRule spaceStrippingRule;
    private SchemaType topLevelType;
    private StructuredQName topLevelElement;
    private ValidationParams validationParams;
    private int validationErrorLimit = Integer.MAX_VALUE;
    private boolean checkEntityReferences;
    private boolean continueAfterValidationErrors;
    private InvalidityHandler invalidityHandler;
    private ErrorListener errorListener;
    private boolean expandAttributeDefaults = true;

    private XMLReader xmlReader;

    public ParseOptions() {
    }

    public ParseOptions(ParseOptions p) {
        schemaValidation = p.schemaValidation;
        spaceStrippingRule = p.spaceStrippingRule;
        topLevelType = p.topLevelType;
        topLevelElement = p.topLevelElement;
        validationParams = p.validationParams;
        validationErrorLimit = p.validationErrorLimit;
        checkEntityReferences = p.checkEntityReferences;
        continueAfterValidationErrors = p.continueAfterValidationErrors;
        invalidityHandler = p.invalidityHandler;
        errorListener = p.errorListener;
        xmlReader = p.xmlReader;
    }

    public XMLReader getXMLReader() {
        return xmlReader;
    }

    public void setXMLReader(XMLReader xmlReader) {
        this.xmlReader = xmlReader;
    }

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

    public ValidationParams getValidationParams() {
        return validationParams;
    }

    public int getValidationErrorLimit() {
        return validationErrorLimit;
    }

    public boolean isCheckEntityReferences() {
        return checkEntityReferences;
    }

    public boolean isContinueAfterValidationErrors() {
        return continueAfterValidationErrors;
    }

    public InvalidityHandler getInvalidityHandler() {
        return invalidityHandler;
    }

    public boolean isExpandAttributeDefaults() {
        return expandAttributeDefaults;
    }

    public ErrorListener getErrorListener() {
        return errorListener;
    }
}
