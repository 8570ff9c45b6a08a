/*
 * Public static installer defaults: per-platform install folders, the Windows service name and
 * description, the admin port, runtime user and file names. Some values are copied from localized
 * Constants when the class loads. None of the fields are final, so any code can reassign them.
 */
package com.adobe.coldfusion.constants;

import com.adobe.coldfusion.loc.Constants;

public class InstallerProperties {
    public static String DEFAULT_CF_DIRECTORY_WIN = "C:\\ColdFusion2023";
    public static String DEFAULT_CF_DIRECTORY_MAC = "/Applications/ColdFusion2023";
    public static String DEFAULT_CF_DIRECTORY_LINUX = "/opt/ColdFusion2023";
    public static String COLDFUSION_DEFAULT_SERVICE_NAME_WINDOWS = "ColdFusion 2023 Application Server";
    public static String COLDFUSION_DEFAULT_SERVICE_DESCRIPTION_WINDOWS = Constants.COLDFUSION_DEFAULT_SERVICE_DESCRIPTION_WINDOWS;
    /**
     * The value is the key's own name.
     */
    public static String COLDFUSION_NZEC_STRING = "COLDFUSION_NZEC_STRING";
    public static String COLDFUSION_WELCOME_STRING = Constants.COLDFUSION_WELCOME_STRING;
    public static String COLDFUSION_INSTALLVARIABLES_PROPERTIES = "installvariables.properties";
    /**
     * An Integer, matching the type that AvailablePortValidator checks.
     */
    public static Integer COLDFUSION_DEFAULT_ADMIN_PORT = 8500; 
    /**
     * RuntimeUserValidator accepts this value without checking that the account exists.
     */
    public static String COLDFUSION_RUNTIME_USER = "nobody";
    public static String CF_INSTALL_CONFIRMATION_PROMPT = Constants.CF_INSTALL_CONFIRMATION_PROMPT;
    public static String CF_UNINSTALL_CONFIRMATION_PROMPT = Constants.CF_UNINSTALL_CONFIRMATION_PROMPT;
}
