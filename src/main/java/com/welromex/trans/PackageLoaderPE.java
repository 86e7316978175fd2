package com.welromex.trans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * Loads a compiled stylesheet package from its exported XML form, for a professional configuration.
 * Each exported expression element is rebuilt by the loader registered for its name; actions that
 * need the whole package are kept until loading is complete.
 */
public class PackageLoaderPE {

    /**
     * Rebuilds an expression from an element of the export.
     */
    public interface ExpressionLoader {
        /**
         * Rebuild the expression that an export element describes.
         */
        Expression loadFrom(PackageLoaderPE loader, NodeInfo element) throws XPathException;
    }

    /**
     * An action to be performed when the package has been loaded.
     */
    public interface Action {
        /**
         * Perform the action.
         */
        void perform() throws XPathException;
    }

    /**
     * Shared by every loader instance and keyed by the element's local name only; the namespace of
     * an export element plays no part in the lookup.
     */
    protected static final Map<String, ExpressionLoader> eMap = new HashMap<String, ExpressionLoader>();

    static {
        // The engine's expressions that the enterprise expressions contain
        eMap.put("atomic", new ExpressionLoader() {
            @Override
            public Expression loadFrom(PackageLoaderPE loader, NodeInfo element) throws XPathException {
                // "xs:integer" becomes "integer". Every "xs:" in the value is removed, not just a
                // leading one.
                AtomicType type = (AtomicType) BuiltInType.getSchemaTypeByLocalName(
                        element.getAttributeValue("", "type").replace("xs:", ""));
                ConversionResult value = type.getStringConverter(loader.config.getConversionRules())
                        .convertString(element.getAttributeValue("", "val"));
                // A value that is invalid for its type stops the load here instead of yielding a
                // literal.
                if (value instanceof ValidationFailure) {
                    throw ((ValidationFailure) value).makeException();
                }
                return Literal.makeLiteral((AtomicValue) value);
            }
        });
        eMap.put("block", new ExpressionLoader() {
            @Override
            public Expression loadFrom(PackageLoaderPE loader, NodeInfo element) throws XPathException {
                List<Expression> children = new ArrayList<Expression>();
                // Asks for child 0, 1, 2 and so on until none is left; each call scans the
                // children again from the start.
                for (Expression e; (e = loader.getChildExpression(element, children.size(), null)) != null; ) {
                    children.add(e);
                }
                return new Block(children.toArray(new Expression[0]));
            }
        });
        eMap.put("dot", new ExpressionLoader() {
            @Override
            public Expression loadFrom(PackageLoaderPE loader, NodeInfo element) throws XPathException {
                return new ContextItemExpression();
            }
        });
        eMap.put("let", new ExpressionLoader() {
            @Override
            public Expression loadFrom(PackageLoaderPE loader, NodeInfo element) throws XPathException {
                LetExpression let = new LetExpression();
                let.setVariableQName(loader.getQNameAttribute(element, "var"));
                // The sequence is loaded before the binding is pushed, so a reference to the
                // variable inside its own sequence finds an outer binding or fails.
                let.setSequence(loader.getFirstChildExpression(element));
                loader.localBindings.push(let);
                let.setAction(loader.getSecondChildExpression(element));
                // Popped after the action, so the variable is visible only within it.
                loader.localBindings.pop();
                return let;
            }
        });
        eMap.put("varRef", new ExpressionLoader() {
            @Override
            public Expression loadFrom(PackageLoaderPE loader, NodeInfo element) throws XPathException {
                StructuredQName name = loader.getQNameAttribute(element, "name");
                // Searched from the top, so the innermost binding with the name wins over outer
                // ones.
                for (int i = loader.localBindings.size() - 1; i >= 0; i--) {
                    if (loader.localBindings.get(i).getVariableQName().equals(name)) {
                        return new LocalVariableReference(loader.localBindings.get(i));
                    }
                }
                throw new XPathException("No binding for variable $" + name.getDisplayName() + " in exported package");
            }
        });
        eMap.put("vc", new ExpressionLoader() {
            @Override
            public Expression loadFrom(PackageLoaderPE loader, NodeInfo element) throws XPathException {
                // The operands are the first and second element children, and op is a token such
                // as "eq" or "=".
                ValueComparison vc = new ValueComparison(loader.getFirstChildExpression(element),
                        getOperator(element.getAttributeValue("", "op")), loader.getSecondChildExpression(element));
                vc.setAtomicComparer(loader.makeAtomicComparer(element.getAttributeValue("", "comp"), element));
                return vc;
            }
        });
    }

    private final Configuration config;
    private final Stack<StylesheetPackage> packStack = new Stack<StylesheetPackage>();
    private final List<Action> completionActions = new ArrayList<Action>();
    /**
     * Let expressions whose action is being loaded; varRef resolves names against this stack.
     */
    private final Stack<LocalBinding> localBindings = new Stack<LocalBinding>();

    /**
     * Create the loader for a configuration.
     */
    public PackageLoaderPE(Configuration config) {
        this.config = config;
    }

    /**
     * Get the configuration.
     */
    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Get the outermost package being loaded.
     */
    public StylesheetPackage getPackage() {
        // Index 0 is the bottom of the stack. On an empty stack, outside loadPackage, this throws
        // ArrayIndexOutOfBoundsException.
        return packStack.get(0);
    }

    /**
     * Get the stack of packages being loaded, innermost on top.
     */
    public Stack<StylesheetPackage> getPackStack() {
        return packStack;
    }

    /**
     * Add an action to be performed, in order of addition, when loading is complete.
     */
    public void addCompletionAction(Action action) {
        completionActions.add(action);
    }

    /**
     * Load a package export in its smallest form: each child element of the package element is read
     * as an expression, with a new package on the stack; then the completion actions are performed.
     */
    public List<Expression> loadPackage(NodeInfo packageElement) throws XPathException {
        // Pushed before loading so that expression loaders and completion actions can reach the
        // package.
        packStack.push(config.makeStylesheetPackage());
        List<Expression> expressions = new ArrayList<Expression>();
        for (Expression e; (e = getChildExpression(packageElement, expressions.size(), null)) != null; ) {
            expressions.add(e);
        }
        // Run only after every expression is loaded, in order of addition, so an action may refer
        // to anything in the package.
        for (Action action : completionActions) {
            action.perform();
        }
        // Cleared so that a later loadPackage does not run these actions again.
        completionActions.clear();
        // Popped only after the actions, so they still see the package on the stack.
        packStack.pop();
        return expressions;
    }

    /**
     * Get the operator code of an operator as written in the export (for example "=" or "eq").
     */
    public static int getOperator(String operator) throws XPathException {
        // The operator code is the operator's index in Token.tokens; the first matching entry
        // wins.
        for (int i = 0; i < Token.tokens.length; i++) {
            if (operator.equals(Token.tokens[i])) {
                return i;
            }
        }
        throw new XPathException("Unknown operator " + operator + " in exported package");
    }

    /**
     * Rebuild the expression described by an export element, using the loader registered for its name.
     */
    public Expression loadExpression(NodeInfo element) throws XPathException {
        ExpressionLoader loader = eMap.get(element.getLocalPart());
        if (loader == null) {
            throw new XPathException("Unknown expression " + element.getLocalPart() + " in exported package");
        }
        return loader.loadFrom(this, element);
    }

    private Expression getChildExpression(NodeInfo element, int n, String role) throws XPathException {
        AxisIterator kids = element.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        for (NodeInfo child = kids.next(); child != null; child = kids.next()) {
            // Without a role, n counts element children only, from 0. With a role, n is ignored
            // and the first child whose role attribute matches is taken. The result is null when
            // nothing matches.
            if (role == null ? n-- == 0 : role.equals(child.getAttributeValue("", "role"))) {
                return loadExpression(child);
            }
        }
        return null;
    }

    /**
     * Rebuild the expression of the first child element.
     */
    public Expression getFirstChildExpression(NodeInfo element) throws XPathException {
        return getChildExpression(element, 0, null);
    }

    /**
     * Rebuild the expression of the second child element.
     */
    public Expression getSecondChildExpression(NodeInfo element) throws XPathException {
        // Null when there is no second element child.
        return getChildExpression(element, 1, null);
    }

    /**
     * Rebuild the expression of the child element with the given role attribute, or null if none.
     */
    public Expression getExpressionWithRole(NodeInfo element, String role) throws XPathException {
        return getChildExpression(element, 0, role);
    }

    /**
     * Make the comparer named in the export: its value is a collation URI, codepoint if absent.
     */
    public AtomicComparer makeAtomicComparer(String name, NodeInfo element) throws XPathException {
        return new GenericAtomicComparer(config.getCollation(name), null);
    }

    /**
     * Get an integer attribute, or Integer.MIN_VALUE if it is absent.
     */
    public int getIntegerAttribute(NodeInfo element, String name) throws XPathException {
        String value = element.getAttributeValue("", name);
        try {
            // An absent attribute gives Integer.MIN_VALUE, the same result as the value
            // "-2147483648". Surrounding whitespace is trimmed: " 12 " gives 12.
            return value == null ? Integer.MIN_VALUE : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new XPathException("Invalid integer " + name + "=\"" + value + "\" in exported package");
        }
    }

    /**
     * Get an attribute holding an EQName, or null if it is absent.
     */
    public StructuredQName getQNameAttribute(NodeInfo element, String name) {
        String value = element.getAttributeValue("", name);
        // The value is in EQName form, such as Q{uri}local.
        return value == null ? null : StructuredQName.fromEQName(value);
    }

    /**
     * Make the function object for an exported function with the given flags.
     */
    protected UserFunction makeFunction(String flags) {
        return new UserFunction();
    }
}
