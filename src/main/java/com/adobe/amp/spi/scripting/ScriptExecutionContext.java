package com.adobe.amp.spi.scripting;

/**
 * What a script runs for: the kind of caller and its organization. Scripts reach protected
 * resources, such as an organization's key stores, only from an ADMIN context.
 */
public class ScriptExecutionContext {

    public enum Context {
        ADMIN
    }

    private Context context;
    private String organization;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }
}
