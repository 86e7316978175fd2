/*
 * Tests an unlicensed professional configuration: the parser classes it builds for each language
 * and version, the standard function sets it hands out, how it parses its configuration
 * properties, how extension-instruction factories and extension-function binders are registered
 * and found, and which component classes its factory methods make. Assertions by exact class show
 * that the base classes are used rather than subclasses. Each test works on its own new
 * configuration.
 */
package com.welromex.config;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.expr.HofParserExtension;
import com.welromex.expr.MemoFunction;
import com.welromex.expr.compat.TypeChecker10;
import com.welromex.functions.hof.TypeHierarchyPE;
import com.welromex.functions.registry.XQUpdate10FunctionSet;
import com.welromex.trans.ModePE;
import com.welromex.xslt3.instruct.EvaluateInstr;
import com.welromex.xsltextn.ExtensionElementFactory;
import com.welromex.xsltextn.style.SaxonElementFactory;


import org.junit.jupiter.api.Test;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.ParserExtension;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.registry.UseWhen30FunctionSet;
import net.sf.saxon.functions.registry.XPath31FunctionSet;
import net.sf.saxon.functions.registry.XSLT30FunctionSet;
import net.sf.saxon.ma.map.MapFunctionSet;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.PatternParser30;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.XSLEvaluate;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.TypeAliasManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

class ProfessionalConfigurationTest {

    static final String FEATURE = "http://saxon.sf.net/feature/";
    static final String NS = "http://example.com/ext";

    final ProfessionalConfiguration config = new ProfessionalConfiguration();

    /** An extension-instruction factory that knows the one instruction "x". */
    public static class XFactory implements ExtensionElementFactory {
        /**
         * Maps only the local name "x" to a class; the configuration creates the factory from its
         * class name when it is registered.
         */
        public Class<?> getExtensionClass(String localName) {
            return localName.equals("x") ? String.class : null;
        }
    }

    @Test
    void unlicensedParsers() throws XPathException {
        // XQuery with update off at version 31 gives a plain XQueryParser with the base
        // ParserExtension.
        XPathParser xq = config.newExpressionParser("XQ", false, 31);
        assertEquals(XQueryParser.class, xq.getClass());
        assertEquals(ParserExtension.class, xq.getParserExtension().getClass());
        // Versions 20, 30 and 31 all give a plain XPathParser without the higher-order-function
        // extension.
        for (int version : new int[]{20, 30, 31}) {
            XPathParser xp = config.newExpressionParser("XP", false, version);
            assertEquals(XPathParser.class, xp.getClass());
            assertFalse(xp.getParserExtension() instanceof HofParserExtension);
        }
        // The PATTERN language gives PatternParser30, also without that extension.
        XPathParser pattern = config.newExpressionParser("PATTERN", false, 31);
        assertEquals(PatternParser30.class, pattern.getClass());
        assertFalse(pattern.getParserExtension() instanceof HofParserExtension);
        // Update on, or XQuery at version 20, throws IllegalArgumentException, while XPath version
        // 10 or the language "XSLT" throws XPathException, so the kind of bad input decides the
        // exception type.
        assertThrows(IllegalArgumentException.class, () -> config.newExpressionParser("XQ", true, 31));
        assertThrows(IllegalArgumentException.class, () -> config.newExpressionParser("XQ", false, 20));
        assertThrows(XPathException.class, () -> config.newExpressionParser("XP", false, 10));
        assertThrows(XPathException.class, () -> config.newExpressionParser("XSLT", false, 30));
    }

    @Test
    void unlicensedFunctionSets() throws XPathException {
        // Each function set is the shared singleton instance, compared by identity.
        assertSame(XSLT30FunctionSet.getInstance(), config.getXSLT30FunctionSet());
        assertSame(UseWhen30FunctionSet.getInstance(), config.getUseWhenFunctionSet());
        assertSame(XPath31FunctionSet.getInstance(), config.getXPath31FunctionSet());
        assertSame(XQUpdate10FunctionSet.getInstance(), config.getXQueryUpdateFunctionSet());
        SymbolicName.F contains = new SymbolicName.F(new StructuredQName("map", MapFunctionSet.getInstance().getNamespace(), "contains"), 2);
        // map:contains with two arguments is found through the built-in extension library list.
        assertNotNull(config.getBuiltInExtensionLibraryList().getFunctionItem(contains, new IndependentContext(config)));
    }

    @Test
    void configurationProperties() {
        String oldJava = FEATURE + "allow-old-java-uri-format";
        assertEquals(false, config.getConfigurationProperty(oldJava));
        // "yes" is parsed as true, and the Java binder then no longer insists on the strict URI
        // format.
        config.setConfigurationProperty(oldJava, "yes");
        assertEquals(true, config.getConfigurationProperty(oldJava));
        assertFalse(((JavaExtensionLibrary) config.getExtensionBinder("java")).isStrictJavaUriFormat());
        config.setConfigurationProperty(oldJava, false);
        assertEquals(false, config.getConfigurationProperty(oldJava));
        // A string that is not a recognised boolean is refused.
        assertThrows(IllegalArgumentException.class, () -> config.setConfigurationProperty(oldJava, "maybe"));

        String expiry = FEATURE + "suppressEvaluationExpiryWarning";
        assertEquals(false, config.getConfigurationProperty(expiry));
        config.setConfigurationProperty(expiry, "true");
        assertEquals(true, config.getConfigurationProperty(expiry));

        // A property under an unknown namespace is stored and returned as given.
        config.setConfigurationProperty("http://example.com/p", "v");
        assertEquals("v", config.getConfigurationProperty("http://example.com/p"));
    }

    @Test
    void extensionInstructions() throws XPathException {
        assertInstanceOf(SaxonElementFactory.class, config.getExtensionElementFactory("http://saxon.sf.net/"));
        // A namespace has no factory until setExtensionElementNamespace registers one.
        assertNull(config.getExtensionElementFactory(NS));
        config.setExtensionElementNamespace(NS, XFactory.class.getName());
        assertInstanceOf(XFactory.class, config.getExtensionElementFactory(NS));
        // An instruction is available only when its namespace has a factory and that factory
        // returns a class for the local name.
        assertTrue(config.isExtensionElementAvailable(new StructuredQName("e", NS, "x")));
        assertFalse(config.isExtensionElementAvailable(new StructuredQName("e", NS, "y")));
        assertFalse(config.isExtensionElementAvailable(new StructuredQName("e", "http://example.com/none", "x")));
        // The XSLT namespace itself cannot be given a factory.
        assertThrows(XPathException.class,
                () -> config.setExtensionElementNamespace("http://www.w3.org/1999/XSL/Transform", XFactory.class.getName()));
        // A class that does not implement the factory interface is refused, and so is a class name
        // that cannot be found.
        assertTrue(assertThrows(XPathException.class, () -> config.setExtensionElementNamespace(NS, "java.lang.Object"))
                .getMessage().contains("is not an ExtensionElementFactory"));
        assertThrows(XPathException.class, () -> config.setExtensionElementNamespace(NS, "com.example.NoSuchFactory"));
    }

    @Test
    void extensionBinders() throws XPathException {
        Function found = MapFunctionSet.getInstance().makeFunction("contains", 2);
        // Answers with the same function for any name, so any lookup that reaches it succeeds.
        FunctionLibrary binder = new FunctionLibrary() {
            public Function getFunctionItem(SymbolicName.F name, StaticContext env) {
                return found;
            }
        };
        config.setExtensionBinder("http", binder);
        assertSame(binder, config.getExtensionBinder("http"));
        // Registering another scheme leaves the Java binder in place.
        assertInstanceOf(JavaExtensionLibrary.class, config.getExtensionBinder("java"));
        SymbolicName.F f = new SymbolicName.F(new StructuredQName("", "http://example.com/f", "f"), 0);
        FunctionLibraryList list = new FunctionLibraryList();
        config.addExtensionBinders(list);
        assertSame(found, list.getFunctionItem(f, null));
        // With external functions disallowed, addExtensionBinders adds nothing that can find f.
        config.setConfigurationProperty(FEATURE + "allow-external-functions", false);
        FunctionLibraryList none = new FunctionLibraryList();
        config.addExtensionBinders(none);
        assertNull(none.getFunctionItem(f, null));
    }

    @Test
    void dynamicFunctionLookupNeedsALicence() {
        // Looking up fn:abs through getSystemFunction throws without a licence.
        XPathException e = assertThrows(XPathException.class,
                () -> config.getSystemFunction(new StructuredQName("fn", "http://www.w3.org/2005/xpath-functions", "abs"), 1));
        assertTrue(e.getMessage().startsWith("Dynamic function calls require a licensed"));
    }

    @Test
    void componentFactories() throws XPathException {
        // The style node factory is exactly the base class.
        assertEquals(StyleNodeFactory.class, config.makeStyleNodeFactory(new Compilation(new PackageData(config))).getClass());
        assertInstanceOf(ModePE.class, config.makeMode(new StructuredQName("", "", "m"), null));
        // Passing true to newUserFunction gives a MemoFunction.
        assertInstanceOf(MemoFunction.class, config.newUserFunction(true, null));
        assertInstanceOf(TypeHierarchyPE.class, config.getTypeHierarchy());
        // Compared by exact class, so the type alias manager is the base class, not
        // TypeAliasManagerPE.
        assertEquals(TypeAliasManager.class, config.makeTypeAliasManager().getClass());
        assertFalse(config.getTypeChecker(true) instanceof TypeChecker10);
        // One empty anonymous expression stands for every expression operand of the evaluate
        // instruction.
        Expression e = new Expression() { };
        XSLEvaluate source = new XSLEvaluate(new Compilation(null), e, SequenceType.ANY_SEQUENCE, e, e, e, e, e,
                new WithParam[0], "http://example.com/default");
        // The instruction made from an xsl:evaluate element is an EvaluateInstr.
        assertInstanceOf(EvaluateInstr.class, config.makeEvaluateInstruction(source, new ComponentDeclaration()));
    }
}
