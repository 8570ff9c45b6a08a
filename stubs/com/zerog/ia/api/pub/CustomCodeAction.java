/*
 * Stand-in for the InstallAnywhere runtime's custom action base class, which no registry serves;
 * holds only the members the custom actions use. The host (here ActionRunner) sets both proxies
 * before it constructs an action, because the actions read them in field initialisers.
 */
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction {
    protected static InstallerProxy installerProxy;
    protected static UninstallerProxy uninstallerProxy;

    public abstract void install(InstallerProxy installerProxy) throws InstallException;

    public abstract void uninstall(UninstallerProxy uninstallerProxy) throws InstallException;

    public abstract String getInstallStatusMessage();

    public abstract String getUninstallStatusMessage();
}
