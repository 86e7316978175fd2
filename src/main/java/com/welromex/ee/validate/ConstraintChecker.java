/*
 * Keeps just enough of the document to check identity constraints. startElement uses a stack of
 * the incoming type annotations to find each element's declaration. Once an element whose
 * declaration has constraints starts, it and all its descendants are recorded as Node objects.
 * endElement computes each node's canonical value, and if the node carries constraints, check
 * gathers key tuples by walking selector and field paths over the kept Nodes and reports failures.
 * setValidationContext and setStartTagBuffer must be called before any events, since report and
 * canonical use them.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.IdentityField;
import com.welromex.ee.schema.IdentitySelector;
import com.welromex.ee.schema.Key;
import com.welromex.ee.schema.KeyRef;
import com.welromex.ee.schema.UserComplexType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Whitespace;

/**
 * Checks the identity constraints (key, unique, keyref) of the validated elements, on a branch of
 * the pipeline that passes nothing on. The subtree of an element whose declaration has identity
 * constraints is kept (names, typed attribute and text values), and at its end the selectors and
 * fields, restricted paths, are evaluated on it. A keyref is checked against the key as selected
 * from the same element.
 */
public class ConstraintChecker extends SequenceReceiver {

    /**
     * An element of a subtree being checked
     */
    private static final class Node {
        /**
         * Null for the outermost kept element; endElement returns to it, so current becomes null
         * again once the constrained element closes.
         */
        final Node parent;
        final StructuredQName name;
        final SchemaType type;
        final Location location;
        final Map<String, String> attributes = new HashMap<String, String>();
        final List<Node> children = new ArrayList<Node>();
        /**
         * Only this element's own character data, because characters appends to the innermost kept
         * node, not to its ancestors.
         */
        final StringBuilder text = new StringBuilder();
        /**
         * Null when the element had no declaration; an empty list when its declaration has no
         * constraints. In both cases endElement checks nothing.
         */
        List<IdentityConstraint> constraints;
        /**
         * Set only at endElement; a field that selects this element compares this string.
         */
        String value;

        Node(Node parent, StructuredQName name, SchemaType type, Location location) {
            this.parent = parent;
            this.name = name;
            this.type = type;
            this.location = location;
            if (parent != null) {
                parent.children.add(this);
            }
        }
    }

    private ValidationContext validationContext;
    private StartTagBufferEE startTagBuffer;
    /**
     * Holds one entry per open element, so its top is the parent's type when a child starts;
     * startElement pushes and endElement pops in pairs.
     */
    private final Stack<SchemaType> types = new Stack<SchemaType>();
    /**
     * Innermost element of the subtree being kept, or null when no constrained element is open.
     */
    private Node current;

    /**
     * Create a checker for a pipeline
     */
    public ConstraintChecker(PipelineConfiguration pipe) {
        setPipelineConfiguration(pipe);
    }

    /**
     * Set the validation context, to which violations are reported
     */
    public void setValidationContext(ValidationContext context) {
        validationContext = context;
    }

    /**
     * Set the start tag buffer, which resolves the prefixes in scope
     */
    public void setStartTagBuffer(StartTagBufferEE buffer) {
        startTagBuffer = buffer;
    }

    /**
     * Find the element's declaration: local in the parent's content model, else global
     */
    public void startElement(NodeName name, SchemaType type, Location location, int properties) {
        StructuredQName qName = name.getStructuredQName();
        // A local declaration is looked up only when the parent is annotated with a user-defined
        // complex type; at the root, or under any other parent, the global declaration is used.
        ElementDecl decl = types.isEmpty() || !(types.peek() instanceof UserComplexType) ? null
                : UserComplexType.findElementDeclaration(((UserComplexType) types.peek()).getParticle(), qName);
        if (decl == null) {
            decl = (ElementDecl) getPipelineConfiguration().getConfiguration().getElementDeclaration(qName);
        }
        types.push(type);
        // A node is created inside an already-kept subtree even if the element has no declaration,
        // so paths can reach every descendant.
        if (current != null || decl != null && !decl.getIdentityConstraints().isEmpty()) {
            current = new Node(current, qName, type, location);
            current.constraints = decl == null ? null : decl.getIdentityConstraints();
        }
    }

    /**
     * Record the canonical value of an attribute of an element being kept
     */
    public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties) {
        if (current != null) {
            current.attributes.put(name.getStructuredQName().getClarkName(), canonical(type, value));
        }
    }

    /**
     * Add text to the content of the element being kept
     */
    public void characters(CharSequence chars, Location location, int properties) {
        if (current != null) {
            current.text.append(chars);
        }
    }

    /**
     * At the end of an element with identity constraints, check them
     */
    public void endElement() throws XPathException {
        types.pop();
        if (current != null) {
            Node node = current;
            // Text is canonicalised before current moves to the parent.
            node.value = canonical(node.type, node.text);
            current = node.parent;
            // Constraints are checked when their element ends, so nested scopes are checked before
            // their ancestors.
            if (node.constraints != null) {
                for (IdentityConstraint ic : node.constraints) {
                    check(node, ic);
                }
            }
        }
    }

    private String canonical(SchemaType type, CharSequence value) {
        try {
            // For a complex type without simple content, simple stays null and the trimmed text is
            // used.
            SimpleType simple = type instanceof SimpleType ? (SimpleType) type
                    : ((ComplexType) type).isSimpleContent() ? ((ComplexType) type).getSimpleContentType() : null;
            if (simple != null) {
                return simple.getTypedValue(value, startTagBuffer,
                        getPipelineConfiguration().getConfiguration().getConversionRules())
                        .getCanonicalLexicalRepresentation().toString();
            }
        } catch (XPathException | RuntimeException e) {
            // an invalid or untyped value is compared as it stands
        }
        // For example, "  42 " becomes "42" when no typed value could be obtained.
        return Whitespace.trim(value).toString();
    }

    private void check(Node scope, IdentityConstraint ic) throws XPathException {
        // Only the keyref's own field errors are reported. The key's tuples are taken with report
        // false, so they are not reported a second time from here.
        List<List<String>> tuples = tuples(scope, ic, true);
        if (ic instanceof KeyRef) {
            IdentityConstraint key = ((KeyRef) ic).getTarget();
            Set<List<String>> keys = new HashSet<List<String>>(tuples(scope, key, false));
            for (List<String> t : tuples) {
                if (!keys.contains(t)) {
                    // For example, with key tuples [1] and [2] in this scope, a keyref tuple [3]
                    // is reported once for each time it occurs.
                    report("The keyref " + ic.getName() + " value " + t + " matches no value of " + key.getName(), "4.3", scope);
                }
            }
        } else {
            Set<List<String>> seen = new HashSet<List<String>>();
            for (List<String> t : tuples) {
                // A value occurring three times gives two reports, because each repeat fails to be
                // added to the set.
                if (!seen.add(t)) {
                    report("Duplicate value " + t + " for " + (ic instanceof Key ? "key " : "unique constraint ")
                            + ic.getName(), "4.2.2", scope);
                }
            }
        }
    }

    /**
     * Get the field values of the nodes selected in a scope, leaving out those lacking a field
     */
    private List<List<String>> tuples(Node scope, IdentityConstraint ic, boolean report) throws XPathException {
        List<List<String>> result = new ArrayList<List<String>>();
        for (Object target : select(scope, ic.getSelector())) {
            List<String> tuple = new ArrayList<String>();
            for (IdentityField field : ic.getFields()) {
                List<Object> values = select((Node) target, field);
                // With more than one value, the error is reported but the first value is still
                // used in the tuple.
                if (values.size() > 1 && report) {
                    report("The field " + Err.wrap(field.getXPath()) + " of " + ic.getName() + " selects more than one value", "3", scope);
                } else if (values.isEmpty() && report && ic instanceof Key) {
                    report("The field " + Err.wrap(field.getXPath()) + " of key " + ic.getName() + " has no value", "4.2.1", scope);
                }
                Object v = values.isEmpty() ? null : values.get(0);
                // A selected Node contributes its canonical text, and an attribute contributes its
                // string value.
                tuple.add(v instanceof Node ? ((Node) v).value : (String) v);
            }
            // A tuple with any missing field is dropped, so it counts neither for duplicates nor
            // for keyref matching.
            if (!tuple.contains(null)) {
                result.add(tuple);
            }
        }
        return result;
    }

    private static List<Object> select(Node origin, IdentitySelector path) {
        List<Object> result = new ArrayList<Object>();
        // Each alternative path of the selector adds its matches to the same list, in order; a
        // node matched by two alternatives appears twice.
        for (List<String> steps : path.getPaths()) {
            select(origin, steps, 0, result);
        }
        return result;
    }

    private static void select(Node node, List<String> steps, int i, List<Object> result) {
        // Past the last step, the node reached is itself the result.
        String step = i < steps.size() ? steps.get(i) : null;
        if (step == null) {
            result.add(node);
        } else if (step.equals(".")) {
            select(node, steps, i + 1, result);
        } else if (step.equals("//")) {
            // "//" first tries the remaining steps at this node, then repeats the same step on
            // each child, so it matches the node and all its descendants. For example, ["//",
            // "item"] from the scope selects every item element below it.
            select(node, steps, i + 1, result);
            for (Node child : node.children) {
                select(child, steps, i, result);
            }
        } else if (step.startsWith("@")) {
            // An attribute step matches attribute values only, and any steps after it are ignored.
            for (Map.Entry<String, String> attribute : node.attributes.entrySet()) {
                if (step.equals("@*") || step.equals("@" + attribute.getKey())) {
                    result.add(attribute.getValue());
                }
            }
        } else {
            for (Node child : node.children) {
                // A name step matches only children, compared by Clark name or by the "*"
                // wildcard.
                if (step.equals("*") || step.equals(child.name.getClarkName())) {
                    select(child, steps, i + 1, result);
                }
            }
        }
    }

    private void report(String message, String clause, Node scope) throws XPathException {
        ValidationFailure failure = new ValidationFailure(message);
        failure.setConstraintReference(1, "cvc-identity-constraint", clause);
        // The error is reported at the location of the element that owns the constraint, not the
        // element whose value failed.
        validationContext.reportValidationError(failure, scope.location);
    }
}
