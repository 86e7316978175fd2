/*
 * Tests how a professional transformer factory gets its configuration: from a JAXP lookup by class
 * name, from a configuration passed in, or by class name through makeProfessionalConfiguration.
 * Setting a configuration file as an attribute installs a new configuration built from that file,
 * while bad files are refused. Anonymous subclasses of the configuration are refused with a
 * licence reason.
 */
package com.welromex.config;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.serialize.SerializerFactoryPE;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.TransformerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sf.saxon.trans.LicenseException;

class ProfessionalTransformerFactoryTest {

    static final String FEATURE = "http://saxon.sf.net/feature/";

    @TempDir
    Path dir;

    @Test
    void jaxpGivesTheProfessionalConfiguration() {
        // Looks up the factory through JAXP by its class name; the null argument means no class
        // loader is supplied.
        TransformerFactory f = TransformerFactory.newInstance("com.welromex.config.ProfessionalTransformerFactory", null);
        ProfessionalTransformerFactory factory = assertInstanceOf(ProfessionalTransformerFactory.class, f);
        ProfessionalConfiguration config = (ProfessionalConfiguration) factory.getConfiguration();
        assertEquals(ProfessionalConfiguration.class, config.getClass());
        assertEquals("PE", config.getEditionCode());
        assertInstanceOf(SerializerFactoryPE.class, config.getSerializerFactory());
        // xsl:evaluate is not disabled by default.
        assertFalse(config.getBooleanProperty(FEATURE + "disableXslEvaluate"));
    }

    @Test
    void configurationByNameOrGiven() {
        // A null class name gives exactly the professional class.
        assertEquals(ProfessionalConfiguration.class,
                ProfessionalConfiguration.makeProfessionalConfiguration(null, null).getClass());
        ProfessionalConfiguration given = new ProfessionalConfiguration();
        assertSame(given, new ProfessionalTransformerFactory(given).getConfiguration());
        // An unknown class name surfaces as a RuntimeException caused by ClassNotFoundException,
        // while a class that is not a configuration gives ClassCastException.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> ProfessionalConfiguration.makeProfessionalConfiguration(null, "com.welromex.NoSuchClass"));
        assertInstanceOf(ClassNotFoundException.class, e.getCause());
        assertThrows(ClassCastException.class,
                () -> ProfessionalConfiguration.makeProfessionalConfiguration(null, "java.lang.Object"));
    }

    @Test
    void otherSubclassesAreRefused() {
        // Even an empty anonymous subclass throws from its constructor, with reason 6.
        LicenseException e = assertThrows(LicenseException.class, () -> new ProfessionalConfiguration() { });
        assertEquals(6, e.getReason());
    }

    @Test
    void configurationFileInstallsANewConfiguration() throws Exception {
        File file = dir.resolve("config.xml").toFile();
        // The file sets one custom property and one standard boolean property written as "yes".
        Files.writeString(file.toPath(), "<configuration>\n"
                + "  <property name='http://example.com/colour' value='blue'/>\n"
                + "  <property name='" + FEATURE + "allow-old-java-uri-format' value='yes'/>\n"
                + "</configuration>");
        ProfessionalTransformerFactory factory = new ProfessionalTransformerFactory();
        ProfessionalConfiguration before = (ProfessionalConfiguration) factory.getConfiguration();
        // Setting the attribute replaces the factory's configuration object, so the earlier
        // reference still points to the old one.
        factory.setAttribute(FEATURE + "configuration-file", file.getPath());
        ProfessionalConfiguration config = (ProfessionalConfiguration) factory.getConfiguration();
        assertNotSame(before, config);
        assertEquals("blue", config.getConfigurationProperty("http://example.com/colour"));
        // The file's "yes" is parsed into true.
        assertEquals(true, config.getConfigurationProperty(FEATURE + "allow-old-java-uri-format"));
    }

    @Test
    void badConfigurationFilesAreRefused() throws Exception {
        ProfessionalTransformerFactory factory = new ProfessionalTransformerFactory();
        String missing = dir.resolve("missing.xml").toString();
        // A missing file, malformed XML, and a configuration holding an unexpected element are all
        // refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> factory.setAttribute(FEATURE + "configuration-file", missing));
        Path broken = Files.writeString(dir.resolve("broken.xml"), "<configuration><property name='a'>");
        assertThrows(IllegalArgumentException.class,
                () -> factory.setAttribute(FEATURE + "configuration-file", broken.toString()));
        Path other = Files.writeString(dir.resolve("other.xml"), "<configuration><global/></configuration>");
        assertThrows(IllegalArgumentException.class,
                () -> factory.setAttribute(FEATURE + "configuration-file", other.toString()));
    }
}
