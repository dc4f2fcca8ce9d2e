package com.elvator.support.app;

/**
 * Checks the text typed into an InputDialog.
 */
public interface Validator {
    /** Spoken with the prompt; "" for none. */
    String getLimitString();

    /** Longest input allowed, -1 for no limit. */
    int getMaxLength();

    boolean isMultiLine();

    /** Null when the input is accepted, otherwise the message to speak. */
    String isValid(String input);
}
