package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;

/**
 * Streaming helper of map:entry(): a map cannot hold streamed nodes, so the value argument is
 * absorbed (its nodes gathered as grounded copies) rather than passed on.
 */

public class MapEntryStreamer extends StreamingAdjunct {

    /**
     * The general rules, with the value argument absorbed.
     */

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfo contextInfo, List<String> reasons) {
        Iterator<Operand> operands = getExpression().operands().iterator();
        // Skip the key operand; the next one is the value.
        operands.next();
        // The usage is set on the expression itself before the general rules run, so it stays
        // changed after this call.
        operands.next().setUsage(OperandUsage.ABSORPTION);
        return super.computeStreamability(contextInfo, reasons);
    }
}
