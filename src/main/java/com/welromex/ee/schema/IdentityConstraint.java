/*
 * Models an XML Schema identity constraint (key, unique or keyref) as a qualified name, one
 * selector and an ordered list of fields. During schema compilation, validate checks the name, the
 * selector and the field count and reports the first problem as an error. typeCheck then checks
 * the selector XPath against the declaring element's type, and each field against what the
 * selector yields, reporting problems only as warnings. typeCheck uses the selector without a null
 * check, so it relies on a selector that validate has already confirmed. serialize and
 * getComponentAsFunction both tell the three kinds apart by instanceof tests on Key, Unique and
 * KeyRef.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.ContentTypeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * Abstract base class. Which constraint kind an instance is comes only from its concrete subclass,
 * tested with instanceof in serialize and in the component function.
 */
public abstract class IdentityConstraint extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent {
    /**
     * Stays null until setSelector is called; validate reports a null selector as an error.
     */
    private IdentitySelector selector = null;
    /**
     * Created empty in the constructor. getFields returns this list itself, so changes made by
     * callers affect the constraint.
     */
    private List<IdentityField> fields = null;
    /**
     * getName and getTargetNamespace dereference this, so it must be set before either is called.
     */
    private StructuredQName constraintName;

    protected IdentityConstraint() {
        fields = new ArrayList<IdentityField>(3);
    }

    public void addField(IdentityField field) {
        if (field != null) {
            // Null arguments are skipped, so this method never adds a null entry.
            fields.add(field);
        }
    }

    public List<IdentityField> getFields() {
        return fields;
    }

    public String getName() {
        return constraintName.getLocalPart();
    }

    public String getTargetNamespace() {
        return constraintName.getURI();
    }

    public IdentitySelector getSelector() {
        return selector;
    }

    public void setSelector(IdentitySelector selector) throws SchemaException {
        this.selector = selector;
    }

    public void setConstraintName(StructuredQName nc) {
        constraintName = nc;
    }

    public StructuredQName getConstraintName() {
        return constraintName;
    }

    public boolean fixup(final SchemaCompiler compiler) throws SchemaException {
        // Nothing needs resolving here, so fixup only records the finished status and always
        // succeeds.
        setFixupStatus(3);
        return true;
    }

    /**
     * Checks that the constraint has a valid name, a selector and at least one field
     * @param compiler The SchemaCompiler
     * @return false if a validation error occurs
     */
    public boolean validate(final SchemaCompiler compiler) throws SchemaException {
        // The checks form an else-if chain, so only the first failure is reported. For example, a
        // constraint with an invalid name and no selector reports only the name error.
        String err = null;
        if (!NameChecker.isValidNCName(getName())) {
            err = "The name of an IdentityConstraint must be an NCName.";
        } else if (selector == null) {
            err = "Selector for IdentityConstraint cannot be null.";
        } else if (fields.size() < 1) {
            err = "There must be at least one field in an identity constraint.";
        }

        if (err != null) {
            compiler.error(err, this);
            return false;
        }
        return true;
    }

    /**
     * Checks that the identity selector and field xpaths conform to field restrictions
     * @param compiler The SchemaCompiler
     * @throws XPathException if type-checking of the xpath expressions fails
     */
    public void typeCheck(final SchemaCompiler compiler, SchemaType contextType) throws XPathException {
        final EnterpriseConfiguration config = compiler.getConfiguration();
        // Warnings raised while analysing the XPath expressions are passed to the compiler with
        // this constraint as their location; the XPath locator is ignored.
        IndependentContext env = new IndependentContext(config) {
            @Override
            public void issueWarning(String s, Location locator) {
                compiler.warning(s, IdentityConstraint.this);
            }
        };
        ExpressionVisitor visitor = ExpressionVisitor.make(env);
        // The selector is checked as if evaluated with an element of contextType as the context
        // item.
        ItemType contextItemType = new ContentTypeTest(Type.ELEMENT, contextType, config, false);
        ContextItemStaticInfo cit = config.makeContextItemStaticInfo(contextItemType, true);
        selector.getSelection().typeCheck(visitor, cit);
        ItemType selectorType = selector.getSelection().getItemType();
        // If the selector is not known to yield nodes of a specific type, every field check below
        // is skipped.
        if (!(selectorType instanceof NodeTest) || ((NodeTest)selectorType).getContentType() == AnyType.getInstance()) {
            // can't do any more checking because we don't know what the selector will select
            return;
        }
        // Each field is type-checked with the selector's item type as its context, because a field
        // is evaluated relative to each selected node.
        ContextItemStaticInfo sit = config.makeContextItemStaticInfo(selectorType, false);
        for (IdentityField field : fields) {
            field.getSelection().typeCheck(visitor, sit);
            int card = field.getCardinality(visitor, sit);
            // More than one match is always flagged. Zero matches is flagged only for Key, so an
            // optional field such as "@code" on a unique or keyref goes on to the content-type
            // check.
            if (Cardinality.allowsMany(card)) {
                compiler.warning("The field expression may select multiple nodes, which would make the instance document invalid", field);
            } else if (this instanceof Key && Cardinality.allowsZero(card)) {
                compiler.warning("The field expression may select no nodes, which would make the instance document invalid", field);
            } else {
                NodeTest fieldType = (NodeTest)field.getSelection().getItemType();
                SchemaType contentType = fieldType.getContentType();
                // Accepted field types are xs:anyType, any simple type, and a complex type with
                // simple content; an element with element-only content gets the warning.
                if (contentType != AnyType.getInstance() && !contentType.isSimpleType() &&
                        !(contentType.isComplexType() && ((ComplexType)contentType).isSimpleContent())) {
                    compiler.warning("The node selected by the field expression must have a simple type, or a complex type with simple content", field);
                }
            }
        }


    }

    public boolean isSameDeclaration(IdentityConstraint other) {
        // && binds tighter than ||. Two distinct objects count as the same declaration when their
        // name, line, column and system ID all match.
        return (this == other) ||
                getConstraintName().equals(other.getConstraintName()) &&
                        (getLineNumber() == other.getLineNumber()) &&
                        (getColumnNumber() == other.getColumnNumber()) &&
                        UserDefinedType.isSameURI(getSystemId(), other.getSystemId());
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
    }

    /**
     * Serialize this structure as XML
     * @param serializer The object responsible for serialization
     */
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // Marks this constraint in the serializer before any output is written.
        serializer.setIsSerialized(this);
        String kind = null;
        if (this instanceof Key) {
            kind = "key";
        } else if (this instanceof Unique) {
            kind = "unique";
        } else if (this instanceof KeyRef) {
            kind = "keyref";
        }
        serializer.startElement(kind);
        serializer.emitAttribute("id", serializer.getId(this, false));
        serializer.emitAttribute("name", getName());
        // The attribute is written for any non-null namespace, including an empty string.
        if (getTargetNamespace() != null) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        // A keyref refers to its target constraint by the serializer's ID for that target, not by
        // name.
        if (this instanceof KeyRef) {
            IdentityConstraint target = ((KeyRef)this).getTarget();
            serializer.emitAttribute("key", serializer.getId(target, false));
        }
        // Each selector and field element carries its own namespace context and default namespace,
        // because its XPath text is resolved against them. The field elements follow in list
        // order.
        serializer.startElement("selector");
        serializer.emitNamespaceContext(selector.getNamespaceContext());
        serializer.emitAttribute("xpath", selector.getXPath());
        serializer.emitAttribute("defaultNamespace", selector.getXPathDefaultNamespace());
        serializer.endElement();

        for (IdentityField f : fields) {
            serializer.startElement("field");
            serializer.emitNamespaceContext(f.getNamespaceContext());
            serializer.emitAttribute("xpath", f.getXPath());
            serializer.emitAttribute("defaultNamespace", f.getXPathDefaultNamespace());
            serializer.endElement();
        }

        // Closes the key, unique or keyref element.
        serializer.endElement();
    }

    public Function getComponentAsFunction() {
        // Dispatches on the string value of the single argument, which is a property name. Any
        // name not listed returns the empty sequence.
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Identity-Constraint Definition");
                } else if (key.equals("implementation")) {
                    return new ObjectValue(IdentityConstraint.this);
                } else if (key.equals("name")) {
                    return new StringValue(getName(), BuiltInAtomicType.NCNAME);
                } else if (key.equals("target namespace")) {
                    return new AnyURIValue(getTargetNamespace());
                } else if (key.equals("identity-constraint category")) {
                    // Stays empty if the instance is none of the three known subclasses.
                    String kind = "";
                    if (IdentityConstraint.this instanceof Key) {
                        kind = "key";
                    } else if (IdentityConstraint.this instanceof Unique) {
                        kind = "unique";
                    } else if (IdentityConstraint.this instanceof KeyRef) {
                        kind = "keyref";
                    }
                    return new StringValue(kind);
                } else if (key.equals("selector")) {
                    IdentitySelector selector = getSelector();
                    return makeXPathExpressionPropertyRecord(selector.getXPath(), selector.getNamespaceContext(), selector.getSchemaDocumentURI());
                } else if (key.equals("fields")) {
                    // Returns one property record per field, in the same order as the field list.
                    List<Function> list = new ArrayList<Function>();
                    for (IdentityField field : getFields()) {
                        list.add(makeXPathExpressionPropertyRecord(field.getXPath(), field.getNamespaceContext(), field.getSchemaDocumentURI()));
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                } else if (key.equals("referenced key")) {
                    if (IdentityConstraint.this instanceof KeyRef) {
                        // Returns the target constraint's own component function, so a caller can
                        // query the referenced key with the same property names.
                        return ((KeyRef)IdentityConstraint.this).getTarget().getComponentAsFunction();
                    } else {
                        return EmptySequence.getInstance();
                    }
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };

        // Wraps the callable as a one-argument function of the common component-function type.
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }
}
