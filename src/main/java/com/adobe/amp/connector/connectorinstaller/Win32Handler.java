/*
 * Prepares the native Windows helper for the installer. Each constructor refuses to run where the
 * file separator is '/', then loads the native library into the JVM at most once through the
 * static dllLoaded flag, so later handlers reuse it. The no-argument constructor first copies the
 * library out of the bundled resources and queries the IIS version through a native call. It then
 * unpacks the appcmd helper executable into the temp directory once and shares its path in a
 * static field. checkWindowsOptions reads IIS component flags from the registry to decide whether
 * the needed features are installed.
 */
package com.adobe.amp.connector.connectorinstaller;

import com.adobe.amp.connector.util.RB;

import java.io.File;
import java.io.IOException;

public class Win32Handler extends Win32NativeHandler {

    private final static String IIS7ComponentsKey = "SOFTWARE\\Microsoft\\InetStp\\Components";
    private final static String IIS7ISAPIExtKey = "ISAPIExtensions";
    private final static String IIS7ISAPIFilterKey = "ISAPIFilter";
    private final static String IIS7MetabaseKey = "ADSICompatibility";

    private final static String ASPNETKey = "ASPNET";
    private final static String ASPNETKeyNewVer = "ASPNET45";
    private final static String CGIKey = "CGI";

    /**
     * Shared by both constructors and every instance, so System.load runs once no matter how many
     * handlers are created.
     */
    private static boolean dllLoaded = false;
    public static String appCmdExePath = null;
    public static String portExePath = null;

    public Win32Handler() throws IOException, ConnectorInstallerException {
        // A '/' separator means a Unix-like system, where the Windows native library cannot be
        // loaded.
        if (File.separatorChar == '/')
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstallerInternalError"));
        if (!dllLoaded) {
            String dllPath = extractDll();
            System.load(dllPath);
            dllLoaded = true;
        }
        // This must follow the load above, since calling a native method before its library is
        // loaded throws UnsatisfiedLinkError; the array needs at least two elements.
        byte[] verArr = getIISVersion();
        int iisMajorVer = verArr[0];
        int iisMinorVer = verArr[1];

        // extract the appcmd helper only once
        if (appCmdExePath == null)
            appCmdExePath = extractExe();
    }

    public boolean checkWindowsOptions() {

        int aspNet = getRegIntValue(IIS7ComponentsKey, ASPNETKey);
        int aspNetNewVer = getRegIntValue(IIS7ComponentsKey, ASPNETKeyNewVer);
        int isapiExt = getRegIntValue(IIS7ComponentsKey, IIS7ISAPIExtKey);
        int isapiFilter = getRegIntValue(IIS7ComponentsKey, IIS7ISAPIFilterKey);
        int cgiOption = getRegIntValue(IIS7ComponentsKey, CGIKey);

        // Returns false if neither ASP.NET flag is set, or if the ISAPI extension, ISAPI filter or
        // CGI flag is zero; for example ASPNET=0 and ASPNET45=1 with the other three nonzero
        // returns true.
        if ((aspNet == 0 && aspNetNewVer == 0) || isapiExt == 0 || isapiFilter == 0 || cgiOption == 0) {
            return false;
        }
        return true;
    }

    /**
     * Loads the library from a caller-supplied path, and skips both the IIS version query and the
     * helper extraction.
     */
    public Win32Handler(String dllPath) throws IOException, ConnectorInstallerException {
        if (File.separatorChar == '/')
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstallerInternalError"));
        if (!dllLoaded) {
            System.load(dllPath);
            dllLoaded = true;
        }
    }

    private String extractDll() throws IOException {
        String resource;
        String dllPath;
        String arch = System.getProperty("os.arch");
        // Any os.arch containing "64" picks the 64-bit build; either build is written to the same
        // file name under the directory CIUtil.getJRunDir returns.
        if (arch.indexOf("64") != -1) {
            resource = "connectors/installers/intel-win64/prebuilt/Win32Native.dll";
            dllPath = CIUtil.getJRunDir() + File.separator + "Win32Native.dll";

        } else {
            resource = "connectors/installers/intel-win/prebuilt/Win32Native.dll";
            dllPath = CIUtil.getJRunDir() + File.separator + "Win32Native.dll";
        }
        CIUtil.extractConnector(resource, dllPath, true);
        return dllPath;
    }

    private String extractExe() throws IOException {
        String resource;
        String exePath;
        File exeDirectory;
        String arch = System.getProperty("os.arch");
        if (arch.indexOf("64") != -1) {
            resource = "connectors/installers/ExecuteAppCmd/x64/Release_64/ExecuteAppCmd.exe";
            exePath = System.getProperty("java.io.tmpdir") + File.separator + "ExecuteAppCmd" + File.separator + "ExecuteAppCmd.exe";

        } else {
            resource = "connectors/installers/ExecuteAppCmd/Release/ExecuteAppCmd.exe";
            exePath = System.getProperty("java.io.tmpdir") + File.separator + "ExecuteAppCmd" + File.separator + "ExecuteAppCmd.exe";
        }
        exeDirectory = new File(System.getProperty("java.io.tmpdir") + File.separator + "ExecuteAppCmd");
        // If the directory is missing and cannot be created, this returns null instead of
        // throwing; the constructor then stores null, so the next no-argument construction tries
        // the extraction again.
        if (!exeDirectory.exists() &&
                !exeDirectory.mkdir()) {
            return null;
        }
        CIUtil.extractConnector(resource, exePath, true);
        return exePath;
    }

    private String extractPortExe() throws IOException {
        String resource;
        String exePath;
        File exeDirectory;
        resource = "connectors/installers/utils/getIISPort.exe";
        exePath = System.getProperty("java.io.tmpdir") + File.separator + "PortAppCmd" + File.separator + "getIISPort.exe";

        // Follows the same pattern as extractExe, but with its own temp subdirectory and a single
        // build for every architecture.
        exeDirectory = new File(System.getProperty("java.io.tmpdir") + File.separator + "PortAppCmd");
        if (!exeDirectory.exists() &&
                !exeDirectory.mkdir()) {
            return null;
        }
        CIUtil.extractConnector(resource, exePath, true);
        return exePath;
    }
}
