/*
 * Stand-in for the InstallAnywhere runtime's uninstaller proxy, which no registry serves. So far
 * it is only the type the installer utility stand-ins (com.adobe.utils) take.
 */
package com.zerog.ia.api.pub;

public class UninstallerProxy {
}
