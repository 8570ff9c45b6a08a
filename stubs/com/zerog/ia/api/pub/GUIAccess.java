/*
 * Stand-in for the InstallAnywhere runtime's installer window access, which no registry serves.
 * The custom actions only hold a field of this type.
 */
package com.zerog.ia.api.pub;

public interface GUIAccess {
}
