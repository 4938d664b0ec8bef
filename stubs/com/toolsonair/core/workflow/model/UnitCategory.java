package com.toolsonair.core.workflow.model;

/** Stand-in for the workflow host's API. */
public enum UnitCategory {
    ROUTER_CONTROL
}
