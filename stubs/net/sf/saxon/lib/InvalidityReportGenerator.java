// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.lib;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

public class InvalidityReportGenerator implements InvalidityHandler {

    private final List<StringValue> messages = new ArrayList<StringValue>();

    public InvalidityReportGenerator(Configuration config) {
    }

    public void startReporting(String systemId) {
        messages.clear();
    }

    public void reportInvalidity(ValidationFailure failure) {
        messages.add(new StringValue(failure.getMessage()));
    }

    /**
     * In this stub the result is plain message strings, while Saxon's generator builds an XML
     * validation report.
     */
    public Sequence endReporting() {
        return SequenceExtent.makeSequenceExtent(messages);
    }
}
