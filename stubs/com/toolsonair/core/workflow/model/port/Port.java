package com.toolsonair.core.workflow.model.port;

import java.util.Objects;

/** Stand-in for the workflow host's API. */
public class Port<T> {
    // Units set ports from their own threads too.
    private volatile T value;
    private volatile T executed;

    protected Port(T _value) {
        value = _value;
        executed = _value;
    }

    public T get() {
        return value;
    }

    public void set(T _value) {
        value = _value;
    }

    /** True when the value differs from the one at the previous execute. */
    public boolean isChanged() {
        return !Objects.equals(value, executed);
    }

    /** Called by the host after each execute. */
    public void executed() {
        executed = value;
    }
}
