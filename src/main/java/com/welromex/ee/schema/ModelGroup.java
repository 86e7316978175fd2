package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.StringValue;

/**
 * A model group: a sequence, choice or all of particles
 */
public class ModelGroup extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent {

    /**
     * Particles are kept in the order they were added, and serialization writes them in that
     * order.
     */
    protected List<Particle> contentModel = new ArrayList<Particle>();
    private String compositor = "sequence";

    /**
     * Create a sequence group (the subclass sets the configuration)
     */
    protected ModelGroup() {
    }

    /**
     * Create a model group with a compositor: "sequence", "choice" or "all"
     */
    public ModelGroup(EnterpriseConfiguration config, String compositor) {
        setConfiguration(config);
        this.compositor = compositor;
    }

    /**
     * Get the compositor: "sequence", "choice" or "all"
     */
    public String getCompositorName() {
        return compositor;
    }

    /**
     * Add a particle at the end of the group
     */
    public void addParticle(Particle particle) {
        contentModel.add(particle);
    }

    /**
     * Get the particles of the group, in order
     */
    public Iterable<Particle> getParticles() {
        return contentModel;
    }

    /**
     * Ask whether the group can match an empty sequence of elements
     */
    public boolean isEmptiable() throws MissingComponentException {
        // One loop serves every compositor. A choice is emptiable if any particle is emptiable; a
        // sequence or all is emptiable only if every particle is. The first particle that settles
        // the answer returns it.
        boolean choice = compositor.equals("choice");
        for (Particle p : contentModel) {
            if (p.isEmptiable() == choice) {
                return choice;
            }
        }
        // No particle settled it, so a sequence or all is emptiable, including an empty one. A
        // choice is emptiable only if it has no particles at all.
        return !choice || contentModel.isEmpty();
    }

    /**
     * Ask whether the group adds nothing to its container: it is empty, or holds one particle that
     * occurs exactly once
     */
    public boolean isPointless(ModelGroup container) {
        // && binds tighter than ||, so an empty group counts as pointless whatever else holds. The
        // container is not consulted.
        return contentModel.isEmpty() || contentModel.size() == 1
                && contentModel.get(0).getMinOccurs() == 1 && contentModel.get(0).getMaxOccurs() == 1;
    }

    /**
     * Look for a model group that contains itself, with the groups on the current path in the stack
     */
    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        // Push before descending and pop after, so the stack holds exactly the groups on the
        // current path. Only particles whose term is a ModelGroup are followed.
        references.push(this);
        for (Particle p : contentModel) {
            if (p.getTerm() instanceof ModelGroup) {
                ((ModelGroup) p.getTerm()).lookForCycles(references, compiler);
            }
        }
        references.pop();
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Status 2 is set before the particles are visited. A group reached again during its own
        // fixup is therefore not re-entered, and that inner call returns true.
        if (getFixupStatus() == 0) {
            setFixupStatus(2);
            boolean ok = true;
            for (Particle p : contentModel) {
                // &= keeps visiting every particle after a failure, so all unknown references are
                // reported, not just the first.
                ok &= p.fixup(compiler);
            }
            setFixupStatus(ok ? 3 : 4);
        }
        return getFixupStatus() != 4;
    }

    /**
     * Check the particles; in an all group each particle may occur at most once
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Fixup runs first and does nothing if it has already run, so validate can be called
        // before or after check's fixup pass.
        boolean ok = fixup(compiler);
        for (Particle p : contentModel) {
            // This rule applies only for XSD 1.0 (version 10). An unbounded particle (-1) and
            // maxOccurs 0 also fail it.
            if (compositor.equals("all") && p.getMaxOccurs() != 1 && compiler.getLanguageVersion() == 10) {
                compiler.error("A particle of an all group must have maxOccurs 1", this);
                ok = false;
            }
            if (p.getTerm() instanceof UserSchemaComponent) {
                ok &= ((UserSchemaComponent) p.getTerm()).validate(compiler);
            }
        }
        return ok;
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("modelGroup");
        serializer.emitAttribute("compositor", compositor);
        for (Particle p : contentModel) {
            p.serializeParticle(serializer);
        }
        serializer.endElement();
    }

    public Function getComponentAsFunction() {
        return new CallableFunction(1, new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // The argument names a property. "class" and "compositor" are answered; any other
                // key gives the empty sequence.
                String key = arguments[0].head().getStringValue();
                return key.equals("class") ? new StringValue("Model Group")
                        : key.equals("compositor") ? new StringValue(compositor) : EmptySequence.getInstance();
            }
        }, COMPONENT_FUNCTION_TYPE);
    }
}
