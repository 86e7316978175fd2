package com.welromex.ee.validate;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.lib.InvalidityReportGenerator;

/**
 * The validity reporter of the enterprise edition, which reports the validation errors of a
 * document as an XML report
 */
public class InvalidityReportGeneratorEE extends InvalidityReportGenerator {

    /** Create a reporter for a configuration */
    public InvalidityReportGeneratorEE(EnterpriseConfiguration config) {
        super(config);
    }
}
