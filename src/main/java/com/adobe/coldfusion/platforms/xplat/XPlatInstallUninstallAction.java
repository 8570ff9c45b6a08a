package com.adobe.coldfusion.platforms.xplat;

import com.adobe.coldfusion.InstallUninstallAction;
import com.adobe.coldfusion.Validators.PreviousSerialNumberValidator;
import com.adobe.coldfusion.Validators.SerialNumberValidator;
import com.adobe.coldfusion.constants.InstallerProperties;
import com.adobe.coldfusion.constants.UserInputKeys;
import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.userio.ConsoleMessages;
import com.adobe.coldfusion.utils.XPlatUtils;

import java.io.File;
import java.util.HashMap;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The steps every platform shares: the common prompts, the licence in cfusion/lib/license.properties,
 * the web server port in cfusion/runtime/conf/server.xml and the passwords in
 * cfusion/lib/password.properties, which the server protects with the seed on its first start.
 * The platform classes add their own prompts and their service through the hooks.
 */
public abstract class XPlatInstallUninstallAction extends InstallUninstallAction {
    static Logger logger = LogManager.getLogger(XPlatInstallUninstallAction.class);

    private HashMap<String, String> userInputs = new HashMap<>();

    /**
     * The location offered at the prompt, or null for none.
     */
    protected abstract String getDefaultLocation();

    /**
     * False where the server runs inside another application server and has no port of its own.
     */
    protected boolean hasOwnWebServer() {
        return true;
    }

    protected void addPlatformInputs(HashMap<String, String> userInputs) {
    }

    protected void configurePlatform(String home, HashMap<String, String> userInputs) {
    }

    protected void addService(String home, HashMap<String, String> userInputs) {
    }

    protected void removeService(String home, HashMap<String, String> userInputs) {
    }

    @Override
    public HashMap<String, String> getUserInputForInstallation() {
        userInputs = CommonInputs.getUserInputs(getDefaultLocation(), hasOwnWebServer());
        addPlatformInputs(userInputs);
        printInstallSummary();
        return userInputs;
    }

    @Override
    public HashMap<String, String> getUserInputForUnInstallation() {
        return XPlatUtils.readPropertiesFileIntoHashMap(InstallerProperties.COLDFUSION_INSTALLVARIABLES_PROPERTIES);
    }

    /**
     * The serial numbers are checked again here, because silent answers pass no prompt. The
     * licensed type (1) needs one, as at the prompt.
     */
    @Override
    public void performInstallationAction(HashMap<String, String> userInputs) {
        String home = getHome(userInputs);
        String serial = userInputs.getOrDefault(UserInputKeys.SERIAL_NUMBER, "");
        String previousSerial = userInputs.get(UserInputKeys.PREVIOUS_SERIAL_NUMBER);
        if ("1".equals(userInputs.get(UserInputKeys.INSTALL_TYPE)) || !serial.isEmpty()) {
            if (!new SerialNumberValidator().isInputValid(serial)
                    || (previousSerial != null && !previousSerial.isEmpty() && !new PreviousSerialNumberValidator().isInputValid(previousSerial))) {
                ConsoleMessages.errorAndExit(Constants.INVALID_KEY_WARNING);
            }
            HashMap<String, String> license = new HashMap<>();
            license.put("sn", serial);
            license.put("previous_sn", previousSerial);
            XPlatUtils.writeHashMapToPropertiesFile(license, home + "cfusion/lib/license.properties");
        }
        String port = userInputs.get(UserInputKeys.COLDFUSION_ADMIN_PORT);
        if (hasOwnWebServer() && port != null) {
            XPlatUtils.replaceInFile(home + "cfusion/runtime/conf/server.xml", "(<Connector\\b[^>]*\\bport=\")[^\"]*", "$1" + Integer.parseInt(port.trim()));
        }
        HashMap<String, String> passwords = new HashMap<>();
        passwords.put("password", userInputs.get(UserInputKeys.COLDFUSION_ADMIN_PASSWORD));
        passwords.put("rdspassword", userInputs.get(UserInputKeys.COLDFUSION_RDS_PASSWORD));
        passwords.put("encrypted", "false");
        XPlatUtils.writeHashMapToPropertiesFile(passwords, home + "cfusion/lib/password.properties");
        configurePlatform(home, userInputs);
    }

    @Override
    public void performPostInstallationAction(HashMap<String, String> userInputs) {
        addService(getHome(userInputs), userInputs);
        ConsoleMessages.printSuccessMessage(Constants.INSTALL_DONE);
    }

    /**
     * Removes the service and the files the install wrote, the saved answers included.
     */
    @Override
    public void performUnInstallationAction(HashMap<String, String> userInputs) {
        String home = getHome(userInputs);
        removeService(home, userInputs);
        for (String file : new String[] { "seed", "password", "license", "licenseinfo" }) {
            new File(home + "cfusion/lib/" + file + ".properties").delete();
        }
        new File(InstallerProperties.COLDFUSION_INSTALLVARIABLES_PROPERTIES).delete();
        logger.info("Removed the configuration of " + home);
    }

    @Override
    public void performPostUnInstallationAction(HashMap<String, String> userInputs) {
        printUninstallSummary();
    }

    /**
     * Lists the answers, the passwords and serial numbers left out.
     */
    @Override
    public void printInstallSummary() {
        ConsoleMessages.startSectionWithHeading(Constants.INSTALL_SUMMARY_HEADING);
        new TreeMap<>(userInputs).forEach((key, value) -> {
            if (!UserInputKeys.getSensitiveUserInputs().contains(key))
                ConsoleMessages.printToAnsiConsole(key + ": " + value);
        });
    }

    @Override
    public void printUninstallSummary() {
        ConsoleMessages.printSuccessMessage(Constants.UNINSTALL_DONE);
    }

    /**
     * The install location with a trailing separator, as the platform helpers join paths to it.
     */
    protected static String getHome(HashMap<String, String> userInputs) {
        return userInputs.get(UserInputKeys.COLDFUSION_INSTALL_LOCATION) + File.separator;
    }
}
