package com.welromex.ee.bytecode.util;

import java.util.Stack;

/**
 * Defines the action to be taken when some operation receives an empty sequence as input
 * (and generates a "null" in response)
 */
public abstract class OnEmpty {

    /**
     * Generate the code for the action
     * @param gen the generator
     */

    public abstract void generate(Generator gen);

    /**
     * Possible actions are to unwind the stack and then jump to a label, to return an
     * empty string, or to return null.
     */

    public static final OnEmpty RETURN_EMPTY_STRING = new ReturnEmptyString();

    /**
     * Shared single instances; these actions hold no state.
     */
    public static final OnEmpty RETURN_NULL = new ReturnNull();

    public static class ReturnNull extends OnEmpty {
        public ReturnNull() {}
        public void generate(Generator gen) {
            gen.pushNull();
        }
    }

    public static class ReturnEmptyString extends OnEmpty {
        public ReturnEmptyString() {}
        public void generate(Generator gen) {
            gen.push("");
        }

    }

    public static class UnwindAndJump extends OnEmpty {

        LabelInfo label;
        Stack<Class> theUnwindStack;

        public UnwindAndJump(Stack<Class> unwindStack, LabelInfo label) {
            this.label = label;
            this.theUnwindStack = unwindStack;
        }

        public UnwindAndJump(LabelInfo label) {
            this.label = label;
            this.theUnwindStack = null;
        }

        public void generate(Generator gen) {
            if (theUnwindStack != null) {
                // Pops from the top of the stack downward; double and long take two slots and need
                // pop2, so a single pop would leave the stack misaligned.
                for (int i = theUnwindStack.size()-1; i >= 0; i--) {
                    Class c = theUnwindStack.get(i);
                    if (c == double.class || c == long.class) {
                        gen.pop2();
                    } else {
                        gen.pop();
                    }
                }
            }
            gen.goTo(label);
        }

        public LabelInfo getLabel() { return label; }

        public Stack<Class> getUnwindStack() {
            // The stack is created lazily so callers can add entries to unwind after construction.
            if (theUnwindStack == null) {
                theUnwindStack = new Stack<Class>();
            }
            return theUnwindStack;
        }

    }

}
