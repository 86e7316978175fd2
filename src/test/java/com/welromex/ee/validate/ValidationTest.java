/*
 * Runs documents through enterprise schema validators into a receiver that records each element
 * and attribute with the description of its type annotation. Validation errors collect in a shared
 * SchemaTest.Errors listener and are compared as exact message lists, so tests clear it before
 * each case. Most tests load SchemaTest's schema through config(). The rest build a configuration
 * from inline schema text and then set the receiver's pipeline configuration themselves, which
 * must happen before anything is sent to it. Cases cover facets, identity constraints, content
 * models, wildcards, stand-alone element and attribute validation, schema-attribute node tests and
 * redefinition.
 */
package com.welromex.ee.validate;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.SchemaTest;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

class ValidationTest {

    /** Records each element and attribute with its type annotation */
    static class Annotations extends SequenceReceiver {
        final List<String> events = new ArrayList<String>();

        public void startElement(NodeName name, SchemaType type, Location location, int properties) {
            events.add(name.getLocalPart() + "=" + type.getDescription());
        }

        public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties) {
            events.add("@" + name.getLocalPart() + "=" + type.getDescription());
        }
    }

    /**
     * Used as a list of messages: cleared between cases and compared with List.of.
     */
    final SchemaTest.Errors errors = new SchemaTest.Errors();
    final Annotations out = new Annotations();

    EnterpriseConfiguration config() throws Exception {
        // Points the recorder at the loaded configuration; validate(String) calls this afresh on
        // each run.
        EnterpriseConfiguration config = SchemaTest.loaded();
        out.setPipelineConfiguration(new PipelineConfiguration(config));
        return config;
    }

    ParseOptions options(int mode) {
        ParseOptions options = new ParseOptions();
        // The validation mode is passed through as a raw int.
        options.setSchemaValidationMode(mode);
        options.setErrorListener(errors);
        return options;
    }

    void validate(String xml) throws Exception {
        validate(config(), xml);
    }

    void validate(EnterpriseConfiguration config, String xml) throws Exception {
        // The validator writes annotated events into out; the system id is fixed to file:/doc.xml.
        Receiver validator = config.getDocumentValidator(out, "file:/doc.xml", options(1), null);
        Sender.send(new StreamSource(new StringReader(xml)), validator, null);
    }

    @Test
    void validDocumentIsAnnotated() throws Exception {
        validate("<list xmlns='urn:t' xmlns:t='urn:t' t:version='1.0'><item id='1'/><item id='2'/><ref to='2'/></list>");
        // Children in urn:t are annotated with their element declarations, and attributes with
        // their simple types: version is xs:decimal, while id and to are xs:integer.
        assertEquals(List.of("list=of element list", "@version=xs:decimal", "item=of element item", "@id=xs:integer",
                "item=of element item", "@id=xs:integer", "ref=of element ref", "@to=xs:integer"), out.events);
        assertEquals(List.of(), errors);
    }

    @Test
    void invalidDocumentsAreReported() {
        String[][] cases = {
            {"<price xmlns='urn:t' cur='EU'>5</price>", "The value \"EU\" violates the length facet \"3\" of the type code"},
            {"<price xmlns='urn:t'>5</price>", "Required attribute @cur is missing"},
            {"<price xmlns='urn:t' cur='EUR' x='1'>5</price>", "Attribute @x is not allowed on element <price>"},
            {"<price xmlns='urn:t' cur='EUR'>50</price>", "The value \"50\" violates the maxInclusive facet \"10\" of the type small"},
            {"<t:list xmlns:t='urn:t' t:version='2'><t:item id='1'/></t:list>",
                "The actual value \"2\" of attribute @t:version does not match the required fixed value \"1\""},
            {"<list xmlns='urn:t'><item id='1'/><item id='01'/></list>", "Duplicate value [1] for key itemKey"},
            {"<list xmlns='urn:t'><item id='1'/><ref to='2'/></list>", "The keyref itemRef value [2] matches no value of itemKey"},
            {"<list xmlns='urn:t'><item id='1'/><x/></list>", "Element <x> is not allowed here in the content of element <list>"},
            {"<list xmlns='urn:t'/>", "The content of element <list> is incomplete: more child elements are required"}};
        for (String[] c : cases) {
            errors.clear();
            // Each invalid document raises one exception whose message reports the count of
            // errors. The listener holds the exact text, and that text is appended to the failure
            // message to help diagnosis.
            XPathException e = assertThrows(XPathException.class, () -> validate(c[0]));
            assertEquals("The document is invalid: 1 validation error(s)", e.getMessage(), c[0] + errors);
            assertEquals(List.of(c[1]), errors, c[0]);
        }
    }

    @Test
    void stripModeSkipsValidation() throws Exception {
        Receiver skip = config().getDocumentValidator(out, "file:/doc.xml", options(4), null);
        // Mode 4 yields a SkipValidator, which lets through an attribute x that the schema
        // rejects.
        assertInstanceOf(SkipValidator.class, skip);
        Sender.send(new StreamSource(new StringReader("<price xmlns='urn:t' x='1'/>")), skip, null);
        // Without validation the element is xs:untyped and the attribute xs:untypedAtomic.
        assertEquals(List.of("price=xs:untyped", "@x=xs:untypedAtomic"), out.events);
    }

    @Test
    void wildcardsValidateStrictlyLaxlyOrSkip() throws Exception {
        validate("<box xmlns='urn:t'><price cur='EUR'>5</price><x:a xmlns:x='urn:lax' b='1'><x:c/></x:a><plain xmlns=''><q/></plain></box>");
        // The urn:lax element and its child get xs:anyType, while its attribute b stays untyped.
        // The unqualified plain element is xs:anyType, and its child q is xs:untyped.
        assertEquals(List.of("box=of element box", "price=of element price", "@cur=code", "a=xs:anyType", "@b=xs:untypedAtomic",
                "c=xs:anyType", "plain=xs:anyType", "q=xs:untyped"), out.events);
        errors.clear();
        // A urn:t child with no declaration fails, and the error names both the element and its
        // container.
        assertThrows(ValidationException.class, () -> validate("<box xmlns='urn:t'><none/></box>"));
        assertEquals(List.of("In content of element <box>: No element declaration found for element <none>"), errors);
    }

    @Test
    void elementAndAttributeOnTheirOwn() throws Exception {
        EnterpriseConfiguration config = config();
        ParseOptions options = options(1);
        // Validation is restricted to a top-level price element.
        options.setTopLevelElement(new StructuredQName("", SchemaTest.NS, "price"));
        Receiver validator = config.getElementValidator(out, options, ExplicitLocation.UNKNOWN_LOCATION);
        Sender.send(new StreamSource(new StringReader("<price xmlns='urn:t' cur='EUR'>5</price>")), validator, null);
        assertEquals(List.of("price=of element price", "@cur=code"), out.events);
        StructuredQName version = new StructuredQName("", SchemaTest.NS, "version");
        assertEquals("xs:decimal", config.validateAttribute(version, "1.0", 1).getDescription());
        // A value that does not fit the declared attribute type gives XTTE1510, and an undeclared
        // attribute name gives XTTE1512 in the same mode. Under mode 2 the undeclared attribute
        // passes as xs:untypedAtomic instead.
        assertEquals("XTTE1510", assertThrows(ValidationException.class, () -> config.validateAttribute(version, "x", 1)).getValidationFailure().getErrorCode());
        StructuredQName other = new StructuredQName("", SchemaTest.NS, "other");
        assertEquals("XTTE1512", assertThrows(ValidationException.class, () -> config.validateAttribute(other, "x", 1)).getValidationFailure().getErrorCode());
        assertEquals("xs:untypedAtomic", config.validateAttribute(other, "x", 2).getDescription());
    }

    @Test
    void choiceAndAllGroups() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // c allows a choice of a or b up to twice. d is an all group with a required and b
        // optional.
        SchemaTest.load(config, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:element name='c'><xs:complexType><xs:choice maxOccurs='2'><xs:element name='a'/><xs:element name='b'/>"
                + "</xs:choice></xs:complexType></xs:element><xs:element name='d'><xs:complexType><xs:all><xs:element name='a'/>"
                + "<xs:element name='b' minOccurs='0'/></xs:all></xs:complexType></xs:element></xs:schema>", errors);
        out.setPipelineConfiguration(new PipelineConfiguration(config));
        validate(config, "<c><b/><a/></c>");
        // An all group accepts its children in any order.
        validate(config, "<d><b/><a/></d>");
        String[][] cases = {{"<c><a/><a/><a/></c>", "Element <a> is not allowed here in the content of element <c>"},
            {"<d><a/><a/></d>", "Element <a> is not allowed here in the content of element <d>"},
            {"<d><b/></d>", "The content of element <d> is incomplete: more child elements are required"}};
        for (String[] c : cases) {
            errors.clear();
            assertThrows(ValidationException.class, () -> validate(config, c[0]));
            assertEquals(List.of(c[1]), errors);
        }
    }

    @Test
    void builtInAtomicTypes() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // recent restricts xs:date to dates from 2000-01-01 on, and it is used for the date
        // attribute.
        SchemaTest.load(config, SchemaTest.schemaOf("<xs:simpleType name='recent'><xs:restriction base='xs:date'><xs:minInclusive value="
                + "'2000-01-01'/></xs:restriction></xs:simpleType><xs:element name='e'><xs:complexType><xs:attribute name='date' "
                + "type='t:recent'/></xs:complexType></xs:element>"), errors);
        out.setPipelineConfiguration(new PipelineConfiguration(config));
        validate(config, "<e xmlns='urn:t' date='2020-02-29'/>");
        assertEquals(List.of("e=of element e", "@date=recent"), out.events);
        String[][] cases = {{"1999-12-31", "The value \"1999-12-31\" violates the minInclusive facet \"2000-01-01\" of the type recent"},
            {"2021-02-29", "Cannot convert string \"2021-02-29\" to xs:date"}};
        for (String[] c : cases) {
            errors.clear();
            assertThrows(ValidationException.class, () -> validate(config, "<e xmlns='urn:t' date='" + c[0] + "'/>"));
            assertEquals(List.of(c[1]), errors);
        }
    }

    @Test
    void patternsTestTheLexicalFormAndQNameEnumerationsResolvePrefixes() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // Triples of attribute name, base type and the facet applied to it.
        String[][] types = {{"d", "decimal", "<xs:pattern value='\\d+\\.\\d{2}'/>"}, {"b", "boolean", "<xs:pattern value='true|false'/>"},
            {"q", "QName", "<xs:enumeration value='p:red'/>"}};
        StringBuilder xsd = new StringBuilder("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:p='urn:p'><xs:element name='e'>"
                + "<xs:complexType>");
        for (String[] t : types) {
            xsd.append("<xs:attribute name='" + t[0] + "'><xs:simpleType><xs:restriction base='xs:" + t[1] + "'>" + t[2]
                    + "</xs:restriction></xs:simpleType></xs:attribute>");
        }
        SchemaTest.load(config, xsd + "</xs:complexType></xs:element></xs:schema>", errors);
        assertEquals(List.of(), errors);
        out.setPipelineConfiguration(new PipelineConfiguration(config));
        // d passes the \d+\.\d{2} pattern despite its surrounding spaces. The prefix c maps to
        // urn:p, the same namespace the schema binds to p, so c:red equals p:red.
        validate(config, "<e xmlns:c='urn:p' d=' 12.50 ' b='false' q='c:red'/>");
        // The input 1 fails the true|false pattern, and the message reports the value as "true".
        // An unprefixed red has no namespace, so it matches no enumeration value.
        String[][] cases = {{"b='1'", "The value \"true\" violates the pattern facet \"true|false\" of the type of attribute b"},
            {"q='red'", "The value \"red\" violates the enumeration facet \"p:red\" of the type of attribute q"}};
        for (String[] c : cases) {
            errors.clear();
            // fail throws an AssertionError, which the catch below does not intercept, so a
            // document that validates ends the test.
            try {
                validate(config, "<e xmlns:p='urn:p' " + c[0] + "/>");
                fail(c[0]);
            } catch (ValidationException e) {
                assertEquals(List.of(c[1]), errors);
            }
        }
    }

    /**
     * First node on the axis, or whatever next() gives on an empty axis.
     */
    static NodeInfo first(NodeInfo node, byte axis) {
        return node.iterateAxis(axis).next();
    }

    @Test
    void schemaAttributeMatchesAnnotatedAttributes() throws Exception {
        EnterpriseConfiguration config = config();
        String xml = "<list xmlns='urn:t' xmlns:t='urn:t' t:version='1.0'><item id='1'/></list>";
        LinkedTreeBuilder typed = new LinkedTreeBuilder(new PipelineConfiguration(config));
        // The same document is built twice, once through the validator and once without it. The
        // two trees differ only in their annotations.
        Sender.send(new StreamSource(new StringReader(xml)), config.getDocumentValidator(typed, "file:/doc.xml", options(1), null), null);
        LinkedTreeBuilder untyped = new LinkedTreeBuilder(new PipelineConfiguration(config));
        Sender.send(new StreamSource(new StringReader(xml)), untyped, null);
        // A node test derived from the global version attribute declaration.
        NodeTest test = ((AttributeDecl) config.getAttributeDeclaration(new StructuredQName("", SchemaTest.NS, "version"))).makeSchemaNodeTest();
        NodeInfo list = first(typed.getTreeInfo().getRootNode(), AxisInfo.CHILD);
        // It matches the validated version attribute but not the item's id attribute. It also
        // rejects the untyped copy of version, so a matching name alone is not enough.
        assertTrue(test.matchesNode(first(list, AxisInfo.ATTRIBUTE)));
        assertFalse(test.matchesNode(first(first(list, AxisInfo.CHILD), AxisInfo.ATTRIBUTE)));
        assertFalse(test.matchesNode(first(first(untyped.getTreeInfo().getRootNode(), AxisInfo.CHILD), AxisInfo.ATTRIBUTE)));
    }

    @Test
    void redefinedModelGroup(@TempDir Path dir) throws Exception {
        // The original group g is a followed by an optional b, and r's content is g.
        Files.writeString(dir.resolve("g.xsd"), SchemaTest.schemaOf("<xs:group name='g'><xs:sequence><xs:element name='a'/>"
                + "<xs:element name='b' minOccurs='0'/></xs:sequence></xs:group><xs:element name='r'><xs:complexType>"
                + "<xs:group ref='t:g'/></xs:complexType></xs:element>"));
        // The redefinition narrows g to a single a; the schema location resolves inside the temp
        // directory.
        String redefine = "<xs:redefine schemaLocation='" + dir.toUri() + "g.xsd'><xs:group name='g'><xs:sequence>";
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        SchemaTest.load(config, SchemaTest.schemaOf(redefine + "<xs:element name='a'/></xs:sequence></xs:group></xs:redefine>"), errors);
        out.setPipelineConfiguration(new PipelineConfiguration(config));
        validate(config, "<t:r xmlns:t='urn:t'><a/></t:r>");
        // After redefinition b is no longer allowed inside r.
        assertThrows(ValidationException.class, () -> validate(config, "<t:r xmlns:t='urn:t'><a/><b/></t:r>"));
        assertEquals(List.of("Element <b> is not allowed here in the content of element <t:r>"), errors);
        errors.clear();
        // Widening a to maxOccurs 2 is not a restriction of the original group, so loading the
        // schema fails with one error.
        assertThrows(SchemaException.class, () -> SchemaTest.load(new EnterpriseConfiguration(), SchemaTest.schemaOf(redefine
                + "<xs:element name='a' maxOccurs='2'/></xs:sequence></xs:group></xs:redefine>"), errors));
        assertEquals(List.of("Group g is not a valid restriction of the group that it redefines. "
                + "The occurrences 1..2 of element <a> are not within 1..1"), errors);
    }
}
