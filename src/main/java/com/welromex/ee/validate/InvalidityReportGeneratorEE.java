package com.welromex.ee.validate;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.lib.InvalidityReportGenerator;

/**
 * The validity reporter of the enterprise edition, made by the configuration for a validation
 * that asks for a report: it collects the messages of the validation errors of a document, as
 * the engine's reporter does, and gives them as a sequence of strings
 */
public class InvalidityReportGeneratorEE extends InvalidityReportGenerator {

    /**
     * Create a reporter for a configuration
     */
    public InvalidityReportGeneratorEE(EnterpriseConfiguration config) {
        // All reporting behaviour comes from the engine's reporter; this class only takes the
        // enterprise configuration.
        super(config);
    }
}
