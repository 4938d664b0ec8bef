package com.toolsonair.core.workflow.model.port;

/** Stand-in for the workflow host's API. */
public class BooleanPort extends Port<Boolean> {
    public BooleanPort() {
        super(false);
    }

    public void setBooleanValue(boolean _value) {
        set(_value);
    }
}
