package com.adobe.amp.connector.connectorinstaller;

import com.adobe.amp.connector.util.RB;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Joins an Apache httpd to the gateway through mod_jk. The module, mod_jk_vhost.conf, the URI map
 * and the log go to the numbered connectors directory; mod_jk.conf and the shared workers.properties
 * go next to the main configuration file (httpd.conf or apache2.conf in the -dir folder). The server
 * is controlled through the -script (apachectl start|stop|restart) or else through the binary
 * (-bin, or a usual install place) with -f and -k.
 */
public class ApacheInstaller extends WebServerInstaller
{
    private static final String CONNECTOR = "mod_jk.so";
    private static final String VERSIONS_SUPPORTED = "2.2 or later";
    private static final String[] BINARIES = { "/usr/sbin/apache2", "/usr/sbin/httpd", "/usr/local/apache2/bin/httpd" };
    private static final Pattern VERSION = Pattern.compile("Apache/(\\d+)\\.(\\d+)");

    /**
     * Output of "binary -v" and "binary -V", by command line.
     */
    private static Map<String, String> binaryOutput = new HashMap<String, String>();

    ApacheInstaller()
    {
        supportedVersionStr = VERSIONS_SUPPORTED;
    }

    public void installConnector() throws Exception
    {
        installConnector(getStateWS().isStarted());
    }

    public void installConnector(boolean bRestart) throws Exception
    {
        wsInfo.setApacheBinPath(getBinary(wsInfo.getApacheBinPath()));
        if (!isValidVersion()) {
            throw new WSVersionNotSupportedException(
                RB.getString(this, "ConnectorInstaller.WSVersionNotSupported", wsVersionStr, supportedVersionStr));
        }
        File httpdFile = readWebSites();

        PropertyFileEditor propEditor = new PropertyFileEditor();
        if (propEditor.findEntry(wsInfo) != null) {
            throw new ConnectorInstallerException(RB.getString(this, "CI.WebServerAlreadyConfigured"));
        }
        String bits = new CheckApacheVersion(wsInfo.getApacheBinPath()).apacheVersion;
        if (bits.length() > 0) {
            wsInfo.setBitnessValue("bitness" + bits);
        }

        File wsDir = createAppServerWsDir();
        copyFiles(wsDir, wsInfo.isForcedExtract());
        String workers = getWorkersFile();
        String uriworkermap = wsDir + File.separator + "uriworkermap.properties";
        writeConnectorPropertiesFile(workers, uriworkermap);

        ApacheConfEditor editor = new ApacheConfEditor(httpdFile, wsInfo);
        editor.readApacheFile();
        editor.insert(getConnectorProperties(wsDir + File.separator + getConnectorName(), workers, uriworkermap));
        createReadmeFile();

        propEditor.updateEntry(wsDir.getName(), wsInfo, jrunInfo);
        propEditor.writePropertyFile();
        if (bRestart) {
            restartWS();
        }
    }

    public void removeConnector() throws Exception
    {
        removeConnector(getStateWS().isStarted());
    }

    public void removeConnector(boolean bRestart) throws Exception
    {
        removeConnector(bRestart, true);
    }

    /**
     * Takes the stored entry's directory, binary and script where they were not given.
     */
    public void removeConnector(boolean bRestart, boolean backup) throws Exception
    {
        PropertyFileEditor propEditor = new PropertyFileEditor();
        WebServerInfo stored = propEditor.findEntry(wsInfo);
        if (stored == null) {
            throw new ConnectorInstallerException(RB.getString(this, "CI.WebServerNotConfigured"));
        }
        if (wsInfo.getAppServerWebServerDir() == null) {
            wsInfo.setAppServerWebServerDir(stored.getAppServerWebServerDir());
        }
        if (wsInfo.getApacheBinPath().length() == 0) {
            wsInfo.setApacheBinPath(stored.getApacheBinPath());
        }
        if (wsInfo.getApacheScriptPath().length() == 0) {
            wsInfo.setApacheScriptPath(stored.getApacheScriptPath());
        }

        ApacheConfEditor editor = new ApacheConfEditor(readWebSites(), wsInfo);
        editor.readApacheFile();
        editor.remove(backup, wsInfo.getAppServerWebServerDir().getPath());

        String key = wsInfo.getAppServerWebServerDir().getName();
        removeAppServerWsDir(backup);
        propEditor.removeEntry(key);
        propEditor.writePropertyFile();
        if (bRestart) {
            restartWS();
        }
    }

    public void modifyConnector() throws Exception
    {
        modifyConnector(getStateWS().isStarted());
    }

    public void modifyConnector(boolean bRestart) throws Exception
    {
        throw new ConnectorInstallerException("modifyConnector TBD");
    }

    public void getConnectorConfig() throws Exception
    {
        throw new ConnectorInstallerException("getConnectorConfig TBD");
    }

    /**
     * Rewrites only the shared workers.properties; mod_jk reads it again on the next restart.
     */
    public boolean refreshConnector() throws Exception
    {
        writeConnectorPropertiesFile(getWorkersFile(), "");
        return true;
    }

    public void restartWS() throws WebServerException
    {
        // a stop and a start are waited for; with no PidFile to wait on, the restart signal
        if (getStateWS().isUnknown()) {
            control("restart");
            return;
        }
        stopWS();
        startWS();
    }

    public void startWS() throws WebServerException
    {
        control("start");
        waitForState(true);
    }

    public void stopWS() throws WebServerException
    {
        control("stop");
        waitForState(false);
    }

    /**
     * Started when the process named in the PidFile runs, stopped when it does not; unknown when
     * the PidFile path uses a variable this process does not have (e.g. Debian's envvars).
     */
    public WebServerState getStateWS()
    {
        WebServerState state = new WebServerState();
        File pidFile = getPidFile();
        if (pidFile != null) {
            try {
                long pid = Long.parseLong(new String(Files.readAllBytes(pidFile.toPath())).trim());
                if (ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) {
                    state.setStarted();
                } else {
                    state.setStopped();
                }
            } catch (IOException | NumberFormatException e) {
                state.setStopped();
            }
        }
        return state;
    }

    public boolean isValidVersion()
    {
        String bin = wsInfo.getApacheBinPath();
        wsMajorVer = getMajorVersion(bin);
        wsMinorVer = getMinorVersion(bin);
        Matcher m = Pattern.compile("Server version:\\s*(.*)").matcher(getBinaryOutput(bin, "-v"));
        wsVersionStr = m.find() ? m.group(1).trim() : "";
        return wsMajorVer > 2 || (wsMajorVer == 2 && wsMinorVer >= 2);
    }

    String getConnectorName()
    {
        return CONNECTOR;
    }

    boolean copyFiles(File appserverWsDir, boolean bUpgrade) throws Exception
    {
        String connectorPath = appserverWsDir + File.separator + getConnectorName();
        return CIUtil.extractConnector(wsInfo.getResourcePath() + getConnectorName(), connectorPath, bUpgrade);
    }

    static int getMajorVersion(String binPath)
    {
        Matcher m = VERSION.matcher(getBinaryOutput(binPath, "-v"));
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    static int getMinorVersion(String binPath)
    {
        Matcher m = VERSION.matcher(getBinaryOutput(binPath, "-v"));
        return m.find() ? Integer.parseInt(m.group(2)) : 0;
    }

    /**
     * A -D setting the binary was built with, such as HTTPD_ROOT, or null.
     */
    static String getCompileSetting(String binPath, String name)
    {
        Matcher m = Pattern.compile("-D " + name + "=\"([^\"]*)\"").matcher(getBinaryOutput(binPath, "-V"));
        return m.find() ? m.group(1) : null;
    }

    /**
     * The given binary, or else the first that exists of the usual ones.
     */
    private static String getBinary(String binPath)
    {
        if (binPath.length() > 0) {
            return binPath;
        }
        for (String bin : BINARIES) {
            if (new File(bin).isFile()) {
                return bin;
            }
        }
        return "";
    }

    private static synchronized String getBinaryOutput(String binPath, String option)
    {
        String bin = getBinary(binPath);
        String key = bin + " " + option;
        if (!binaryOutput.containsKey(key)) {
            String out = "";
            try {
                Process p = new ProcessBuilder(bin, option).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                try (InputStream in = p.getInputStream()) {
                    out = new String(in.readAllBytes());
                }
                p.waitFor();
            } catch (Exception e) {
                CIUtil.logDebug(e.getMessage(), e);
            }
            binaryOutput.put(key, out);
        }
        return binaryOutput.get(key);
    }

    /**
     * Reads the sites of the configuration and finds the one to work on; returns the main file.
     */
    private File readWebSites() throws ConnectorInstallerException
    {
        ApacheWebSites.populateWebSites(wsInfo.getApacheBinPath(), wsInfo.getWebServerDir());
        if (ApacheWebSites.getWebSite(wsInfo.getApacheVirtualHost()) == null) {
            StringBuilder names = new StringBuilder();
            for (Object site : ApacheWebSites.getWebSites()) {
                names.append(names.length() > 0 ? ", " : "").append(((WebSite) site).getSiteName());
            }
            throw new ConnectorInstallerException(RB.getString(this, "CI.ApacheWebSiteNotFound",
                wsInfo.getApacheVirtualHost(), wsInfo.getWebServerDir(), names));
        }
        return getMainFile();
    }

    private String getWorkersFile()
    {
        return wsInfo.getWebServerDir() + File.separator + "workers.properties";
    }

    private File getMainFile()
    {
        for (String name : new String[] { "httpd.conf", "apache2.conf" }) {
            File f = new File(wsInfo.getWebServerDir(), name);
            if (f.isFile()) {
                return f;
            }
        }
        return new File(wsInfo.getWebServerDir(), "httpd.conf");
    }

    private File getPidFile()
    {
        File mainFile = getMainFile();
        String pidFile = ApacheWebSites.getDirective(mainFile, "PidFile");
        if (pidFile == null) {
            pidFile = getCompileSetting(wsInfo.getApacheBinPath(), "DEFAULT_PIDLOG");
        }
        if (pidFile == null) {
            return null;
        }
        return ApacheWebSites.resolve(pidFile, ApacheWebSites.getServerRoot(mainFile, wsInfo.getApacheBinPath()));
    }

    /**
     * Runs "script action", or else "binary -f mainfile -k action" (with -n for a Windows service).
     */
    private void control(String action) throws WebServerException
    {
        String cmd;
        if (wsInfo.getApacheScriptPath().length() > 0) {
            cmd = wsInfo.getApacheScriptPath() + " " + action;
        } else {
            cmd = getBinary(wsInfo.getApacheBinPath()) + " -f " + getMainFile() + " -k " + action;
            if (wsInfo.getApacheNTServiceName().length() > 0) {
                cmd += " -n " + wsInfo.getApacheNTServiceName();
            }
        }
        if (CIUtil.exec(cmd) != 0) {
            throw new WebServerException(wsInfo.getWebServer(), RB.getString(this, "CI.ApacheControlErr", action, cmd));
        }
    }

    /**
     * Start and stop return before the server is up or down; waits up to 30 seconds for it.
     */
    private void waitForState(boolean started)
    {
        for (int i = 0; i < 150; i++) {
            WebServerState state = getStateWS();
            if (state.isUnknown() || state.isStarted() == started) {
                return;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
