package com.adobe.amp.userstore.scripted;

import java.util.List;
import java.util.Map;

/**
 * The script of a scripted user store: either one full script, or the bodies of its operations by
 * function name, with the constants the script sees.
 */
public class ScriptConfiguration {

    private String fullScript;
    private Map<String, Object> operations;
    private Map<String, Object> constants;
    private List<String> modulesToLoad;

    public String getFullScript() {
        return fullScript;
    }

    public void setFullScript(String fullScript) {
        this.fullScript = fullScript;
    }

    public Map<String, Object> getOperations() {
        return operations;
    }

    public void setOperations(Map<String, Object> operations) {
        this.operations = operations;
    }

    public Map<String, Object> getConstants() {
        return constants;
    }

    public void setConstants(Map<String, Object> constants) {
        this.constants = constants;
    }

    public void setModulesToLoad(List<String> modulesToLoad) {
        this.modulesToLoad = modulesToLoad;
    }
}
