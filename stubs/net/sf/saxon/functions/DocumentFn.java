// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.functions;

import java.net.URI;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class DocumentFn extends SystemFunction {

    public static void sendDoc(String href, String baseURI, XPathContext context, Location locator, Receiver out,
                               ParseOptions parseOptions) throws XPathException {
        String uri = baseURI == null ? href : URI.create(baseURI).resolve(href).toString();
        Sender.send(new StreamSource(uri), out, parseOptions);
    }

    /**
     * document() itself always throws in this stub, unlike Saxon, which loads the named documents.
     */
    public Sequence call(XPathContext context, Sequence[] arguments) {
        throw new UnsupportedOperationException("DocumentFn");
    }
}
