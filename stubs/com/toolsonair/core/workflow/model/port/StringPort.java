package com.toolsonair.core.workflow.model.port;

/** Stand-in for the workflow host's API. */
public class StringPort extends Port<String> {
    public StringPort(String _value) {
        super(_value);
    }
}
