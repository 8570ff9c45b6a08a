/*
 * Stand-in for a monitor-server hot-fix installer: the real ones are InstallAnywhere installer jars
 * from the vendor's update server, which can't be had. Run as "java -jar <jar> -i silent -f
 * hotfix.properties", it records the call in hf-updates/installer.log of USER_INSTALL_DIR and
 * adds its update to hf-updates/installed_updates.xml, leaving a copy of itself as
 * hf-updates/<id>/uninstall/uninstaller.jar; run from there, it removes the update again.
 */
package pmsupdate;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Properties;

public class HotfixInstaller {

	public static void main(String[] args) throws Exception {
		int f = Arrays.asList(args).indexOf("-f");
		int i = Arrays.asList(args).indexOf("-i");
		if (f < 0 || f + 1 >= args.length || i < 0 || i + 1 >= args.length || !"silent".equals(args[i + 1])) {
			System.err.println("usage: java -jar <installer> -i silent -f <properties>");
			System.exit(1);
		}
		Properties answers = new Properties();
		try (InputStream in = Files.newInputStream(Paths.get(args[f + 1]))) {
			answers.load(in);
		}
		Properties update = new Properties();
		try (InputStream in = HotfixInstaller.class.getResourceAsStream("update.properties")) {
			update.load(in);
		}
		String id = update.getProperty("id");
		Path updates = Paths.get(answers.getProperty("USER_INSTALL_DIR"), "hf-updates");
		Path self = Paths.get(HotfixInstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		boolean uninstall = "uninstall".equals(self.getParent().getFileName().toString());
		Files.write(updates.resolve("installer.log"),
				((uninstall ? "uninstall " : "install ") + id + ": " + String.join(" ", args) + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);

		Path installed = updates.resolve("installed_updates.xml");
		String xml = Files.exists(installed) ? Files.readString(installed) : "<updates>\n</updates>\n";
		String entry = "<update><id>" + id + "</id><buildNo>" + update.getProperty("buildNo") + "</buildNo></update>\n";
		xml = xml.replace(entry, "");
		if (!uninstall) {
			xml = xml.replace("</updates>", entry + "</updates>");
			Path uninstaller = updates.resolve(Paths.get(id, "uninstall", "uninstaller.jar"));
			Files.createDirectories(uninstaller.getParent());
			Files.copy(self, uninstaller, StandardCopyOption.REPLACE_EXISTING);
		}
		Files.writeString(installed, xml);
	}
}
