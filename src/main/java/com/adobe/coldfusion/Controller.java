package com.adobe.coldfusion;

import com.adobe.coldfusion.constants.InstallerProperties;
import com.adobe.coldfusion.constants.StaticVars;
import com.adobe.coldfusion.enums.Action;
import com.adobe.coldfusion.enums.InstallerMode;
import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.userio.ConsoleMessages;
import com.adobe.coldfusion.utils.XPlatUtils;

import java.io.File;
import java.io.StringWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiConsole;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
 * args4j fills the annotated fields from the switches, so when a switch is absent the field's
 * initial value applies.
 */
public class Controller {

    // switches and respective actions
    // -a or --action : Install or Uninstall
    // -i or --installer-mode: UI mode choice - Console or silent
    // -f or --file-name: Silent properties file name
    // -j or --java-ee: Java EE mode
    // Note: Once the action and installer mode is perform, the control is moved to the instllUninstllAction class to know what type, like jee or others

    @Option(name = "-a", aliases = "--action", usage = "Install or Uninstall")
    private String installOrUninstall = "install"; // default mode

    @Option(name = "-i", aliases = "--installer-mode", usage = "Mode : console or silent")
    private String uiMode = "console"; // default mode

    @Option(name = "-f", aliases = "--file-name", usage = "Silent properties file name")
    private String silentFileName = null;

    @Option(name = "-j", aliases = "--java-ee", usage = "Is Java EE Mode")
    private Boolean isJavaEE = false;

    StringWriter usage;

    /*
     * if no switch is specified in the command then default it to console install
     */
    public static void main(String[] args) throws CmdLineException {
        // As it is system wide installation for AnsiConsole, using systemInstall()

        try {
            // Failures are ignored so the installer still runs on consoles where ANSI support
            // cannot be installed.
            AnsiConsole.systemInstall();
        } catch (Error | Exception e) {
        }
        // Must run before the constructor, which reads StaticVars.installerMode and, through the
        // factory, currentOperatingSystem.
        StaticVars.initStaticVars();
        new Controller(args);
        try {
            AnsiConsole.systemUninstall();
        } catch (Error | Exception e) {
        }
    }

    static Logger logger = LogManager.getLogger(Controller.class);

    public Controller(String[] args) throws CmdLineException {
        CmdLineParser parser = null;
        try {
            parser = new CmdLineParser(this);
            // The usage text is captured before parsing so that handleError can print it even when
            // parseArgument throws.
            usage = new StringWriter();
            parser.printUsage(usage, null);
            parser.parseArgument(args);
            XPlatUtils.clearScreen();

            // printing welcome message
            ConsoleMessages.printSuccessMessage(InstallerProperties.COLDFUSION_WELCOME_STRING);

            // if UI mode is given in command line, check if it is equal to console, if so
            // make it as default mode and so for silent.
            // else print error.
            if (uiMode.equalsIgnoreCase(InstallerMode.CONSOLE.getInstallerMode())) {
                StaticVars.installerMode = InstallerMode.CONSOLE;
            } else if (uiMode.equalsIgnoreCase(InstallerMode.SILENT.getInstallerMode())) {
                StaticVars.installerMode = InstallerMode.SILENT;
            } else {
                handleError();
            }

            // check if silent mode is specified, expecting a valid properties file name
            if ((StaticVars.installerMode == InstallerMode.SILENT) && !installOrUninstall.equalsIgnoreCase(Action.UNINSTALL.getAction())) {
                if (silentFileName == null) {
                    // No Command line input specified for silent mode , so exiting
                    handleError();
                } else {

                    // file doesnot exist
                    if (!(new File(silentFileName)).isFile()) {

                        System.out.print(
                                Ansi.ansi().newline().fg(Ansi.Color.YELLOW).a(silentFileName + " : " + Constants.COLDFUSION_SILENT_FILE_DOES_NOT_EXIST).reset());
                        handleError();

                        // file exists
                    } else {
                        StaticVars.silentPropertiesFile = silentFileName;
                    }

                }
            } else if (StaticVars.installerMode == InstallerMode.SILENT) {
                // A silent uninstall needs no file; one given is read over the saved inputs.
                StaticVars.silentPropertiesFile = silentFileName;
            }

            // Must be set before the factory call, because the factory picks the Java EE
            // implementation from this flag.
            StaticVars.setIsJavaEE(isJavaEE);

            // The factory may end the process here when admin or root rights are missing.
            InstallUninstallAction installUninstallAction = InstallUninstallFactory.getInstallUninstallAction();

            // Select the class based on what action is selected, that is install or
            // uninstall
            if (installOrUninstall.equalsIgnoreCase(Action.INSTALL.getAction())) {
                installUninstallAction.initInstallation();
            } else if (installOrUninstall.equalsIgnoreCase(Action.UNINSTALL.getAction())) {
                installUninstallAction.initUnInstallation();
            } else {
                handleError();
            }
        } catch (CmdLineException e) {
            handleError();
        }
    }

    /*
     * Prints usage and exits with exit code 1.
     */
    private void handleError() {
        System.out.print(Ansi.ansi().newline().fg(Ansi.Color.YELLOW).a(Constants.COLDFUSION_CONTROLLER_INVALID_OPTION).reset());
        System.out.print(Ansi.ansi().newline().fg(Ansi.Color.YELLOW).a(usage).reset());
        System.out.print(Ansi.ansi().newline().reset());
        // handleError never returns, so it releases the ANSI console itself; the systemUninstall
        // in main is not reached on this path.
        try {
            AnsiConsole.systemUninstall();
        } catch (Error | Exception e) {
        }
        System.exit(1);
    }
}
