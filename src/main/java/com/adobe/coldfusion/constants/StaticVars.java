/*
 * Holds process-wide installer state: the detected operating system, the JavaEE flag, installer
 * mode, silent properties file path and terminal size. initStaticVars fills in the operating
 * system and terminal size. Until it runs, the size stays at 50 by 30 and the operating system is
 * null.
 */
package com.adobe.coldfusion.constants;

import com.adobe.coldfusion.enums.InstallerMode;
import com.adobe.coldfusion.enums.OperatingSystem;
import com.adobe.coldfusion.utils.LinuxInstallerUtils;
import com.adobe.coldfusion.utils.WindowsInstallerUtils;

public class StaticVars {
    public static OperatingSystem currentOperatingSystem;
    /**
     * SerialNumberValidator reads this flag to demand enterprise keys; it stays false until
     * setIsJavaEE changes it.
     */
    public static Boolean isJavaEE = false;
    public static InstallerMode installerMode;
    public static String silentPropertiesFile = null;
    public static Integer terminalColumns = 50;
    public static Integer terminalRows = 30;

    public static void initStaticVars(){
        // Sets the system property that turns off JLine's event expansion for later console reads.
        System.setProperty("jline.expandevents", "false");
        // Must come before the terminal lookups, which pick their helper by
        // currentOperatingSystem.
        initOperatingSystem();
        terminalColumns = initTerminalColumns();
        terminalRows = initTerminalRows();
    }

    public static void setIsJavaEE(Boolean isJavaEEParam){
        isJavaEE = isJavaEEParam;
    }

    private static void initOperatingSystem(){
        // Matches the os.name prefix ignoring case, so "Windows 11" gives WINDOWS and "Mac OS X"
        // gives MACOSX. A name such as "FreeBSD" matches no branch and leaves the field unchanged.
        if (System.getProperty("os.name").toUpperCase().startsWith("WINDOWS")) {
            currentOperatingSystem = OperatingSystem.WINDOWS;
        } else if(System.getProperty("os.name").toUpperCase().startsWith("MAC")){
            currentOperatingSystem = OperatingSystem.MACOSX;
        }else if(System.getProperty("os.name").toUpperCase().startsWith("LINUX")){
            currentOperatingSystem = OperatingSystem.LINUX;
        }else if(System.getProperty("os.name").toUpperCase().startsWith("SUNOS")){
            currentOperatingSystem = OperatingSystem.SOLARIS;
        }
    }

    private static int initTerminalColumns(){
        int columns = 50;
        try {
            if(currentOperatingSystem == OperatingSystem.WINDOWS){
                columns = WindowsInstallerUtils.getTerminalColumns();
            } else {
                columns = LinuxInstallerUtils.getTerminalColumns();
            }
        } catch (Exception e){

        }
        return columns;
    }

    private static int initTerminalRows(){
        int rows = 30;
        try {
            if(currentOperatingSystem == OperatingSystem.WINDOWS){
                rows = WindowsInstallerUtils.getTerminalRows();
            } else {
                rows = LinuxInstallerUtils.getTerminalRows();
            }
        } catch (Exception e){

        }
        return rows;
    }
}
