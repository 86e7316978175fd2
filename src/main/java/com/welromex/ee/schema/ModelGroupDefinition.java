/*
 * Models a named top-level model group: a qualified name plus the particles inherited from
 * ModelGroup, optionally linked to the group it redefines. validate uses the inherited validation
 * status to run only once, with 2 meaning in progress, 3 passed and 4 failed. When the group
 * redefines another, it wraps both groups in temporary complex types and asks whether the new one
 * is subsumed by the old. lookForCycles finds circular group references through a stack of groups
 * being traversed. serialize and getComponentAsFunction expose the name, the namespace and the
 * particles.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Top-level model group definition (may be subject to redefinition).
 */
public class ModelGroupDefinition extends ModelGroup implements SerializableSchemaComponent {
    /**
     * getName and getTargetNamespace dereference this, so it must be set first.
     */
    private StructuredQName modelGroupName;
    /**
     * Null unless this group redefines another; while null, validate skips the restriction check.
     */
    private ModelGroupDefinition redefinedModelGroupDefinition;

    /**
     * Constructor.
     * @param config the Saxon configuration
     * @param locator the location of the definition in the source code
     */
    public ModelGroupDefinition(EnterpriseConfiguration config, SourceLocator locator) {
        setLocator(locator);
        setConfiguration(config);
    }

    /**
     * @param other The ModelGroupDefinition that's getting redefined
     */
    public void setRedefinedModelGroupDefinition(ModelGroupDefinition other) {
        redefinedModelGroupDefinition = other;
    }

    /**
     * @param name The name of the model group
     */
    public void setModelGroupName(StructuredQName name) {
        this.modelGroupName = name;
    }

    /**
     * @return The name of the model group
     */
    public StructuredQName getModelGroupName() {
        return modelGroupName;
    }

    /**
     * @return the name of this model group
     */
    public String getName() {
        return modelGroupName.getLocalPart();
    }

    /**
     * @return the target namespace in which this model group was defined
     */
    public String getTargetNamespace() {
        return modelGroupName.getURI();
    }

    @Override
    public boolean isEmptiable() throws MissingComponentException {
        // Returns true only if every particle can match nothing, and true for an empty list. For
        // example, a sequence of (a minOccurs=0, b) gives false because of b.
        for (Particle p : getParticles()) {
            if (!p.isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isPointless(ModelGroup container) {
        // Ignores the container and is true whenever the group holds zero particles or exactly
        // one.
        return contentModel.isEmpty() || contentModel.size() == 1;
    }

    @Override
    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        // Finding this group already on the stack means it refers back to itself. The content
        // model is replaced by an empty list before throwing, so later walks over this group find
        // no particles to follow.
        if (references.contains(this)) {
            String err = "The definition of group " + Err.wrap(getModelGroupName().getDisplayName()) + " is circular";
            contentModel = new ArrayList<Particle>(20);
            throw new SchemaException(err, this);
        } else {
            super.lookForCycles(references, compiler);
        }
    }

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        // Status 2 is set before the real work starts. A recursive call back into this group
        // therefore returns at once instead of looping. A group already at status 4 returns
        // false without reporting its error again.
        switch (getValidationStatus()) {
            case 2:
                return true;
            // A previous validation already passed, so it is not repeated.
            case 3:
                return true;
            case 4:
                return false;

        }
        setValidationStatus(2);
        // A missing or empty content model is an error. Status 4 is set so that later calls return
        // false without reporting it again.
        if (contentModel == null || contentModel.isEmpty()) {
            String err = "The group should contain 'all' or 'sequence' or 'choice'";
            compiler.error(err, this);
            setValidationStatus(4);
            return false;
        }
        if (redefinedModelGroupDefinition != null) {
            // Both wrapper types use this one base reference, which points to xs:anyType, and each
            // holds a single particle that refers to its group. Comparing the two types therefore
            // compares the redefined group with the original.
            TypeReference ref = new TypeReference(572, getConfiguration(), this);
            ref.setTarget(AnyType.getInstance());
            UserComplexType r = new UserComplexType(compiler.getConfiguration(), this);
            ModelGroupParticle rp = new ModelGroupParticle(compiler.getConfiguration(), null);
            rp.setTarget(this);
            r.setParticle(rp);
            r.setVariety(2);
            r.setBaseTypeReference(ref);
            r.validate(compiler);

            UserComplexType b = new UserComplexType(compiler.getConfiguration(), redefinedModelGroupDefinition);
            ModelGroupParticle bp = new ModelGroupParticle(compiler.getConfiguration(), null);
            bp.setTarget(redefinedModelGroupDefinition);
            b.setParticle(bp);
            b.setVariety(2);
            b.setBaseTypeReference(ref);
            b.validate(compiler);

            // A null result means the new group is a valid restriction; otherwise the returned
            // text explains why not and is added to the error.
            String problem = r.isSubsumedBy(b, compiler);
            if (problem != null) {
                compiler.error("Group " + getName() + " is not a valid restriction of the group that it redefines. " + problem, this);
                result = false;
            }
        }

        // The inherited checks run even after a failed restriction check, so both kinds of error
        // are reported; &= keeps any earlier false.
        result &= super.validate(compiler);
        setValidationStatus(result ? 3 : 4);
        return result;
    }

    /**
     * Determine whether two model group definitions are the same.
     * @param other The other one we're comparing with this one
     * @return true if there are actually the same model group definition
     */
    public boolean isSameGroup(ModelGroupDefinition other) {
        // && binds tighter than ||. Distinct objects match when name, line, column and system ID
        // are all equal.
        return (this == other) ||
                getModelGroupName().equals(other.getModelGroupName()) &&
                        (getLineNumber() == other.getLineNumber()) &&
                        (getColumnNumber() == other.getColumnNumber()) &&
                        UserDefinedType.isSameURI(getSystemId(), other.getSystemId());
    }

    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("modelGroupDefinition");
        serializer.emitAttribute("id", id);
        serializer.emitAttribute("name", getName());
        // Unlike IdentityConstraint, an empty namespace string is not written.
        if (getTargetNamespace() != null && getTargetNamespace().length() > 0) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }

        // Each particle serializes itself, in content-model order.
        for (Particle p : getParticles()) {
            p.serializeParticle(serializer);
        }

        serializer.endElement();
    }


    public String getCompositorName() {
        return "modelGroupDefinition";
    }


    public Function getComponentAsFunction() {
        // Answers property names the same way as the other component functions. "model group"
        // returns ModelGroup's own component function, so the particles are reached through that
        // function rather than here.
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Model Group Definition");
                } else if (key.equals("implementation")) {
                    return new ObjectValue(ModelGroupDefinition.this);
                } else if (key.equals("name")) {
                    return new StringValue(getName(), BuiltInAtomicType.NCNAME);
                } else if (key.equals("target namespace")) {
                    return new AnyURIValue(getTargetNamespace());
                } else if (key.equals("model group")) {
                    return ModelGroupDefinition.super.getComponentAsFunction();
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };

        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }
}
