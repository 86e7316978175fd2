package com.welromex.ee.bytecode.util;

/**
 * Interface for generating a message, for use in exception messages and assertions
 */
public interface MessageBuilder {
    /**
     * Generate code to leave a String on the stack. Do not remove any variables from the stack relative to the state
     * when this method is called.
     */
    void generateErrorMessage();
}
