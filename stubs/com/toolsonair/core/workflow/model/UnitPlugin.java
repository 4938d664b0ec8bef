package com.toolsonair.core.workflow.model;

import com.toolsonair.core.workflow.model.port.Port;

/** Stand-in for the workflow host's API. */
public abstract class UnitPlugin {
    private volatile boolean defaultOutputTrigger;

    public abstract void execute(Workflow _workflow);

    public abstract UnitCategory[] getCategories();

    public boolean shutDown(Workflow _workflow) {
        return true;
    }

    protected boolean isInputPortChanged(Port<?> _port) {
        return _port.isChanged();
    }

    protected void setDefaultOutputTrigger() {
        defaultOutputTrigger = true;
    }

    /** For the host: whether the default output trigger fired since the last call. */
    public boolean takeDefaultOutputTrigger() {
        boolean fired = defaultOutputTrigger;
        defaultOutputTrigger = false;
        return fired;
    }

    protected void error(String _message) {
        log("ERROR", _message);
    }

    protected void debug(String _message) {
        log("DEBUG", _message);
    }

    protected void info(String _message) {
        log("INFO", _message);
    }

    private void log(String _level, String _message) {
        System.err.println(_level + " [" + getClass().getSimpleName() + "] " + _message);
    }
}
