package com.adobe.coldfusion.enums;

/**
 * The installer's actions, as the -a switch names them.
 */
public enum Action {
    INSTALL("install"),
    UNINSTALL("uninstall");

    private final String action;

    Action(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
