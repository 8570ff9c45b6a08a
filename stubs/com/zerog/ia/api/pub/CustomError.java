/*
 * Stand-in for the InstallAnywhere runtime's error log service, which no registry serves; holds
 * only the members the custom actions call. InstallerProxy.getService hands out one that keeps
 * each logged error for the host.
 */
package com.zerog.ia.api.pub;

public interface CustomError {
    void setLogDescription(String description);

    void appendMessage(String message);

    void log();
}
