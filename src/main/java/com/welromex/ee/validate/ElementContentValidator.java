package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Whitespace;

/**
 * Validates an element against a user-defined simple or complex type: its attributes (through
 * AttributeValidator), its character content, and its child elements against the content model,
 * which is matched by derivatives (substitution groups are not read).
 */
public class ElementContentValidator extends AttributeValidator {

    /**
     * Only simple content (variety 4) appends here. Nothing clears the buffer, so it is checked
     * once, whole, in endElement.
     */
    private final StringBuilder text = new StringBuilder();
    /**
     * Null until states() first builds it. After each accepted child it holds every model that
     * could still follow, any one of which may be the real parse. It is never set to an empty
     * list.
     */
    private List<Model> states;

    /**
     * What may still follow in a content model: a term (an ElementDecl or a Wildcard), or a group
     * of parts ("choice", "all", otherwise a sequence), between min and max times (max -1 for
     * unbounded). The states after a child element are the derivatives of those before it.
     */
    private static final class Model {
        /**
         * Max 0 makes derive match nothing, and min 0 makes it nullable. So EMPTY means "nothing
         * more is allowed, and nothing more is needed".
         */
        static final Model EMPTY = new Model(null, "sequence", Collections.emptyList(), 0, 0);
        final Object term;
        final String compositor;
        final List<Model> parts;
        final int min;
        final int max;

        Model(Object term, String compositor, List<Model> parts, int min, int max) {
            this.term = term;
            this.compositor = compositor;
            this.parts = parts;
            this.min = min;
            this.max = max;
        }

        /**
         * Builds a tree that mirrors the particle. Only a model group gets parts; any other term
         * becomes a leaf holding the particle's occurrence bounds.
         */
        static Model of(Particle p) {
            List<Model> parts = new ArrayList<Model>();
            if (!(p.getTerm() instanceof ModelGroup)) {
                return new Model(p.getTerm(), null, parts, p.getMinOccurs(), p.getMaxOccurs());
            }
            for (Particle q : ((ModelGroup) p.getTerm()).getParticles()) {
                parts.add(of(q));
            }
            return new Model(null, ((ModelGroup) p.getTerm()).getCompositorName(), parts, p.getMinOccurs(), p.getMaxOccurs());
        }

        /**
         * Make a sequence of parts, leaving out those used up and flattening single sequences
         */
        static Model sequence(List<Model> parts) {
            // Only a 1..1 sequence is inlined, one level deep. Any part with max 0 is dropped, so
            // sequence([EMPTY, x]) gives x, or EMPTY if x is used up too.
            List<Model> flat = new ArrayList<Model>();
            for (Model m : parts) {
                if (m.term == null && m.compositor.equals("sequence") && m.min == 1 && m.max == 1) {
                    flat.addAll(m.parts);
                } else if (m.max != 0) {
                    flat.add(m);
                }
            }
            // A lone part is returned as it stands, keeping its own min and max rather than being
            // wrapped in a 1..1 sequence.
            return flat.isEmpty() ? EMPTY : flat.size() == 1 ? flat.get(0) : new Model(null, "sequence", flat, 1, 1);
        }

        boolean nullable() {
            // An empty choice is not nullable, because it offers no branch to take; an empty
            // sequence or all group is nullable.
            if (min == 0 || term == null && parts.isEmpty() && !compositor.equals("choice")) {
                return true;
            }
            boolean choice = term == null && compositor.equals("choice");
            // A term with min of 1 or more must still be matched.
            if (term != null) {
                return false;
            }
            for (Model m : parts) {
                // A choice is nullable if any part is, and stops at the first nullable part. A
                // sequence or all group is nullable only if every part is, and stops at the first
                // part that is not.
                if (m.nullable() == choice) {
                    return choice;
                }
            }
            return !choice;
        }

        /**
         * Add the states that follow an element matched at the start of this model; record the first term matched
         */
        void derive(NodeName name, Object[] matched, Configuration config, List<Model> result) {
            // Used up: no element can match here.
            if (max == 0) {
                return;
            }
            // Consumes one occurrence, keeping min at 0 or above and -1 as unbounded. For example,
            // 2..3 leaves 1..2, and 0..-1 leaves 0..-1.
            Model rest = new Model(term, compositor, parts, Math.max(min - 1, 0), max < 0 ? -1 : max - 1);
            List<Model> once = new ArrayList<Model>();
            if (term instanceof Wildcard ? ((Wildcard) term).matches(name, true, config, null)
                    : term != null && ((ElementDecl) term).getComponentName().equals(name.getStructuredQName())) {
                // When several states match different terms, the first term found decides how the
                // child is validated.
                matched[0] = matched[0] == null ? term : matched[0];
                // This occurrence of the term is now finished; rest carries any further
                // occurrences.
                once.add(EMPTY);
            } else if (term == null && compositor.equals("choice")) {
                for (Model m : parts) {
                    m.derive(name, matched, config, once);
                }
            } else if (term == null) {
                boolean all = compositor.equals("all");
                // In a sequence, the loop stops at the first predecessor that is not nullable. So
                // part i is tried only when all parts before it may be empty. Any part of an all
                // group may come next.
                for (int i = 0; i < parts.size() && (all || i == 0 || parts.get(i - 1).nullable()); i++) {
                    List<Model> first = new ArrayList<Model>();
                    parts.get(i).derive(name, matched, config, first);
                    for (Model m : first) {
                        // A sequence drops the nullable parts skipped before i. An all group keeps
                        // every part and replaces part i with what remains of it, so unmatched
                        // parts stay available.
                        List<Model> after = new ArrayList<Model>(all ? parts : parts.subList(i + 1, parts.size()));
                        if (all) {
                            after.set(i, m);
                        } else {
                            after.add(0, m);
                        }
                        once.add(all ? new Model(null, "all", after, 1, 1) : sequence(after));
                    }
                }
            }
            for (Model m : once) {
                // Each way through one occurrence is followed by the remaining repetitions;
                // sequence() drops rest when its max is 0.
                result.add(sequence(Arrays.asList(m, rest)));
            }
        }
    }

    /**
     * Create a validator passing events to a receiver
     */
    public ElementContentValidator(Receiver next) {
        super(next);
    }

    private int getVariety() {
        // Any type that is not a UserComplexType is treated as variety 4, the same as simple
        // content.
        return getSchemaType() instanceof UserComplexType ? ((UserComplexType) getSchemaType()).getVariety() : 4;
    }

    /**
     * Match a child element against the content model; a child that cannot be validated is skipped
     */
    protected SchemaType startChildElement(NodeName name, Location location) throws XPathException {
        // This is the default, so a child rejected below still has a validator, and its subtree
        // passes on unannotated.
        childValidator = new SkipValidator(nextReceiver);
        childValidator.setValidationContext(getValidationContext());
        if (getVariety() == 1 || getVariety() == 4) {
            error("Element " + Err.wrap(name.getDisplayName(), Err.ELEMENT) + " is not allowed in the "
                    + (getVariety() == 1 ? "empty" : "simple") + " content of " + getContainingElementName(), location);
            return AnyType.getInstance();
        }
        List<Model> next = new ArrayList<Model>();
        Object[] matched = new Object[1];
        for (Model m : states()) {
            m.derive(name, matched, getConfiguration(), next);
        }
        // On rejection, states keeps its value, so the following siblings are matched from the
        // same point.
        if (next.isEmpty()) {
            error("Element " + Err.wrap(name.getDisplayName(), Err.ELEMENT) + " is not allowed here in the content of "
                    + getContainingElementName(), location);
            return AnyType.getInstance();
        }
        states = next;
        // A non-empty result only comes from a term match, so matched[0] is set here.
        if (matched[0] instanceof Wildcard) {
            return processWildcardTerm((Wildcard) matched[0], name, location);
        }
        makeChildValidator((ElementDecl) matched[0], name.getStructuredQName(), location, 1);
        return childValidator.getAnnotation();
    }

    private List<Model> states() {
        if (states == null) {
            // Only reached for variety 2 or 3, which getVariety gives only to a UserComplexType.
            // With no particle, every child is rejected and the content is complete.
            Particle p = ((UserComplexType) getSchemaType()).getParticle();
            states = Collections.singletonList(p == null ? Model.EMPTY : Model.of(p));
        }
        return states;
    }

    /**
     * Keep the text of simple content; report text other than whitespace in empty or element-only content; pass the event on
     */
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        if (getVariety() == 4) {
            text.append(chars);
        } else if (getVariety() != 3 && !Whitespace.trim(chars.toString()).isEmpty()) {
            error("Text is not allowed in the " + (getVariety() == 1 ? "empty" : "element-only") + " content of "
                    + getContainingElementName(), location);
        }
        // The text is passed on even after an error is reported.
        super.characters(chars, location, properties);
    }

    /**
     * Check that element content is complete, simple content against its type and the fixed value, then pass the
     * event on
     */
    public void endElement() throws XPathException {
        // A nilled element skips both the completeness check and the simple content check.
        if ((getVariety() == 2 || getVariety() == 3) && !nil) {
            boolean complete = false;
            for (Model m : states()) {
                // The content is complete if any surviving state allows nothing more to follow.
                if (m.nullable()) {
                    complete = true;
                    break;
                }
            }
            if (!complete) {
                error("The content of " + getContainingElementName()
                        + " is incomplete: more child elements are required", getContainingElementLocationId());
            }
        }
        SimpleType content = getSchemaType() instanceof SimpleType ? (SimpleType) getSchemaType()
                : ((UserComplexType) getSchemaType()).getSimpleContentType();
        if (content != null && !nil) {
            ValidationFailure f = content.validateContent(text, getNamespaceResolver(), getConfiguration().getConversionRules());
            String fixed = getDeclaration() == null ? null : getDeclaration().getFixedValue();
            // Both sides are trimmed before comparing. The fixed value is tested only when the
            // content is otherwise valid, so each element gets at most one error here.
            if (f == null && fixed != null && !Whitespace.trim(text.toString()).equals(Whitespace.trim(fixed))) {
                f = new ValidationFailure("The value of " + getContainingElementName() + " must be its fixed value "
                        + Err.wrap(fixed, Err.VALUE));
            }
            if (f != null) {
                f.setSchemaType(getSchemaType());
                reportValidationError(f, true, getContainingElementLocationId());
            }
        }
        nextReceiver.endElement();
    }

    private void error(String message, Location location) throws XPathException {
        ValidationFailure f = new ValidationFailure(message);
        f.setConstraintReference(1, "cvc-complex-type", "2");
        f.setSchemaType(getSchemaType());
        reportValidationError(f, true, location);
    }
}
