// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.query;

import java.util.Properties;

import javax.xml.transform.Result;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

public class QueryResult {

    public static void serialize(NodeInfo node, Result destination, Properties outputProperties) throws XPathException {
        PipelineConfiguration pipe = new PipelineConfiguration(node.getConfiguration());
        Sender.send(node, node.getConfiguration().getSerializerFactory().getReceiver(destination, pipe, outputProperties), null);
    }
}
