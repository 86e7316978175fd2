package com.welromex.ee.bytecode.util;

import net.sf.saxon.om.Item;

/**
 * Abstract class used to generate the code for the body of a loop. The job of the LoopBodyGenerator
 * is to generate code to process the next item fetched from the sequence.
 */


public abstract class LoopBodyGenerator {
    /**
     * Called with the current item on the operand stack, of the class given by
     * getExpectedItemClass.
     */
    public abstract void generateLoopBody(CompilerService compiler) throws CannotCompileException;

    /**
     * Ask whether the generated code across the generateLoopBody method is relatively small
     * @return (default) false
     */

    public boolean isSmallAmountOfCode() {
        // Callers may use this to decide how the loop code is laid out; the safe default assumes
        // the body is large.
        return false;
    }

    /**
     * Ask the LoopBodyGenerator what class of item it is expecting to see on the stack when calling generateLoopBody.
     * @return the class of the item expected (default Item)
     */

    public Class getExpectedItemClass() {
        // Subclasses expecting a narrower item type override this so that code is generated for
        // that type.
        return Item.class;
    }
}
