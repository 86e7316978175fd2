// Stand-in for the host engine's API: only what this project calls.
package net.sf.saxon.ma.arrays;

import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;

public interface ArrayItem extends Function {

    GroundedValue get(int index);

    int arrayLength();
}
