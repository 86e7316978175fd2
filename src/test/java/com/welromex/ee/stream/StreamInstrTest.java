package com.welromex.ee.stream;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.type.Type;

class StreamInstrTest {

    static Expression step(byte axis, int kind, String name) {
        return new AxisExpression(axis, new NameTest(kind, "", name, null));
    }

    static List<String> strings(SequenceIterator it) throws Exception {
        List<String> out = new ArrayList<>();
        for (Item i = it.next(); i != null; i = it.next()) {
            out.add(i.getStringValue());
        }
        return out;
    }

    @Test
    void streamsDocumentThroughInvertedBody(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("in.xml");
        Files.writeString(file, "<doc><item id='a'><x/></item><other/><item id='b'/></doc>");
        Expression select = new SlashExpression(step(AxisInfo.CHILD, Type.ELEMENT, "doc"), step(AxisInfo.CHILD, Type.ELEMENT, "item"));
        Expression body = new ForEach(select, SystemFunction.makeCall("data", null, step(AxisInfo.ATTRIBUTE, Type.ATTRIBUTE, "id")));
        StreamInstr si = new StreamInstr(new StringLiteral(file.toUri().toString()), body, null);
        XPathContext ctx = new Controller(new EnterpriseConfiguration()).newXPathContext();
        assertEquals(List.of("a", "b"), strings(si.iterate(ctx)));
    }
}
