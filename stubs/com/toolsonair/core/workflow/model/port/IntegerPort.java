package com.toolsonair.core.workflow.model.port;

/** Stand-in for the workflow host's API. */
public class IntegerPort extends Port<Integer> {
    public IntegerPort() {
        super(0);
    }
}
