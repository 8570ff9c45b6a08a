package com.adobe.coldfusion;

import com.adobe.coldfusion.Validators.ReRunValidator;
import com.adobe.coldfusion.constants.InstallerProperties;
import com.adobe.coldfusion.constants.StaticVars;
import com.adobe.coldfusion.constants.UserInputKeys;
import com.adobe.coldfusion.enums.InstallerMode;
import com.adobe.coldfusion.enums.OperatingSystem;
import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.platforms.xplat.CommonInputs;
import com.adobe.coldfusion.userio.ConsoleMessages;
import com.adobe.coldfusion.userio.StringInputReaderColdfusion;
import com.adobe.coldfusion.utils.LinuxInstallerUtils;
import com.adobe.coldfusion.utils.PasswordSeedAction;
import com.adobe.coldfusion.utils.XPlatUtils;

import java.io.File;
import java.util.HashMap;

/**
 * Subclasses supply the platform-specific steps, and this class fixes the order in which they run.
 */
public abstract class InstallUninstallAction {
    public abstract void printInstallSummary();

    public abstract void printUninstallSummary();

    public abstract HashMap<String, String> getUserInputForInstallation();

    // User Inputs will be used where ever required during the uninstall operation
    public abstract HashMap<String, String> getUserInputForUnInstallation();

    public abstract void performInstallationAction(HashMap<String, String> userInputs);

    public abstract void performPostInstallationAction(HashMap<String, String> userInputs);

    public abstract void performUnInstallationAction(HashMap<String, String> userInputs);

    public abstract void performPostUnInstallationAction(HashMap<String, String> userInputs);

    /*
     * Installation Steps: 1. Get User Inputs (Console Or Silent) 2. Get
     * Confirmation/Warnings/Summary for proceeding Installation 3. Perform
     * Installation of choice [Blackbox Or JEE Or Server Only] - Extensible, which
     * checks the serial numbers before it writes 4. Update Seeds and indices for
     * Coldfusion [Blackbox Or Server Only] - Extensible 5. Write User Inputs to
     * properties file [Blackbox Or Server Only] - Extensible 6. Post Installation
     * [Blackbox Or JEE Or Server Only] - Extensible
     */
    public void initInstallation() {

        HashMap<String, String> userInputs = new HashMap<>();

        if (StaticVars.installerMode.equals(InstallerMode.CONSOLE)) {
            // The presence of the saved install-variables file marks an earlier run. Only "n" or
            // "no", in any case, stops the run.
            Boolean secondRun = XPlatUtils.isFilePresent(InstallerProperties.COLDFUSION_INSTALLVARIABLES_PROPERTIES);

            if (secondRun) {

                // ask if the controller is to be run again or not
                String runAgain = new StringInputReaderColdfusion().withValidator(new ReRunValidator()).withDefaultValue("Y/N")
                        .read(Constants.COLDFUSION_RERUN_CONFIRMATION_PROMPT);
                if (runAgain.equalsIgnoreCase("n") || runAgain.equalsIgnoreCase("no")) {
                    return;
                }
            }
            userInputs = this.getUserInputForInstallation();
            CommonInputs.getConfirmationPrompt(InstallerProperties.CF_INSTALL_CONFIRMATION_PROMPT);
        } else if (StaticVars.installerMode.equals(InstallerMode.SILENT)) {
            // Silent mode takes every input from the file given with -f and shows no prompt.
            userInputs = XPlatUtils.readPropertiesFileIntoHashMap(StaticVars.silentPropertiesFile); // read from properties file
        }

		// Both modes require EULA_ACCEPTED to equal "true" in any case. A missing key also stops
		// here, before anything is written.
		if(!"true".equalsIgnoreCase(userInputs.get(UserInputKeys.EULA_ACCEPTED))) {
            ConsoleMessages.errorAndExit(Constants.EULA_NOT_ACCEPTED_ERROR);
            return;
        }

        this.performInstallationAction(userInputs);
        new PasswordSeedAction().updateColdfusionSeed(userInputs.get(UserInputKeys.COLDFUSION_INSTALL_LOCATION));
        // These saved inputs are what a later run reads, both for the rerun check and as the base
        // values for uninstallation.
        XPlatUtils.writeHashMapToPropertiesFile(userInputs, InstallerProperties.COLDFUSION_INSTALLVARIABLES_PROPERTIES);
        this.performPostInstallationAction(userInputs);
        // Only the EULA flag and the deployment type are copied into
        // cfusion/lib/licenseinfo.properties under the install location.
        HashMap<String, String> licensingHashMap = new HashMap<>();
        licensingHashMap.put(UserInputKeys.EULA_ACCEPTED, userInputs.get(UserInputKeys.EULA_ACCEPTED));
        licensingHashMap.put(UserInputKeys.DEPLOYMENT_TYPE, userInputs.get(UserInputKeys.DEPLOYMENT_TYPE));
        String licensePropertiesFile = userInputs.get(UserInputKeys.COLDFUSION_INSTALL_LOCATION) + File.separator + "cfusion" + File.separator + "lib"
                + File.separator + "licenseinfo.properties";
        XPlatUtils.writeHashMapToPropertiesFile(licensingHashMap, licensePropertiesFile);
    }

    /*
     * Uninstall Steps: 1. Get User Inputs (Console Or Silent) 2. Get
     * Confirmation/Warnings/Summary for proceeding Uninstall 3. Perform Uninstall
     * of choice [Blackbox Or JEE Or Server Only] - Extensible
     */
    public void initUnInstallation() {

        // The factory makes no privilege check for macOS, so root is required here before
        // uninstalling.
        if (StaticVars.currentOperatingSystem.equals(OperatingSystem.MACOSX) && !LinuxInstallerUtils.isCurrentUserRoot()) {
            ConsoleMessages.errorAndExit(Constants.COLDFUSION_ROOT_ACCESS_REQUIRED);
        }

        HashMap<String, String> userInputs = XPlatUtils.readPropertiesFileIntoHashMap(InstallerProperties.COLDFUSION_INSTALLVARIABLES_PROPERTIES);

        if (StaticVars.installerMode.equals(InstallerMode.CONSOLE)) {
            CommonInputs.getConfirmationPrompt(InstallerProperties.CF_UNINSTALL_CONFIRMATION_PROMPT);
        } else if (StaticVars.installerMode.equals(InstallerMode.SILENT)) {
            // Silent values are merged over the inputs saved at install time, so a key in the
            // silent file wins.
            userInputs.putAll(XPlatUtils.readPropertiesFileIntoHashMap(StaticVars.silentPropertiesFile));
        }

        this.performUnInstallationAction(userInputs);
        this.performPostUnInstallationAction(userInputs);
    }
}
