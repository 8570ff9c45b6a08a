/*
 * Stand-in for the licensing runtime's operating system enum, part of the application server,
 * which can't be had; it holds the constants SystemInfo detects.
 */
package coldfusion.license;

public enum OperatingSystem {
    WINDOWS, MACOSX, LINUX, SOLARIS
}
