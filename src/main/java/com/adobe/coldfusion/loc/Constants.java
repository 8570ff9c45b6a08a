package com.adobe.coldfusion.loc;

import java.lang.reflect.Field;
import java.util.ResourceBundle;

/**
 * The installer's texts. Each field is filled from the key of the same name in the bundle
 * com.adobe.coldfusion.loc.constants when the class initialises, in the manner of Eclipse's
 * field-based externalised strings. The port and runtime user texts are %s formats.
 */
public class Constants {
    private static final String BUNDLE_NAME = "com.adobe.coldfusion.loc.constants"; //$NON-NLS-1$

    public static String ADMIN_PASSWORD_PROMPT;
    public static String ADMIN_PORT_PROMPT;
    public static String CF_INSTALL_CONFIRMATION_PROMPT;
    public static String CF_UNINSTALL_CONFIRMATION_PROMPT;
    public static String COLDFUSION_ADMIN_ACCESS_REQUIRED;
    public static String COLDFUSION_CONFIRMATION__PROMPT_NO;
    public static String COLDFUSION_CONTROLLER_INVALID_OPTION;
    public static String COLDFUSION_DEFAULT_SERVICE_DESCRIPTION_WINDOWS;
    public static String COLDFUSION_ERR_EXCEEDS_MAX_ATTEMPT;
    public static String COLDFUSION_INIT_SERVICE_ADDED;
    public static String COLDFUSION_INIT_SERVICE_REMOVED;
    public static String COLDFUSION_INVALID_SERVICE_NAME;
    public static String COLDFUSION_LOCATION_INVALID;
    public static String COLDFUSION_PASSWORD_MISMATCH;
    public static String COLDFUSION_PORT_BUSY_MESSAGE;
    public static String COLDFUSION_RERUN_CONFIRMATION_PROMPT;
    public static String COLDFUSION_RE_ENTER_ADMIN_PASSWORD_PROMPT;
    public static String COLDFUSION_RE_ENTER_RDS_PASSWORD_PROMPT;
    public static String COLDFUSION_ROOT_ACCESS_REQUIRED;
    public static String COLDFUSION_RUNTIME_USER_DOES_NOT_EXIST;
    public static String COLDFUSION_SERVICE_ALREADY_EXISTS;
    public static String COLDFUSION_SILENT_FILE_DOES_NOT_EXIST;
    public static String COLDFUSION_WELCOME_STRING;
    public static String DEPLOYMENT_TYPE_INVALID_VALUE;
    public static String DEPLOYMENT_TYPE_PROMPT;
    public static String EULA_NOT_ACCEPTED_ERROR;
    public static String EULA_PROMPT;
    public static String INSTALL_DONE;
    public static String INSTALL_LOCATION_PROMPT;
    public static String INSTALL_SUMMARY_HEADING;
    public static String INSTALL_TYPE_INVALID_VALUE;
    public static String INSTALL_TYPE_PROMPT;
    public static String INVALID_KEY_WARNING;
    public static String IP_ADDRESSES_PROMPT;
    public static String IP_ADDRESS_INVALID_INPUT;
    public static String LICENSE_KEY_NOT_ALLOWED;
    public static String PASSWORD_NOT_COMPLEX;
    public static String PREVIOUS_SERIAL_NUMBER_PROMPT;
    public static String RDS_PASSWORD_PROMPT;
    public static String RUNTIME_USER_PROMPT;
    public static String SERIAL_NUMBER_PROMPT;
    public static String SERVER_PROFILE_INVALID_INPUT;
    public static String SERVER_PROFILE_PROMPT;
    public static String UNINSTALL_DONE;
    public static String WINDOWS_SERVICE_NAME_PROMPT;

    static {
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
        try {
            for (Field field : Constants.class.getFields()) {
                field.set(null, bundle.getString(field.getName()));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Constants() {
    }
}
