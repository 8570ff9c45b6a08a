package com.adobe.coldfusion.platforms.javaee;

import com.adobe.coldfusion.platforms.xplat.XPlatInstallUninstallAction;

/**
 * The server deployed in another application server: the location is the web application's
 * WEB-INF folder, and there is no port, runtime user or service of its own.
 */
public class JavaEEInstallUninstallActionImpl extends XPlatInstallUninstallAction {

    @Override
    protected String getDefaultLocation() {
        return null;
    }

    @Override
    protected boolean hasOwnWebServer() {
        return false;
    }
}
