package com.welromex.ee.validate;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;

/**
 * Checks the identity constraints (key, unique, keyref) of the validated elements, on a branch of
 * the pipeline that passes nothing on. Tracking the selected nodes and field values is not yet
 * written: the events are received and no constraint is checked.
 */
public class ConstraintChecker extends SequenceReceiver {

    private ValidationContext validationContext;
    private StartTagBufferEE startTagBuffer;

    /** Create a checker for a pipeline */
    public ConstraintChecker(PipelineConfiguration pipe) {
        setPipelineConfiguration(pipe);
    }

    /** Set the validation context, to which violations are reported */
    public void setValidationContext(ValidationContext context) {
        validationContext = context;
    }

    /** Set the start tag buffer, which resolves the prefixes in scope */
    public void setStartTagBuffer(StartTagBufferEE buffer) {
        startTagBuffer = buffer;
    }
}
