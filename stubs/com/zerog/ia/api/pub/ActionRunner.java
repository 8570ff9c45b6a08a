/*
 * Stand-in for the host part of an InstallAnywhere installer, which no registry serves: it runs
 * custom actions as the installer does, and no more. It reads the installer variables from a
 * properties file (names without dollar signs), sets the custom action proxies, then constructs
 * each named action and runs its install, or its uninstall, in order, with that one proxy. At the
 * end it writes the variables as they stand back to the file, which a later uninstall run reads,
 * as an uninstaller keeps the variables of its install, and prints the errors the actions logged.
 *
 *   java com.zerog.ia.api.pub.ActionRunner <variables file> install|uninstall <action class>...
 *
 * It exits 1 when an action logged an error, 2 on wrong use.
 */
package com.zerog.ia.api.pub;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class ActionRunner {

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || !args[1].matches("install|uninstall")) {
            System.err.println("Usage: ActionRunner <variables file> install|uninstall <action class>...");
            System.exit(2);
        }
        List<String> errors = run(Paths.get(args[0]), args[1].equals("uninstall"), Arrays.copyOfRange(args, 2, args.length)).getErrors();
        errors.forEach(System.err::println);
        System.exit(errors.isEmpty() ? 0 : 1);
    }

    public static InstallerProxy run(Path variablesFile, boolean uninstall, String... actions) throws Exception {
        Properties variables = new Properties();
        try (Reader in = Files.newBufferedReader(variablesFile)) {
            variables.load(in);
        }
        InstallerProxy proxy = new InstallerProxy();
        variables.forEach((name, value) -> proxy.setVariable((String) name, value));
        CustomCodeAction.installerProxy = proxy;
        CustomCodeAction.uninstallerProxy = new UninstallerProxy();
        for (String name : actions) {
            CustomCodeAction action = (CustomCodeAction) Class.forName(name).getDeclaredConstructor().newInstance();
            if (uninstall)
                action.uninstall(CustomCodeAction.uninstallerProxy);
            else
                action.install(proxy);
        }
        proxy.variables.forEach((name, value) -> variables.setProperty(name, value.toString()));
        try (Writer out = Files.newBufferedWriter(variablesFile)) {
            variables.store(out, null);
        }
        return proxy;
    }
}
