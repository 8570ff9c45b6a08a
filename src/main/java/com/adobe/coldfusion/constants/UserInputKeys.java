/*
 * String keys that name each installer input, plus the subset whose values are secret.
 * getSensitiveUserInputs builds a new mutable list on each call, so a caller can change its copy
 * without affecting later calls.
 */
package com.adobe.coldfusion.constants;

import java.util.ArrayList;
import java.util.List;

public class UserInputKeys {
    public static String COLDFUSION_INSTALL_LOCATION = "COLDFUSION_INSTALL_LOCATION";
    public static String COLDFUSION_WIN_SERVICE_NAME = "COLDFUSION_WIN_SERVICE_NAME";
    public static String COLDFUSION_ADMIN_PORT = "COLDFUSION_ADMIN_PORT";
    public static String COLDFUSION_ADMIN_PASSWORD = "COLDFUSION_ADMIN_PASSWORD";
    public static String COLDFUSION_RDS_PASSWORD = "COLDFUSION_RDS_PASSWORD";
    public static String COLDFUSION_RUNTIME_USER = "COLDFUSION_RUNTIME_USER";
    public static String EULA_ACCEPTED = "EULA_ACCEPTED";

    public static String DEPLOYMENT_TYPE = "DEPLOYMENT_TYPE";
    public static String INSTALL_TYPE = "INSTALL_TYPE";
    public static String SERIAL_NUMBER = "SERIAL_NUMBER";
    public static String PREVIOUS_SERIAL_NUMBER = "PREVIOUS_SERIAL_NUMBER";
    public static String SERVER_PROFILE = "SERVER_PROFILE";
    public static String IP_ADDRESSES = "IP_ADDRESSES";

    public static List<String> getSensitiveUserInputs(){
        // The four entries below are literals that equal the values of the admin password, RDS
        // password, serial number and previous serial number fields. They are not read from those
        // fields, so a changed key value must be changed here too.
        List<String> sensitiveUserInputKeys = new ArrayList<String>();
        sensitiveUserInputKeys.add("COLDFUSION_ADMIN_PASSWORD");
        sensitiveUserInputKeys.add("COLDFUSION_RDS_PASSWORD");
        sensitiveUserInputKeys.add("SERIAL_NUMBER");
        sensitiveUserInputKeys.add("PREVIOUS_SERIAL_NUMBER");
        return sensitiveUserInputKeys;
    }
}
