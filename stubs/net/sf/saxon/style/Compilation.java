// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.style;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;

public class Compilation {

    private static final String XSLT = "http://www.w3.org/1999/XSL/Transform";

    private final PackageData packageData;

    public Compilation(PackageData packageData) {
        this.packageData = packageData;
    }

    public PackageData getPackageData() {
        return packageData;
    }

    // Without an XSLT compiler, only stylesheets made of xsl:output and xsl:mode declarations are
    // accepted; they run with the built-in template rules (text-only-copy, or shallow-copy).
    public static PreparedStylesheet compileSingletonPackage(Configuration config, CompilerInfo compilerInfo, Source source)
            throws XPathException {
        LinkedTreeBuilder builder = new LinkedTreeBuilder(new PipelineConfiguration(config));
        Sender.send(source, builder, null);
        NodeInfo root = builder.getTreeInfo().getRootNode().iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next();
        if (root == null || !root.getURI().equals(XSLT)
                || !(root.getLocalPart().equals("stylesheet") || root.getLocalPart().equals("transform"))) {
            throw new XPathException("Not a stylesheet: " + source.getSystemId());
        }
        PreparedStylesheet stylesheet = new PreparedStylesheet(config);
        stylesheet.setTopLevelPackage(new StylesheetPackage(config));
        AxisIterator decls = root.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        for (NodeInfo decl = decls.next(); decl != null; decl = decls.next()) {
            AxisIterator atts = decl.iterateAxis(AxisInfo.ATTRIBUTE);
            if (decl.getURI().equals(XSLT) && decl.getLocalPart().equals("output")) {
                for (NodeInfo att = atts.next(); att != null; att = atts.next()) {
                    String uri = att.getURI();
                    stylesheet.getOutputProperties().setProperty(
                            (uri.isEmpty() ? "" : "{" + uri + "}") + att.getLocalPart(), att.getStringValue());
                }
            } else if (decl.getURI().equals(XSLT) && decl.getLocalPart().equals("mode")) {
                for (NodeInfo att = atts.next(); att != null; att = atts.next()) {
                    if (att.getLocalPart().equals("on-no-match")) {
                        // Any value other than shallow-copy gives text-only-copy here, whereas
                        // XSLT 3.0 also defines deep-copy, shallow-skip, deep-skip and fail as
                        // separate behaviours.
                        stylesheet.setShallowCopy(att.getStringValue().equals("shallow-copy"));
                    }
                }
            } else if (decl.getURI().equals(XSLT)) {
                throw new XPathException("The stand-in cannot compile xsl:" + decl.getLocalPart());
            }
        }
        return stylesheet;
    }
}
