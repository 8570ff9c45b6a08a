/*
 * Stand-in for the InstallAnywhere runtime's custom action failure, which no registry serves. The
 * custom actions only declare it.
 */
package com.zerog.ia.api.pub;

public class InstallException extends Exception {

    public InstallException(String message) {
        super(message);
    }
}
