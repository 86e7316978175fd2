// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.tree.linked;

import java.util.List;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.Type;

public class LinkedTreeBuilder extends SequenceReceiver {

    private GenericTreeInfo tree;
    private NodeImpl current;

    public LinkedTreeBuilder(PipelineConfiguration pipe) {
        setPipelineConfiguration(pipe);
    }

    public GenericTreeInfo getTreeInfo() {
        if (tree == null) {
            startDocument();
        }
        return tree;
    }

    public void open() {
    }

    public void startDocument() {
        tree = new GenericTreeInfo(pipelineConfiguration.getConfiguration());
        current = new NodeImpl(tree, Type.DOCUMENT, null, null);
        tree.setRootNode(current);
    }

    public void endDocument() {
    }

    public void startElement(NodeName name, List<AttributeInfo> attributes) {
        NodeImpl element = new NodeImpl(tree, Type.ELEMENT, name, null);
        for (AttributeInfo att : attributes) {
            element.add(new NodeImpl(tree, Type.ATTRIBUTE, att.getNodeName(), att.getValue()));
        }
        current = parent().add(element);
    }

    public void endElement() {
        current = (NodeImpl) current.getParent();
    }

    public void characters(CharSequence chars) {
        if (chars.length() > 0) {
            parent().addText(chars);
        }
    }

    public void comment(CharSequence content) {
        parent().add(new NodeImpl(tree, Type.COMMENT, null, content));
    }

    public void processingInstruction(String target, CharSequence data) {
        parent().add(new NodeImpl(tree, Type.PROCESSING_INSTRUCTION, new FingerprintedQName("", "", target), data));
    }

    public void close() {
    }

    private NodeImpl parent() {
        if (current == null) {
            startDocument();
        }
        return current;
    }
}
