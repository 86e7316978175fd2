package com.welromex.ee.schema;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.ee.StandardSchemaResolver;
import com.welromex.ee.schema.sdoc.SchemaReader;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Schema tests that run without a licence. Licensed entry points are expected to throw
 * LicenseException, so schemas are loaded through load instead. The public helpers serve other
 * tests too.
 */
public class SchemaTest {

    public static final String NS = "urn:t";

    public static final String XSD = """
        <xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema" xmlns:t="urn:t" targetNamespace="urn:t"
                   elementFormDefault="qualified">
          <xs:simpleType name="code"><xs:restriction base="xs:string">
            <xs:length value="3"/><xs:pattern value="[A-Z]+"/></xs:restriction></xs:simpleType>
          <xs:simpleType name="colour"><xs:restriction base="xs:string">
            <xs:enumeration value="red"/><xs:enumeration value="green"/></xs:restriction></xs:simpleType>
          <xs:simpleType name="small"><xs:restriction base="xs:integer">
            <xs:minInclusive value="1"/><xs:maxInclusive value="10"/></xs:restriction></xs:simpleType>
          <xs:simpleType name="either"><xs:union memberTypes="t:small t:colour"/></xs:simpleType>
          <xs:attribute name="version" type="xs:decimal" fixed="1.0"/>
          <xs:element name="price"><xs:complexType><xs:simpleContent><xs:extension base="t:small">
            <xs:attribute name="cur" type="t:code" use="required"/><xs:attribute name="note" type="xs:string"/>
          </xs:extension></xs:simpleContent></xs:complexType></xs:element>
          <xs:group name="items"><xs:sequence>
            <xs:element name="item" maxOccurs="unbounded"><xs:complexType>
              <xs:attribute name="id" type="xs:integer"/></xs:complexType></xs:element>
            <xs:element name="ref" minOccurs="0" maxOccurs="unbounded"><xs:complexType>
              <xs:attribute name="to" type="xs:integer"/></xs:complexType></xs:element>
          </xs:sequence></xs:group>
          <xs:element name="list"><xs:complexType><xs:sequence><xs:group ref="t:items"/></xs:sequence>
              <xs:attribute ref="t:version"/></xs:complexType>
            <xs:key name="itemKey"><xs:selector xpath="t:item"/><xs:field xpath="@id"/></xs:key>
            <xs:keyref name="itemRef" refer="t:itemKey"><xs:selector xpath="t:ref"/><xs:field xpath="@to"/></xs:keyref>
          </xs:element>
          <xs:element name="box"><xs:complexType><xs:sequence>
            <xs:any namespace="##targetNamespace" minOccurs="0"/>
            <xs:any namespace="urn:lax" processContents="lax" minOccurs="0"/>
            <xs:any namespace="##local" processContents="skip" minOccurs="0"/>
          </xs:sequence></xs:complexType></xs:element>
          <xs:notation name="gif" public="image/gif"/>
        </xs:schema>""";

    /** Collects the messages of the errors reported to it */
    public static class Errors extends ArrayList<String> implements ErrorListener {
        public void warning(TransformerException e) {
        }

        public void error(TransformerException e) {
            add(e.getMessage());
        }

        public void fatalError(TransformerException e) {
            add(e.getMessage());
        }
    }

    /** Compile a schema document and copy its components into the configuration (as addSchema does behind the licence check) */
    public static void load(EnterpriseConfiguration config, String xsd, ErrorListener listener) throws SchemaException {
        // The system identifier gives the in-memory text a base URI, which appears in messages.
        load(config, new StreamSource(new StringReader(xsd), "file:/t.xsd"), listener);
    }

    public static void load(EnterpriseConfiguration config, Source xsd, ErrorListener listener) throws SchemaException {
        SchemaCompiler compiler = config.newSchemaCompiler();
        compiler.setErrorListener(listener);
        PreparedSchema schema = compiler.compile(SchemaReader.read(xsd, compiler, null, null));
        // Until this copy is made, none of the compiled components can be seen through the
        // configuration.
        schema.copyTo(config.getSuperSchema(), compiler);
        for (String ns : schema.getTargetNamespaces()) {
            // isSchemaAvailable follows this status rather than whether components are present;
            // clearTheCache depends on that.
            config.setNamespaceStatus(ns, 3);
        }
    }

    /**
     * The errors collected here are never inspected.
     */
    public static EnterpriseConfiguration loaded() throws SchemaException {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        load(config, XSD, new Errors());
        return config;
    }

    /**
     * Lookups match on namespace URI and local name, so the empty prefix does no harm.
     */
    static StructuredQName q(String local) {
        return new StructuredQName("", NS, local);
    }

    @Test
    void loadSchema(@TempDir Path dir) throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        Errors errors = new Errors();
        assertThrows(LicenseException.class, () -> config.addSchemaSource(new StreamSource(new StringReader(XSD)), errors));
        String uri = Files.writeString(dir.resolve("t.xsd"), XSD).toUri().toString();
        // The relative location at 295 is resolved against the base URI. There the namespace
        // mismatch is what gets reported, not a licence failure.
        assertThrows(LicenseException.class, () -> config.readSchema(null, null, uri, NS));
        assertTrue(assertThrows(SchemaException.class, () -> config.readSchema(null, uri, "t.xsd", "urn:x")).getMessage()
                .endsWith("/t.xsd has target namespace 'urn:t', not 'urn:x'"));
        // Neither failed call leaves the namespace available.
        assertFalse(config.isSchemaAvailable(NS));
        load(config, XSD, errors);
        assertEquals(List.of(), errors);
        assertTrue(config.isSchemaAvailable(NS));
        assertNotNull(config.getElementDeclaration(q("list")));
        assertNotNull(config.getAttributeDeclaration(q("version")));
        assertEquals("code", config.getSchemaType(q("code")).getName());
        assertTrue(config.isDeclaredNotation(NS, "gif"));
        assertFalse(config.isDeclaredNotation(NS, "png"));
    }

    @Test
    void includeAndImport(@TempDir Path dir) throws Exception {
        String xs = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' ";
        // a and b include each other. a also imports o, and its e uses t:code, which b declares.
        // bad includes a file that does not exist, then a document in another namespace.
        String[][] files = {{"a", "xmlns:o='urn:o' xmlns:t='urn:t' targetNamespace='urn:t'><xs:include schemaLocation='b.xsd'/>"
                + "<xs:import namespace='urn:o' schemaLocation='o.xsd'/><xs:element name='m' type='o:n'/><xs:element name='e' type='t:code'/>"},
            {"b", "><xs:include schemaLocation='a.xsd'/><xs:simpleType name='code'><xs:restriction base='xs:token'/></xs:simpleType>"},
            {"o", "targetNamespace='urn:o'><xs:simpleType name='n'><xs:restriction base='xs:int'/></xs:simpleType>"},
            {"c", "xmlns:t='urn:t' targetNamespace='urn:t'><xs:element name='f' type='t:code'/>"},
            {"bad", "targetNamespace='urn:t'><xs:include schemaLocation='none.xsd'/><xs:include schemaLocation='o.xsd'/>"}};
        for (String[] f : files) {
            Files.writeString(dir.resolve(f[0] + ".xsd"), xs + f[1] + "</xs:schema>");
        }
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        assertThrows(LicenseException.class, () -> config.readMultipleSchemas(null, dir.toUri().toString(), List.of("c.xsd", "a.xsd"), NS));
        List<String> asked = new ArrayList<String>();
        // Every request is recorded before it is passed to the standard resolver, so the order of
        // resolution can be checked.
        config.setSchemaURIResolver(new SchemaURIResolver() {
            public void setConfiguration(Configuration c) {
            }

            public Source[] resolve(String ns, String base, String[] locations) throws XPathException {
                asked.add(ns + " " + locations[0]);
                return new StandardSchemaResolver(config).resolve(ns, base, locations);
            }
        });
        Errors errors = new Errors();
        load(config, new StreamSource(dir.resolve("a.xsd").toUri().toString()), errors);
        // The cycle ends: a.xsd is asked for only once, through b's include. An include passes
        // urn:t, the including namespace. The import passes urn:o.
        assertEquals(List.of("urn:t b.xsd", "urn:t a.xsd", "urn:o o.xsd"), asked);
        // Both lists are compared in one assertion. A single failure then shows the errors and the
        // imported namespaces together.
        assertEquals(List.of(errors, Set.of(NS, "urn:o")), List.of(List.of(), config.getImportedNamespaces()));
        assertEquals("n", ((ElementDecl) config.getElementDeclaration(q("m"))).getType().getName());
        assertEquals("code", ((ElementDecl) config.getElementDeclaration(q("e"))).getType().getName());
        // errors was empty before this call, so entries 0 and 1 come from bad.xsd. Compilation
        // goes on past the missing file and reports the mismatch as well.
        assertThrows(SchemaException.class, () -> load(new EnterpriseConfiguration(), new StreamSource(dir.resolve("bad.xsd").toUri().toString()), errors));
        assertTrue(errors.get(0).matches("Cannot read schema document file:.*/none.xsd: .*"), errors.get(0));
        assertTrue(errors.get(1).endsWith("/o.xsd has target namespace 'urn:o', not 'urn:t'"), errors.get(1));
    }

    /**
     * Wraps the body in a schema for urn:t with the prefix t bound to it.
     */
    public static String schemaOf(String body) {
        return "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:t' targetNamespace='urn:t'>"
                + body + "</xs:schema>";
    }

    @Test
    void invalidSchemasAreReportedAndRefused() throws SchemaException {
        // Each case holds one invalid construct and the only message it must produce.
        String[][] cases = {
            {"<xs:simpleType name='s'><xs:restriction base='xs:string'><xs:minInclusive value='a'/></xs:restriction></xs:simpleType>",
                "The minInclusive facet is not applicable to types derived from xs:string"},
            {"<xs:simpleType name='u'><xs:union memberTypes='t:u xs:string'/></xs:simpleType>",
                "The definition of the union type u is circular"},
            {"<xs:group name='g'/>", "The group should contain 'all' or 'sequence' or 'choice'"},
            {"<xs:element name='e' type='t:missing'/>", "Unknown type 'missing'"}};
        for (String[] c : cases) {
            EnterpriseConfiguration config = new EnterpriseConfiguration();
            Errors errors = new Errors();
            // The listener gets exactly one message, and the namespace does not become available.
            assertThrows(SchemaException.class, () -> config.addSchemaSource(new StreamSource(new StringReader(schemaOf(c[0]))), errors));
            assertEquals(List.of(c[1]), errors);
            assertFalse(config.isSchemaAvailable(NS));
        }
        SchemaCompiler compiler = new EnterpriseConfiguration().newSchemaCompiler();
        compiler.setErrorListener(new Errors());
        ModelGroupDefinition empty = new ModelGroupDefinition(compiler.getConfiguration(), null);
        // Validating a second time must give the same false result.
        assertEquals(List.of(false, false), List.of(empty.validate(compiler), empty.validate(compiler)));
    }

    @Test
    void inlineSchema() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        LinkedTreeBuilder tree = new LinkedTreeBuilder(new PipelineConfiguration(config));
        // The first schema refers to n before declaring it. The second has no target namespace and
        // names a type that does not exist.
        Sender.send(new StreamSource(new StringReader("<doc xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:t'>"
                + "<xs:schema targetNamespace='urn:t'><xs:element name='e' type='t:n'/><xs:simpleType name='n'>"
                + "<xs:restriction base='xs:int'/></xs:simpleType></xs:schema><xs:schema><xs:element name='f' type='t:missing'/>"
                + "</xs:schema></doc>")), tree, null);
        AxisIterator schemas = tree.getTreeInfo().getRootNode().iterateAxis(AxisInfo.CHILD).next().iterateAxis(AxisInfo.CHILD);
        NodeInfo schema = schemas.next();
        Errors errors = new Errors();
        assertThrows(LicenseException.class, () -> config.readInlineSchema(schema, NS, errors));
        // "##absent" does not match urn:t. That message is carried by the exception, not the
        // listener.
        assertTrue(assertThrows(SchemaException.class, () -> config.readInlineSchema(schema, "##absent", errors)).getMessage()
                .endsWith(" has target namespace 'urn:t', not '##absent'"));
        // The second schema fails with one reported error, the only one in the list.
        assertThrows(SchemaException.class, () -> config.readInlineSchema(schemas.next(), null, errors));
        assertEquals(List.of("Unknown type 'missing'"), errors);
        SchemaCompiler compiler = config.newSchemaCompiler();
        compiler.compile(SchemaReader.read(schema, compiler, null, null)).copyTo(config.getSuperSchema(), compiler);
        assertEquals("n", ((ElementDecl) config.getElementDeclaration(q("e"))).getType().getName());
    }

    /**
     * Null when the value is valid, otherwise the failure message.
     */
    static String failure(SimpleType type, String value, ConversionRules rules) {
        ValidationFailure f = type.validateContent(value, null, rules);
        return f == null ? null : f.getMessage();
    }

    @Test
    void valuesAgainstUserTypes() throws Exception {
        EnterpriseConfiguration config = loaded();
        ConversionRules rules = config.getConversionRules();
        UserAtomicType code = (UserAtomicType) config.getSchemaType(q("code"));
        assertNull(failure(code, "ABC", rules));
        assertEquals("The value \"AB\" violates the length facet \"3\" of the type code", failure(code, "AB", rules));
        assertEquals("The value \"abc\" violates the pattern facet \"[A-Z]+\" of the type code", failure(code, "abc", rules));
        UserAtomicType colour = (UserAtomicType) config.getSchemaType(q("colour"));
        assertNull(failure(colour, "red", rules));
        assertEquals("The value \"blue\" violates the enumeration facet \"red green\" of the type colour",
                failure(colour, "blue", rules));
        UserAtomicType small = (UserAtomicType) config.getSchemaType(q("small"));
        // Surrounding whitespace is collapsed. The value is typed with small itself, not with
        // xs:integer.
        AtomicValue seven = (AtomicValue) small.getTypedValue(" 7 ", null, rules);
        assertEquals(List.of("7", small), List.of(seven.getStringValue(), seven.getItemType()));
        assertEquals("The value \"11\" violates the maxInclusive facet \"10\" of the type small", failure(small, "11", rules));
        // A lexical failure against the base type is reported before any facet is checked.
        assertEquals("Cannot convert string \"x\" to xs:integer", failure(small, "x", rules));
        UserUnionType either = (UserUnionType) config.getSchemaType(q("either"));
        // Members are tried in declared order. "3" matches small, and "red" is not an integer, so
        // it falls to colour.
        assertSame(small, ((AtomicValue) either.getTypedValue("3", null, rules)).getItemType());
        assertSame(colour, ((AtomicValue) either.getTypedValue("red", null, rules)).getItemType());
        // "12" is above small's maximum of 10 and is not a colour.
        assertEquals("Value \"12\" does not match any member of union type either", failure(either, "12", rules));
        AttributeDecl version = (AttributeDecl) config.getAttributeDeclaration(q("version"));
        // The fixed value is compared as a decimal: "1.00" equals 1.0, but "1.1" does not.
        assertTrue(version.testFixedValue("1.00", null));
        assertFalse(version.testFixedValue("1.1", null));
    }

    static String export(EnterpriseConfiguration config) throws XPathException {
        StringWriter text = new StringWriter();
        config.exportComponents(config.getSerializerFactory().getReceiver(new StreamResult(text),
                new PipelineConfiguration(config), new Properties()));
        return text.toString();
    }

    static EnterpriseConfiguration imported(String text) throws SchemaException {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // This reads an export directly. importComponents, which is licensed, is shown at 448.
        new SchemaModelLoader(config).load(new StreamSource(new StringReader(text))).copyTo(config.getSuperSchema(), config.newSchemaCompiler());
        return config;
    }

    @Test
    void exportAndImport() throws Exception {
        EnterpriseConfiguration config = loaded();
        load(config, schemaOf("<xs:complexType name='partyType'><xs:sequence><xs:element name='name'/></xs:sequence>"
                + "<xs:attribute name='id'/></xs:complexType><xs:complexType name='personType'><xs:complexContent><xs:extension "
                + "base='t:partyType'><xs:sequence><xs:element name='born'/></xs:sequence><xs:attribute name='size'/></xs:extension>"
                + "</xs:complexContent></xs:complexType><xs:attribute name='code'><xs:simpleType><xs:restriction base='xs:string'>"
                + "<xs:length value='3'/></xs:restriction></xs:simpleType></xs:attribute><xs:simpleType name='city'><xs:restriction "
                + "base='xs:string'><xs:enumeration value='New York'/><xs:enumeration value='Paris'/></xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='mark'><xs:restriction base='xs:QName'><xs:enumeration value='t:red'/></xs:restriction></xs:simpleType>"),
                new Errors());
        String text = export(config);
        // Exported components carry ids such as C0, and refs point to them.
        assertTrue(text.contains("<scm:simpleType id=\"C0\" name=\"code\" targetNamespace=\"urn:t\""), text);
        assertThrows(LicenseException.class, () -> new EnterpriseConfiguration().importComponents(new StreamSource(new StringReader(text))));
        EnterpriseConfiguration other = imported(text);
        // Re-exporting the imported components gives exactly the same text.
        assertEquals(text, export(other));
        ConversionRules rules = other.getConversionRules();
        assertEquals("The value \"0\" violates the minInclusive facet \"1\" of the type small",
                failure((SimpleType) other.getSchemaType(q("small")), "0", rules));
        assertTrue(((AttributeDecl) other.getAttributeDeclaration(q("version"))).testFixedValue("1", null));
        // Each configuration, original and imported, finds exactly one extension of partyType.
        for (EnterpriseConfiguration c : List.of(config, other)) {
            Iterator<? extends SchemaType> extensions = c.getExtensionsOfType(c.getSchemaType(q("partyType")));
            assertEquals(List.of("personType", false), List.of(extensions.next().getName(), extensions.hasNext()));
        }
        assertEquals(2, ((UserComplexType) other.getSchemaType(q("personType"))).getAttributeGroup().getCounterMap().size());
        // An anonymous type is named in messages as the type of its attribute.
        assertEquals("The value \"AB\" violates the length facet \"3\" of the type of attribute code",
                failure(((AttributeDecl) other.getAttributeDeclaration(q("code"))).getSimpleType(), "AB", rules));
        // An enumeration value that contains a space survives the round trip.
        assertNull(failure((SimpleType) other.getSchemaType(q("city")), "New York", rules));
        // Changing the first reference to an id that does not exist makes the import fail.
        assertEquals("Unknown component id C99 in the exported schema", assertThrows(SchemaException.class,
                () -> imported(text.replaceFirst("ref=\"C\\d+\"", "ref=\"C99\""))).getMessage());
    }

    static Sequence call(Function f, String key) throws XPathException {
        // No context is passed, and the single argument is the property name.
        return f.call(null, new Sequence[]{new StringValue(key)});
    }

    static String string(Function f, String key) throws XPathException {
        return call(f, key).head().getStringValue();
    }

    @Test
    void componentsAsFunctions() throws Exception {
        EnterpriseConfiguration config = loaded();
        Function schema = config.getSchemaAsFunctionItem();
        assertEquals("Schema", string(schema, "class"));
        List<String> names = new ArrayList<String>();
        UnfailingIterator types = ((GroundedValue) call(schema, "type definitions")).iterate();
        for (Item type = types.next(); type != null; type = types.next()) {
            names.add(string((Function) type, "name"));
        }
        // Only named simple types are listed, in declaration order.
        assertEquals(List.of("code", "colour", "small", "either"), names);
        Function version = config.getSchemaComponentAsFunctionItem("attribute declaration", new QNameValue(q("version")));
        assertEquals(List.of("version", "urn:t", "global"), List.of(string(version, "name"), string(version, "target namespace"),
                string((Function) call(version, "scope").head(), "variety")));
        Function decimal = (Function) call(version, "type definition").head();
        assertEquals("anyAtomicType", string((Function) call(decimal, "base type definition").head(), "name"));
        Function constraint = (Function) call(version, "value constraint").head();
        // The lexical form is "1", not the "1.0" written in the schema.
        assertEquals(List.of("fixed", "1"), List.of(string(constraint, "variety"), string(constraint, "lexical form")));
        Function keyref = config.getSchemaComponentAsFunctionItem("identity-constraint definition", new QNameValue(q("itemRef")));
        assertEquals("keyref", string(keyref, "identity-constraint category"));
        assertEquals("@to", string((Function) call(keyref, "fields").head(), "expression"));
        assertEquals("itemKey", string((Function) call(keyref, "referenced key").head(), "name"));
        Function gif = config.getSchemaComponentAsFunctionItem("notation declaration", new QNameValue(q("gif")));
        assertEquals("image/gif", string(gif, "public identifier"));
        Function price = config.getSchemaComponentAsFunctionItem("element declaration", new QNameValue(q("price")));
        // price has simple content, so the variety of its type is "simple".
        assertEquals("simple", string((Function) call(price, "type definition").head(), "variety"));
        assertEquals("Model Group Definition", string(config.getSchemaComponentAsFunctionItem("model group definition",
                new QNameValue(q("items"))), "class"));
        // An unknown name gives null, while an unknown kind such as this plural throws.
        assertNull(config.getSchemaComponentAsFunctionItem("type definition", new QNameValue(q("none"))));
        assertThrows(XPathException.class, () -> config.getSchemaComponentAsFunctionItem("notation declarations", new QNameValue(q("gif"))));
    }

    @Test
    void typeQueries() throws Exception {
        EnterpriseConfiguration config = loaded();
        ConversionRules rules = config.getConversionRules();
        UserAtomicType small = (UserAtomicType) config.getSchemaType(q("small"));
        UserAtomicType colour = (UserAtomicType) config.getSchemaType(q("colour"));
        UserUnionType either = (UserUnionType) config.getSchemaType(q("either"));
        assertTrue(small.isSameType(config.getSchemaType(q("small"))));
        assertFalse(small.isSameType(colour));
        // The two spellings of a file URI count as the same location.
        assertTrue(UserDefinedType.isSameURI("file:///a.xsd", "file:/a.xsd"));
        assertTrue(small.allowsDerivation(1));
        Item three = small.getTypedValue("3", null, rules).head();
        TypeHierarchy th = config.getTypeHierarchy();
        assertEquals(List.of(true, true, false), List.of(small.matches(three, th), either.matches(three, th), colour.matches(three, th)));
        List<PlainType> members = new ArrayList<PlainType>();
        either.getPlainMemberTypes().forEach(members::add);
        assertEquals(List.of(small, colour), members);
        // For a union the cast result's primary type is the union itself.
        assertSame(either, either.getResultTypeOfCast().getPrimaryType());
        // A union with no facets of its own, restricting either, accepts what either accepts.
        UserUnionType narrowed = new UserUnionType(config);
        TypeReference base = new TypeReference(-1, config, null);
        base.setTarget(either);
        narrowed.setBaseTypeReference(base);
        assertNull(failure(narrowed, "3", rules));
        load(config, schemaOf("<xs:simpleType name='span'><xs:restriction base='xs:duration'/></xs:simpleType><xs:simpleType "
                + "name='few'><xs:restriction base='t:either'/></xs:simpleType><xs:simpleType name='mixed'><xs:union "
                + "memberTypes='t:few xs:boolean'/></xs:simpleType>"), new Errors());
        UserAtomicType span = (UserAtomicType) config.getSchemaType(q("span"));
        assertEquals(List.of(true, false), List.of(span.isOrdered(true), span.isOrdered(false)));
        SequenceType cast = ((UserUnionType) config.getSchemaType(q("mixed"))).getResultTypeOfCast();
        // mixed has a member that restricts another union, so the primary type falls back to
        // xs:anyAtomicType.
        assertEquals(List.of(BuiltInAtomicType.ANY_ATOMIC, 24576), List.of(cast.getPrimaryType(), cast.getCardinality()));
        assertEquals("xs:decimal", ((AttributeDecl) config.getAttributeDeclaration(q("version"))).makeSchemaNodeTest()
                .getContentType().getDescription());
        // small derives from xs:integer, so this passes. colour, at 540, does not.
        config.checkTypeDerivationIsOK(small, BuiltInAtomicType.INTEGER, 0);
        assertThrows(SchemaException.class, () -> config.checkTypeDerivationIsOK(colour, BuiltInAtomicType.INTEGER, 0));
    }

    @Test
    void clearTheCache() throws Exception {
        EnterpriseConfiguration config = loaded();
        // Availability is dropped, but the declarations stay until the cache is cleared.
        config.removeSchema(NS);
        assertFalse(config.isSchemaAvailable(NS));
        assertNotNull(config.getElementDeclaration(q("list")));
        // Sealing makes the namespace available again. The anonymous-type namespace does not
        // become sealed.
        config.sealNamespace(NS);
        config.sealNamespace("http://ns.welromex.com/anonymous-type");
        assertEquals(List.of(true, true, false), List.of(config.isSchemaAvailable(NS), config.isSealedNamespace(NS),
                config.isSealedNamespace("http://ns.welromex.com/anonymous-type")));
        // Clearing the cache removes both the availability and the components.
        config.clearSchemaCache();
        assertFalse(config.isSchemaAvailable(NS));
        assertNull(config.getElementDeclaration(q("list")));
    }
}
