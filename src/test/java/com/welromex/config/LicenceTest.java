/*
 * Tests that a professional configuration without a licence keeps the features checked here off,
 * whether no licence file is found, a key or file is supplied, licensing is disabled, or licence
 * details are imported from another configuration. Each test starts from a new configuration.
 * stderrOf captures whatever a call writes to standard error.
 */
package com.welromex.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.function.Executable;

import net.sf.saxon.trans.LicenseException;

public class LicenceTest {

    static final String FEATURE = "http://saxon.sf.net/feature/";

    final ProfessionalConfiguration config = new ProfessionalConfiguration();

    /**
     * Returns the reason code of the LicenseException the call throws, and fails the test if it
     * throws none.
     */
    static int reason(Executable call) {
        return assertThrows(LicenseException.class, call).getReason();
    }

    public static String stderrOf(Runnable action) {
        PrintStream saved = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream auto-flushes so that the text reaches the buffer, and the finally block
        // restores System.err even if the action throws.
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setErr(saved);
        }
        return out.toString();
    }

    @Test
    void withoutLicenceFeaturesAreOff() {
        // The first check reports only that no licence file was found.
        assertEquals("No license file found",
                assertThrows(LicenseException.class, () -> config.checkLicensedFeature(8, "X", -1)).getMessage());
        assertFalse(config.isLicensedFeature(8));
        assertTrue(config.isLicenseNotFound());
        // Once the lookup has failed, the check throws with a different message that ends with the
        // feature name passed in, and with reason 3.
        LicenseException e = assertThrows(LicenseException.class, () -> config.checkLicensedFeature(8, "X", -1));
        assertEquals(3, e.getReason());
        assertTrue(e.getMessage().endsWith("A license is needed to use X"), e.getMessage());
        // Feature code 1 gives reason 6 rather than 3.
        assertEquals(6, reason(() -> config.checkLicensedFeature(1, "schema", -1)));
        // Reading a licence field also throws with reason 3.
        assertEquals(3, reason(() -> config.getLicenseFeature("Serial")));
        assertEquals(3, reason(() -> config.getFeature("Serial")));
        assertFalse(config.isLicenseFound());
    }

    @Test
    void licenceMessage() {
        // The first call prints the not-found message and marks the licence as not found.
        String text = stderrOf(config::displayLicenseMessage);
        assertTrue(text.contains("No license file found - running with licensable features disabled"), text);
        assertTrue(config.isLicenseNotFound());
        // Once no licence is known to be found, the message is repeated only when timing is on.
        assertEquals("", stderrOf(config::displayLicenseMessage));
        // With timing on, the message is printed again.
        config.setConfigurationProperty(FEATURE + "timing", "on");
        assertTrue(stderrOf(config::displayLicenseMessage).contains("No license file found"));
    }

    @Test
    void suppliedLicencesAreRefused(@TempDir Path dir) throws Exception {
        // A well-formed key supplied through a reader is refused with reason 5.
        assertEquals(5, reason(() -> config.supplyLicenseKey(new BufferedReader(new StringReader("Serial=1\nSAV=yes")))));
        assertEquals(5, reason(() -> config.setConfigurationProperty("http://welromex.com/oem-data", "Serial=1")));
        Path file = Files.writeString(dir.resolve("license.lic"), "Serial=1\nEvaluation=no\n");
        // An existing licence file gives reason 5 and a missing one gives reason 3, so whether the
        // file exists decides the reason.
        assertEquals(5, reason(() -> config.setConfigurationProperty(FEATURE + "licenseFileLocation", file.toString())));
        String missing = dir.resolve("none.lic").toString();
        assertEquals(3, reason(() -> config.setConfigurationProperty(FEATURE + "licenseFileLocation", missing)));
        // A local licence key is refused with reason 5, and no secondary licence allows the
        // feature either.
        assertEquals(5, reason(() -> config.registerLocalLicense("key")));
        assertFalse(config.isFeatureAllowedBySecondaryLicense(0, 8));
        assertFalse(config.isLicenseFound());
        assertFalse(config.isLicensedFeature(8));
    }

    @Test
    void disabledOrImportedLicensingStaysOff() {
        config.disableLicensing();
        assertFalse(config.isLicensedFeature(8));
        // After disabling, the message starts by saying that licensing has been disabled, then
        // names the feature.
        assertEquals("Licensing has been disabled. A license is needed to use X",
                assertThrows(LicenseException.class, () -> config.checkLicensedFeature(8, "X", -1)).getMessage());
        ProfessionalConfiguration other = new ProfessionalConfiguration();
        // Importing carries over the not-found state, so the second configuration keeps features
        // off as well.
        other.importLicenseDetails(config);
        assertTrue(other.isLicenseNotFound());
        assertFalse(other.isLicensedFeature(8));
    }
}
