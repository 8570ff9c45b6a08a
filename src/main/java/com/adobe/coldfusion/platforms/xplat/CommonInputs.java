package com.adobe.coldfusion.platforms.xplat;

import com.adobe.coldfusion.Validators.AdminIpValidator;
import com.adobe.coldfusion.Validators.AdminPasswordValidator;
import com.adobe.coldfusion.Validators.AvailablePortValidator;
import com.adobe.coldfusion.Validators.ColdfusionDirectoryValidator;
import com.adobe.coldfusion.Validators.ConfirmationPromptValidator;
import com.adobe.coldfusion.Validators.DeploymentTypeValidator;
import com.adobe.coldfusion.Validators.EulaSecondPromptValidator;
import com.adobe.coldfusion.Validators.InputValidator;
import com.adobe.coldfusion.Validators.InstallTypeValidator;
import com.adobe.coldfusion.Validators.PreviousSerialNumberValidator;
import com.adobe.coldfusion.Validators.RdsPasswordValidator;
import com.adobe.coldfusion.Validators.SerialNumberValidator;
import com.adobe.coldfusion.Validators.ServerProfileValidator;
import com.adobe.coldfusion.constants.InstallerProperties;
import com.adobe.coldfusion.constants.UserInputKeys;
import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.userio.IntegerInputReaderColdfusion;
import com.adobe.coldfusion.userio.StringInputReaderColdfusion;

import java.util.HashMap;

/**
 * The console prompts every platform shares, each with its validator. A prompt that keeps
 * failing ends the installer through the reader.
 */
public class CommonInputs {
    /**
     * The names behind the deployment type numbers, as licenseinfo.properties stores them.
     */
    static final String[] DEPLOYMENT_TYPES = { "Development", "Staging", "Testing", "Disaster Recovery", "Production" };

    public static String getConfirmationPrompt(String prompt) {
        return read(new ConfirmationPromptValidator(), null, prompt);
    }

    /**
     * Asks for the licence agreement, the location, the licence, the deployment, the profile,
     * the allowed addresses, the web server port (when withPort) and the two passwords. A
     * serial number is asked for only with installation type 1.
     */
    public static HashMap<String, String> getUserInputs(String defaultLocation, boolean withPort) {
        HashMap<String, String> userInputs = new HashMap<>();
        new StringInputReaderColdfusion().withValidator(new EulaSecondPromptValidator())
                .withCustomErrorMessage(Constants.EULA_NOT_ACCEPTED_ERROR).read(Constants.EULA_PROMPT);
        userInputs.put(UserInputKeys.EULA_ACCEPTED, "true");
        userInputs.put(UserInputKeys.COLDFUSION_INSTALL_LOCATION, read(new ColdfusionDirectoryValidator(), defaultLocation, Constants.INSTALL_LOCATION_PROMPT));
        String installType = read(new InstallTypeValidator(), null, Constants.INSTALL_TYPE_PROMPT);
        userInputs.put(UserInputKeys.INSTALL_TYPE, installType);
        if (installType.equals("1")) {
            userInputs.put(UserInputKeys.SERIAL_NUMBER, read(new SerialNumberValidator(), null, Constants.SERIAL_NUMBER_PROMPT));
            userInputs.put(UserInputKeys.PREVIOUS_SERIAL_NUMBER, read(input -> input.isEmpty() || new PreviousSerialNumberValidator().isInputValid(input),
                    null, Constants.PREVIOUS_SERIAL_NUMBER_PROMPT));
        }
        String deploymentType = read(new DeploymentTypeValidator(), null, Constants.DEPLOYMENT_TYPE_PROMPT);
        userInputs.put(UserInputKeys.DEPLOYMENT_TYPE, DEPLOYMENT_TYPES[Integer.parseInt(deploymentType) - 1]);
        userInputs.put(UserInputKeys.SERVER_PROFILE, read(new ServerProfileValidator(), null, Constants.SERVER_PROFILE_PROMPT));
        userInputs.put(UserInputKeys.IP_ADDRESSES, read(new AdminIpValidator(), null, Constants.IP_ADDRESSES_PROMPT));
        if (withPort) {
            Integer port = new IntegerInputReaderColdfusion().withValidator(new AvailablePortValidator())
                    .withDefaultValue(InstallerProperties.COLDFUSION_DEFAULT_ADMIN_PORT).read(Constants.ADMIN_PORT_PROMPT);
            userInputs.put(UserInputKeys.COLDFUSION_ADMIN_PORT, port.toString());
        }
        userInputs.put(UserInputKeys.COLDFUSION_ADMIN_PASSWORD, new StringInputReaderColdfusion().withValidator(new AdminPasswordValidator())
                .withInputMasking(true).read(Constants.ADMIN_PASSWORD_PROMPT));
        userInputs.put(UserInputKeys.COLDFUSION_RDS_PASSWORD, new StringInputReaderColdfusion().withValidator(new RdsPasswordValidator())
                .withInputMasking(true).read(Constants.RDS_PASSWORD_PROMPT));
        return userInputs;
    }

    public static String read(InputValidator<String> validator, String defaultValue, String prompt) {
        return new StringInputReaderColdfusion().withValidator(validator).withDefaultValue(defaultValue).read(prompt);
    }
}
