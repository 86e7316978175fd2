package com.welromex.expr;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.functions.extfn.VendorFunctionSetPE;

import org.junit.jupiter.api.Test;

import net.sf.saxon.expr.parser.ParserExtension;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.TypeAliasManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;

class XQueryParserExtensionPETest {

    static final String MY = "http://example.com/my";
    static final String PROLOG = "declare namespace my = '" + MY + "'; ";

    final ProfessionalConfiguration config = new ProfessionalConfiguration();
    final IndependentContext env = new IndependentContext(config);

    /** An XQuery parser from the configuration, with the extension a licensed configuration installs. */
    XQueryParser parser(ParserExtension extension) throws XPathException {
        XQueryParser parser = (XQueryParser) config.newExpressionParser("XQ", false, 31);
        parser.setParserExtension(extension);
        return parser;
    }

    String failure(XQueryParser parser, String query) {
        return assertThrows(XPathException.class, () -> parser.parseProlog(query, env)).getErrorCodeLocalPart();
    }

    @Test
    void typeAliasIsRegistered() throws XPathException {
        parser(new XQueryParserExtensionPE()).parseProlog(
                PROLOG + "declare type my:int = xs:integer; declare type plain = xs:string;", env);
        TypeAliasManager aliases = env.getPackageData().obtainTypeAliasManager();
        assertSame(BuiltInAtomicType.INTEGER, aliases.getItemType(new StructuredQName("my", MY, "int")));
        assertSame(BuiltInAtomicType.STRING, aliases.getItemType(new StructuredQName("", "", "plain")));
        assertNull(aliases.getItemType(new StructuredQName("", "", "int")));
    }

    @Test
    void malformedTypeAliases() throws XPathException {
        assertEquals("XPST0003", failure(parser(new XQueryParserExtensionPE()), "declare type 'my' = xs:integer;"));
        assertEquals("XPST0003", failure(parser(new XQueryParserExtensionPE()), PROLOG + "declare type my:int xs:integer;"));
        assertEquals("XPST0051", failure(parser(new XQueryParserExtensionPE()), PROLOG + "declare type my:int = xs:foo;"));
        assertEquals("XPST0081", failure(parser(new XQueryParserExtensionPE()), "declare type other:int = xs:integer;"));
    }

    @Test
    void onlyTheXQueryExtensionAcceptsTypeAliases() throws XPathException {
        // Unlicensed, the configuration leaves the engine's plain extension on its XQuery parser.
        assertEquals("XPST0003", failure((XQueryParser) config.newExpressionParser("XQ", false, 31), "declare type t = xs:integer;"));
        assertEquals("XPST0003", failure(parser(new HofParserExtension()), "declare type t = xs:integer;"));
    }

    @Test
    void reservedNamespacesAreThoseOfXQuery31() {
        XQueryParserExtensionPE pe = new XQueryParserExtensionPE();
        for (String uri : new String[]{"http://www.w3.org/2005/xpath-functions", "http://www.w3.org/2001/XMLSchema",
                "http://www.w3.org/XML/1998/namespace", "http://www.w3.org/2001/XMLSchema-instance",
                "http://www.w3.org/2005/xpath-functions/math", "http://www.w3.org/2012/xquery"}) {
            assertTrue(pe.isReservedInQuery(uri), uri);
        }
        assertFalse(pe.isReservedInQuery(MY));
        assertFalse(pe.isReservedInQuery("http://saxon.sf.net/"));
    }

    @Test
    void staticQueryContextCarriesExtensionLibrary() {
        StaticQueryContext context = config.newStaticQueryContext();
        assertInstanceOf(StaticQueryContextPE.class, context);
        assertNull(context.getExtensionFunctionLibrary());
        ((StaticQueryContextPE) context).setExtensionFunctionLibrary(VendorFunctionSetPE.getInstance());
        assertSame(VendorFunctionSetPE.getInstance(), context.getExtensionFunctionLibrary());
        assertNull(config.newStaticQueryContext().getExtensionFunctionLibrary());
    }
}
