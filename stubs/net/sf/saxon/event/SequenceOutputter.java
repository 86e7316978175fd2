// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.event;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Item;

public class SequenceOutputter extends SequenceWriter {

    private final List<Item> list = new ArrayList<Item>();

    public SequenceOutputter(PipelineConfiguration pipe) {
        super(pipe);
    }

    public void write(Item item) {
        list.add(item);
    }

    public List<Item> getList() {
        return list;
    }
}
