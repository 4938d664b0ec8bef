package com.toolsonair.core.workflow.model;

import com.toolsonair.core.workflow.model.port.BooleanPort;

import java.util.Map;

/** Stand-in for the workflow host's API. */
public class Unit {
    private final Map<String, BooleanPort> ports;
    private volatile boolean defaultTrigger;

    /** One call of an exposed function, with the output ports that its annotations name. */
    public Unit(Map<String, BooleanPort> _ports) {
        ports = _ports;
    }

    public BooleanPort getPortWithId(String _uid) {
        return ports.get(_uid);
    }

    public void setDefaultTrigger(boolean _trigger) {
        defaultTrigger = _trigger;
    }

    public boolean isDefaultTrigger() {
        return defaultTrigger;
    }
}
