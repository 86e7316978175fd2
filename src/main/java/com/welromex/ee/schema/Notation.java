package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
  * Represent a Notation declaration in the schema
  */


public class Notation extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent {

    /**
     * The system and public identifiers are both optional and may stay null.
     */
    private String notationSystemId;
    private StructuredQName notationName;
    private String notationPublicId;

    public Notation(EnterpriseConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
    }

    /**
     * @param name The name of the notation
     */
    public void setNotationName(StructuredQName name) {
        this.notationName = name;
    }

    /**
     * @return The name of the notation
     */

    public StructuredQName getNotationName() {
        return notationName;
    }

    /**
     * @param systemId The System ID of the notation
     */

    public void setNotationSystemId(String systemId) {
        notationSystemId = systemId;
    }

    /**
     * @param publicId The Public ID of the notation
     */

    public void setNotationPublicId(String publicId) {
        notationPublicId = publicId;
    }

    /**
     * @return The System ID of the notation
     */
    public String getNotationSystemId() {
        return notationSystemId;
    }

    /**
     * @return The Public ID of the notation
     */
    public String getNotationPublicId() {
        return notationPublicId;
    }

    /**
     * getName and getTargetNamespace throw NullPointerException until setNotationName has been
     * called.
     */
    public String getName() {
        return notationName.getLocalPart();
    }

    /**
     * @return the target namespace in which this Notation was defined
     */
    public String getTargetNamespace() {
        return notationName.getURI();
    }

    /**
     * @return true if the whole Notation is ok
     */
    public boolean validate(SchemaCompiler compiler) {
        // A notation needs no checks, so validation always succeeds.
        return true;
    }

    /**
     * @param compiler The SchemaCompiler
     * @return true if it's all ok to fixup
     * @throws SchemaException if an error occurs in the schema document
     */
    public boolean fixup(final SchemaCompiler compiler) throws SchemaException {
        // There is nothing to resolve here, so fixup sets status 3 and always reports success.
        setFixupStatus(3);
        return true;
    }

    /**
     * Determine whether two notation declarations are the same.
     * @param other The other one we're comparing with this one
     * @return true if they are actually the same one
     */

    public boolean isSameDeclaration(Notation other) {
        // Equality here means the same name, line, column and document, so one declaration that
        // was loaded twice is recognized as the same.
        return (this == other) ||
                getNotationName().equals(other.getNotationName()) &&
                        (getLineNumber() == other.getLineNumber()) &&
                        (getColumnNumber() == other.getColumnNumber()) &&
                        UserDefinedType.isSameURI(getSystemId(), other.getSystemId());
    }

    public void elaborate(SchemaCompiler compiler) {
    }

    /**
     * Serialize this structure as XML
     * @param serializer The object responsible for serialization
     */
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("notation");
        serializer.emitAttribute("id", id);
        serializer.emitAttribute("name", getName());
        // An absent or empty target namespace is left out of the output.
        if (getTargetNamespace() != null && getTargetNamespace().length() > 0) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        // The publicId and systemId attributes are each written only when they were set.
        if (notationPublicId != null) {
            serializer.emitAttribute("publicId", notationPublicId);
        }
        if (notationSystemId != null) {
            serializer.emitAttribute("systemId", notationSystemId);

        }
        serializer.endElement();

    }

    public Function getComponentAsFunction() {
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // Any property name not listed below returns the empty sequence.
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Notation Declaration");
                } else if (key.equals("implementation")) {
                    return new ObjectValue(Notation.this);
                } else if (key.equals("name")) {
                    return new StringValue(getName(), BuiltInAtomicType.NCNAME);
                } else if (key.equals("target namespace")) {
                    return new AnyURIValue(getTargetNamespace());
                } else if (key.equals("system identifier")) {
                    // A missing identifier is returned as the empty sequence, never as an empty
                    // URI.
                    if (getNotationSystemId() == null) {
                        return EmptySequence.getInstance();
                    }
                    return new AnyURIValue(getNotationSystemId());
                } else if (key.equals("public identifier")) {
                    if (getNotationPublicId() == null) {
                        return EmptySequence.getInstance();
                    }
                    // The public identifier is also returned as xs:anyURI, the same as the system
                    // identifier.
                    return new AnyURIValue(getNotationPublicId());
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };

        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }
}
