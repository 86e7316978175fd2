package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Base of every schema component: its configuration, its location in the schema document (it is
 * its own locator), and its fixup and validation status (0 not done, 2 in progress, 3 done, 4 failed).
 */
public abstract class SchemaStructure implements Location {

    private EnterpriseConfiguration config;
    private String systemId;
    /**
     * -1 means no location known, until a non-null locator is set.
     */
    private int lineNumber = -1;
    private int columnNumber = -1;
    /**
     * Status codes are 0, 2, 3 and 4; no code 1 is used.
     */
    private int fixupStatus = 0;
    private int validationStatus = 0;

    /**
     * Set the configuration that owns this component
     */
    public void setConfiguration(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
     * Get the configuration that owns this component
     */
    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * Copy the location in the schema document from a locator, if not null
     */
    public void setLocator(SourceLocator locator) {
        // A null locator leaves the previous location in place, -1 if none was ever set.
        if (locator != null) {
            systemId = locator.getSystemId();
            lineNumber = locator.getLineNumber();
            columnNumber = locator.getColumnNumber();
        }
    }

    public String getSystemId() {
        return systemId;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    /**
     * Get the fixup status (0 not done, 2 in progress, 3 done, 4 failed)
     */
    public int getFixupStatus() {
        return fixupStatus;
    }

    /**
     * Set the fixup status (see getFixupStatus)
     */
    public void setFixupStatus(int status) {
        fixupStatus = status;
    }

    /**
     * Get the validation status (0 not done, 2 in progress, 3 valid, 4 invalid)
     */
    public int getValidationStatus() {
        return validationStatus;
    }

    /**
     * Set the validation status (see getValidationStatus)
     */
    public void setValidationStatus(int status) {
        validationStatus = status;
    }

    /**
     * Make the "XPath expression" property record: keys "class", "expression" and "base URI"
     */
    public Function makeXPathExpressionPropertyRecord(String xpath, NamespaceResolver namespaces, String baseUri) {
        // A function of one argument, the property key; an unknown key gives an empty sequence.
        return new CallableFunction(1, new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // Only the first item of the argument is read as the key.
                String key = arguments[0].head().getStringValue();
                // With a null base URI the "base URI" key gives an empty sequence.
                return key.equals("class") ? new StringValue("XPath Property Record")
                        : key.equals("expression") ? new StringValue(xpath)
                        : key.equals("base URI") && baseUri != null ? new AnyURIValue(baseUri)
                        : EmptySequence.getInstance();
            }
        }, SchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

    /**
     * Get a property of a user-defined type common to simple and complex types, or an empty sequence
     */
    static Sequence typeProperty(UserDefinedType type, String key) throws XPathException {
        // A null key throws NullPointerException from the string switch.
        switch (key) {
            case "implementation":
                return new ObjectValue<UserDefinedType>(type);
            case "name":
                // Anonymous types have no name or target namespace, so both give an empty
                // sequence.
                return type.isAnonymousType() ? EmptySequence.getInstance() : new StringValue(type.getName());
            case "target namespace":
                return type.isAnonymousType() ? EmptySequence.getInstance() : new AnyURIValue(type.getTargetNamespace());
            case "base type definition":
                // The base is given as its own component function, so callers can walk up the
                // derivation chain.
                return type.getBaseType().getComponentAsFunction();
            case "derivation method":
                // Only code 2 reads as extension; every other derivation code reads as restriction
                // here.
                return new StringValue(type.getDerivationMethod() == 2 ? "extension" : "restriction");
            default:
                return EmptySequence.getInstance();
        }
    }
}
