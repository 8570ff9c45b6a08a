/*
 * Stand-in for the InstallAnywhere runtime's uninstaller proxy, which no registry serves. The
 * custom actions only pass it on to the installer utilities (com.adobe.utils); they read the
 * variables through the installer proxy.
 */
package com.zerog.ia.api.pub;

public class UninstallerProxy {
}
