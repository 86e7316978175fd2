package com.welromex.ee.trans;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.Streamability;

import java.util.List;

import net.sf.saxon.expr.instruct.TemplateRule;

/**
 * A template rule of the enterprise edition, which can tell whether its body may be streamed.
 */
public class TemplateRuleEE extends TemplateRule {

    /**
     * Test whether the body is grounded when the matched node is strided over, that is whether the
     * rule meets the streamability rules. Reasons for failing are added to the list.
     */
    public boolean isActuallyStreamable(List<String> reasons) {
        // The matched node is taken as striding, with the match pattern's item type.
        ContextItemStaticInfoEE info = new ContextItemStaticInfoEE(
                getMatchPattern().getItemType(), false, Posture.STRIDING);
        // Only a grounded body qualifies. Any other posture makes the rule non-streamable, with
        // the reasons added to the list by the analysis.
        return Streamability.getStreamability(getBody(), info, reasons).getPosture() == Posture.GROUNDED;
    }
}
