/*
 * Checks how the professional XQuery parser extension handles type alias declarations and related
 * settings. Each declaration is parsed from a bare string and must be registered in the package
 * data of the test's IndependentContext. A malformed declaration must fail with the parser's exact
 * message, and other parser extensions must refuse alias declarations. The tests also check the
 * reserved query namespaces and whether a static query context carries an extension function
 * library. The parser() helper ties each fresh parser to the shared env field, so that field is
 * where every alias lookup in these tests reads from.
 */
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

    final ProfessionalConfiguration config = new ProfessionalConfiguration();
    final IndependentContext env = new IndependentContext(config);

    /** A parser with my: declared and env as its context, on the "type" keyword of the declaration given. */
    XQueryParser parser(String declaration) throws XPathException {
        // The anonymous subclass's instance initializer assigns the parser's env and namespaces
        // fields directly, since no query module is set up here; binding the prefix "my" is what
        // lets declarations such as my:int resolve.
        XQueryParser parser = new XQueryParser() {
            {
                env = XQueryParserExtensionPETest.this.env;
                namespaces.put("my", MY);
            }
        };
        // After tokenizing the whole declaration, one nextToken call moves onto its first token,
        // so the extension starts parsing from the leading keyword as it would inside a real
        // prolog.
        parser.getTokenizer().tokenize(declaration);
        parser.nextToken();
        return parser;
    }

    /**
     * Only the message is returned, so callers compare exact text; assertThrows fails the test
     * outright if the declaration parses without error.
     */
    String failure(ParserExtension extension, String declaration) {
        return assertThrows(XPathException.class, () -> extension.parseTypeAliasDeclaration(parser(declaration))).getMessage();
    }

    @Test
    void typeAliasIsRegistered() throws XPathException {
        // Two separate extension instances register into the same env, so the alias table belongs
        // to the context's package data and not to the extension object.
        new XQueryParserExtensionPE().parseTypeAliasDeclaration(parser("type my:int = xs:integer"));
        new XQueryParserExtensionPE().parseTypeAliasDeclaration(parser("type plain = xs:string"));
        TypeAliasManager aliases = env.getPackageData().obtainTypeAliasManager();
        assertSame(BuiltInAtomicType.INTEGER, aliases.getItemType(new StructuredQName("my", MY, "int")));
        // A declaration with no prefix is stored under the empty namespace, which is why "plain"
        // is looked up with empty prefix and URI.
        assertSame(BuiltInAtomicType.STRING, aliases.getItemType(new StructuredQName("", "", "plain")));
        // Unprefixed "int" finds nothing, so aliases are keyed by the full expanded name and not
        // by local part alone.
        assertNull(aliases.getItemType(new StructuredQName("", "", "int")));
    }

    @Test
    void malformedTypeAliases() {
        ParserExtension pe = new XQueryParserExtensionPE();
        // Each case breaks one part in turn: a string literal where the name belongs, a missing
        // "=", an unknown atomic type, and a prefix absent from the parser's namespace table.
        assertEquals("Expected token 201, found 202", failure(pe, "type 'my' = xs:integer"));
        assertEquals("Expected token 6, found 201", failure(pe, "type my:int xs:integer"));
        assertEquals("Unknown atomic type xs:foo", failure(pe, "type my:int = xs:foo"));
        assertEquals("Namespace prefix other has not been declared", failure(pe, "type other:int = xs:integer"));
    }

    @Test
    void onlyTheXQueryExtensionAcceptsTypeAliases() throws XPathException {
        // Unlicensed, the configuration leaves the engine's plain extension on its XQuery parser.
        String refused = "Type alias declarations require a licensed edition";
        assertEquals(refused, failure(((XQueryParser) config.newExpressionParser("XQ", false, 31)).getParserExtension(),
                "type t = xs:integer"));
        // A HofParserExtension gives the same refusal text as the extension the configuration
        // installs on its XQuery parser.
        assertEquals(refused, failure(new HofParserExtension(), "type t = xs:integer"));
    }

    @Test
    void reservedNamespacesAreThoseOfXQuery31() {
        XQueryParserExtensionPE pe = new XQueryParserExtensionPE();
        for (String uri : new String[]{"http://www.w3.org/2005/xpath-functions", "http://www.w3.org/2001/XMLSchema",
                "http://www.w3.org/XML/1998/namespace", "http://www.w3.org/2001/XMLSchema-instance",
                "http://www.w3.org/2005/xpath-functions/math", "http://www.w3.org/2012/xquery"}) {
            // Passing the URI as the assertion message names whichever namespace failed.
            assertTrue(pe.isReservedInQuery(uri), uri);
        }
        assertFalse(pe.isReservedInQuery(MY));
        // Neither the test's own namespace nor the vendor namespace counts as reserved.
        assertFalse(pe.isReservedInQuery("http://saxon.sf.net/"));
    }

    @Test
    void staticQueryContextCarriesExtensionLibrary() {
        StaticQueryContext context = config.newStaticQueryContext();
        assertInstanceOf(StaticQueryContextPE.class, context);
        // A new context starts with no extension library; the last assertion shows that setting
        // one on a context does not carry over to the next context the configuration creates.
        assertNull(context.getExtensionFunctionLibrary());
        ((StaticQueryContextPE) context).setExtensionFunctionLibrary(VendorFunctionSetPE.getInstance());
        assertSame(VendorFunctionSetPE.getInstance(), context.getExtensionFunctionLibrary());
        assertNull(config.newStaticQueryContext().getExtensionFunctionLibrary());
    }
}
