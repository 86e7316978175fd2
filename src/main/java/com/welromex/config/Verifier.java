package com.welromex.config;

import java.io.BufferedReader;
import java.io.File;

import net.sf.saxon.trans.LicenseException;

/**
 * The licence store of a configuration. No licence is installed, and none can be verified: a
 * licence text or file that is supplied is refused, since no key exists to check its signature.
 * Every request for a licence or one of its features therefore fails with a LicenseException, and
 * licensed features stay disabled. Reason 3 means that no licence was found, reason 5 that a
 * licence was refused.
 */
public class Verifier {

    /**
     * Set by disableLicensing. It changes only the message of the not-found exception; the reason
     * stays 3.
     */
    private boolean disabled = false;

    /**
     * Load the primary licence for a configuration. There is none to find, so this throws a
     * LicenseException with reason 3.
     */
    public void loadPrimaryLicense(ProfessionalConfiguration config) throws LicenseException {
        // The configuration is not consulted; every configuration gets the same failure.
        throw notFound();
    }

    /**
     * Load the licence again for a configuration, as loadPrimaryLicense does.
     */
    public void loadLicense(ProfessionalConfiguration config) throws LicenseException {
        loadPrimaryLicense(config);
    }

    /**
     * Load a licence from a file. A missing file is reported as not found (reason 3); the contents
     * of a file that exists are refused (reason 5).
     */
    public void loadLicense(String path) throws LicenseException {
        // A null path or a directory counts as not found (reason 3) rather than refused (reason
        // 5).
        if (path == null || !new File(path).isFile()) {
            throw new LicenseException("License file " + path + " not found", 3);
        }
        throw refused("License file " + path);
    }

    /**
     * Take a licence text (OEM data). It is refused with reason 5.
     */
    public void supplyLicenseKey(BufferedReader reader) throws LicenseException {
        throw refused("The supplied license key");
    }

    /**
     * Register a package-local (secondary) licence. It is refused with reason 5.
     */
    public int registerSecondaryLicense(String dmk) throws LicenseException {
        throw refused("The package license");
    }

    /**
     * Ask whether a secondary licence allows a feature. No secondary licence is ever registered,
     * so none does.
     */
    public boolean isFeatureAllowedBySecondaryLicense(int localLicenseId, int feature) {
        // Always false for any id and feature, so no feature is ever granted through a package
        // licence.
        return false;
    }

    /**
     * Get the value of a feature of the loaded licence. No licence is loaded, so this throws a
     * LicenseException with reason 3.
     */
    public String getFeature(String name, ProfessionalConfiguration config) throws LicenseException {
        throw notFound();
    }

    /**
     * Get the serial number of the loaded licence: null, since none is loaded.
     */
    public String getSerialNumber() {
        // Callers must be ready for null here.
        return null;
    }

    /**
     * Report the licence in use. With none loaded this throws a LicenseException with reason 3,
     * so that the configuration reports that licensable features are disabled.
     */
    public void displayLicenseMessage(ProfessionalConfiguration config) throws LicenseException {
        throw notFound();
    }

    /**
     * Stop looking for a licence.
     */
    public void disableLicensing() {
        disabled = true;
    }

    private LicenseException notFound() {
        // Both messages carry reason 3, so telling "disabled" from "absent" needs the message
        // text.
        return new LicenseException(disabled ? "Licensing has been disabled" : "No license file found", 3);
    }

    private LicenseException refused(String what) {
        // Every refusal carries reason 5, whatever was supplied.
        return new LicenseException(what + " cannot be verified: no verification key is available", 5);
    }
}
