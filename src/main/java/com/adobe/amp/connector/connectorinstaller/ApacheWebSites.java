package com.adobe.amp.connector.connectorinstaller;

import com.adobe.amp.connector.util.RB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sites of one Apache configuration: the main server and each &lt;VirtualHost&gt;, read from
 * the main file (httpd.conf, or Debian's apache2.conf) and the files it includes. A virtual host is
 * named by its ServerName, or else by its address ("*:80"). A site is configured when its section
 * includes a mod_jk_vhost.conf. The list is kept until the next populateWebSites.
 */
public class ApacheWebSites {

    private static final String[] MAIN_FILES = { "httpd.conf", "apache2.conf" };
    private static final Pattern INCLUDE = Pattern.compile("^\\s*Include(Optional)?\\s+\"?([^\"]+?)\"?\\s*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern VAR = Pattern.compile("\\$\\{(\\w+)\\}");

    private static ArrayList<WebSite> webSites;
    private static int configuredSites;

    private static boolean mainConfigured;

    public static void populateWebSites(String binPath, String confDir) throws ConnectorInstallerException {
        File mainFile = null;
        for (String name : MAIN_FILES) {
            File f = new File(confDir, name).getAbsoluteFile();
            if (f.isFile()) {
                mainFile = f;
                break;
            }
        }
        if (mainFile == null) {
            throw new ConnectorInstallerException(RB.getString(ApacheWebSites.class, "CI.ApacheConfNotFound", confDir));
        }
        ArrayList<WebSite> sites = new ArrayList<WebSite>();
        configuredSites = 0;
        mainConfigured = false;
        readFile(mainFile, getServerRoot(mainFile, binPath), sites);
        sites.add(0, new WebSite(RB.getString(ApacheWebSites.class, "CI.ApacheMainSite"), mainFile.getPath(), 0, true));
        if (mainConfigured) {
            configuredSites++;
        }
        webSites = sites;
    }

    public static ArrayList getWebSites() {
        return webSites;
    }

    public static WebSite getWebSite(String vhostName) {
        if (webSites != null) {
            for (WebSite site : webSites) {
                if (site.getSiteName().equalsIgnoreCase(vhostName)) {
                    return site;
                }
            }
        }
        return null;
    }

    public static int getNoOfConfiguredSites() {
        return configuredSites;
    }

    /**
     * The ServerRoot directive of the main file, else the HTTPD_ROOT the binary was built with,
     * else the folder of the main file.
     */
    static File getServerRoot(File mainFile, String binPath) {
        String root = getDirective(mainFile, "ServerRoot");
        if (root == null) {
            root = ApacheInstaller.getCompileSetting(binPath, "HTTPD_ROOT");
        }
        return root != null ? new File(root) : mainFile.getParentFile();
    }

    /**
     * The value of the first directive of that name in the file itself, unquoted, or null.
     */
    static String getDirective(File file, String name) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] words = line.trim().split("\\s+", 2);
                if (words.length == 2 && words[0].equalsIgnoreCase(name)) {
                    return CIUtil.unquoteString(words[1].trim());
                }
            }
        } catch (IOException e) {
        }
        return null;
    }

    private static void readFile(File file, File serverRoot, ArrayList<WebSite> sites) throws ConnectorInstallerException {
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath());
        } catch (IOException e) {
            throw new ConnectorInstallerException(RB.getString(ApacheWebSites.class, "ConnectorInstaller.LoadFileErr", file));
        }
        // a section ends in the file it starts in
        int vhostLine = -1;
        String vhostName = null;
        boolean vhostConfigured = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.startsWith("#")) {
                continue;
            }
            if (line.regionMatches(true, 0, "<VirtualHost", 0, 12)) {
                vhostLine = i;
                vhostName = line.substring(12, line.length() - 1).trim();
                vhostConfigured = false;
            } else if (line.regionMatches(true, 0, "</VirtualHost", 0, 13) && vhostLine >= 0) {
                sites.add(new WebSite(vhostName, file.getPath(), vhostLine, false));
                if (vhostConfigured) {
                    configuredSites++;
                }
                vhostLine = -1;
            } else if (vhostLine >= 0 && line.regionMatches(true, 0, "ServerName", 0, 10) && line.length() > 10) {
                vhostName = CIUtil.unquoteString(line.substring(10).trim());
            } else if (line.contains("mod_jk_vhost.conf")) {
                if (vhostLine >= 0) {
                    vhostConfigured = true;
                } else {
                    mainConfigured = true;
                }
            } else {
                Matcher m = INCLUDE.matcher(line);
                if (m.matches()) {
                    for (File f : expand(m.group(2), serverRoot)) {
                        readFile(f, serverRoot, sites);
                    }
                }
            }
        }
    }

    /**
     * The files an Include names: one file, each file of a folder, or the files a wildcard in the
     * last part matches, in name order.
     */
    private static List<File> expand(String pattern, File serverRoot) {
        List<File> files = new ArrayList<File>();
        File f = resolve(pattern, serverRoot);
        if (f == null) {
            return files;
        }
        if (f.isFile()) {
            files.add(f);
        } else if (f.isDirectory() || f.getName().contains("*") || f.getName().contains("?")) {
            File dir = f.isDirectory() ? f : f.getParentFile();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.toPath(), f.isDirectory() ? "*" : f.getName())) {
                for (Path p : ds) {
                    if (Files.isRegularFile(p)) {
                        files.add(p.toFile());
                    }
                }
            } catch (IOException e) {
            }
            files.sort(null);
        }
        return files;
    }

    /**
     * A path of the configuration with its ${VARIABLES} taken from the environment, relative to the
     * server root; null when a variable is not set.
     */
    static File resolve(String path, File serverRoot) {
        Matcher m = VAR.matcher(path);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = System.getenv(m.group(1));
            if (value == null) {
                return null;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        File f = new File(sb.toString());
        return f.isAbsolute() ? f : new File(serverRoot, sb.toString());
    }
}
