// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.tree.linked;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

public class LinkedTreeBuilder extends SequenceReceiver {

    private GenericTreeInfo tree;
    private NodeImpl current;

    public LinkedTreeBuilder(PipelineConfiguration pipe) {
        setPipelineConfiguration(pipe);
    }

    public GenericTreeInfo getTreeInfo() {
        if (tree == null) {
            startDocument(0);
        }
        return tree;
    }

    public void startDocument(int properties) {
        tree = new GenericTreeInfo(pipelineConfiguration.getConfiguration());
        current = new NodeImpl(tree, Type.DOCUMENT, null, null);
        tree.setRootNode(current);
    }

    /**
     * Location and properties are ignored by every event in this stub, so built nodes carry no
     * line numbers, unlike Saxon's linked tree, which records them when line numbering is on.
     */
    public void startElement(NodeName name, SchemaType type, Location location, int properties) {
        current = parent().add(new NodeImpl(tree, Type.ELEMENT, name, null));
        current.type = type;
    }

    public void namespace(NamespaceBinding namespaceBinding, int properties) {
        current.namespaces.add(namespaceBinding);
    }

    public void attribute(NodeName name, SimpleType type, CharSequence value, Location location, int properties) {
        current.add(new NodeImpl(tree, Type.ATTRIBUTE, name, value)).type = type;
    }

    public void endElement() {
        current = (NodeImpl) current.getParent();
    }

    public void characters(CharSequence chars, Location location, int properties) {
        if (chars.length() > 0) {
            parent().addText(chars);
        }
    }

    public void comment(CharSequence content, Location location, int properties) {
        parent().add(new NodeImpl(tree, Type.COMMENT, null, content));
    }

    public void processingInstruction(String target, CharSequence data, Location location, int properties) {
        parent().add(new NodeImpl(tree, Type.PROCESSING_INSTRUCTION, new FingerprintedQName("", "", target), data));
    }

    private NodeImpl parent() {
        if (current == null) {
            startDocument(0);
        }
        return current;
    }
}
