/*
 * Declares the native bridge to a Windows helper library. It covers IIS version and site queries,
 * and setup and removal of ISAPI filters, script maps, MIME types, default documents, virtual
 * directories and web service extensions. It also covers port scanning, Windows service control
 * and registry access. None of these methods work until a subclass has loaded the library with
 * System.load, as Win32Handler does.
 */
package com.adobe.amp.connector.connectorinstaller;

abstract class Win32NativeHandler {
    public native int getDllVersion();

    public native byte[] getIISVersion();

    public native String getIISVersionStr();
    
    public native boolean getIISWebSites();

    /**
     * The set, clear, add and remove calls return an int status code from the library instead of
     * throwing.
     */
    public native int setIISJrunFilter(String siteKey, String filterName, String filterPath, String filterDescription);

    public native int clearIISJrunFilter(String siteKey, String filterName);

    public native int setIISScriptMap(String siteKey, String extension, String handlerPath);

    public native int clearIISScriptMap(String siteKey, String extension);

    public native boolean hasWildcardScriptMap(String siteKey, String extension);

    public native int addMimeType(String extension, String mimeType);

    public native int removeMimeType(String extension, String mimeType);

    public native int addDefaultDocument(String siteKey, String documentName);

    public native int removeDefaultDocument(String siteKey, String documentName);

    public native int setIISJrunVirtualDir(String siteKey, String dirName, String physicalPath, boolean isTest);

    public native int clearIISJrunVirtualDir(String siteKey, String dirName);

    public native boolean isIISJrunVirtualDir(String siteKey, String dirName);

    public native int setWebServiceExtension(String extensionName, String path, String description, String groupId);

    public native int clearWebServiceExtension(String extensionName);

    public native int portScan(String host, short port, int protocol, int timeout, short[] ports);

    public native boolean startNTService(String serviceName);

    public native boolean stopNTService(String serviceName);

    /**
     * Status codes that statusNTService returns, with 0 reserved for an error.
     */
    static final int SERVICE_ERROR = 0;
    static final int SERVICE_STOPPED = 1;
    static final int SERVICE_START_PENDING = 2;
    static final int SERVICE_STOP_PENDING = 3;
    static final int SERVICE_RUNNING = 4;
    static final int SERVICE_CONTINUE_PENDING = 5;
    static final int SERVICE_PAUSE_PENDING = 6;
    static final int SERVICE_PAUSED = 7;

    /**
     * @param serviceName
     * @return one of the SERVICE_* state values
     */
    public native int statusNTService(String serviceName);

    public native boolean isNTServiceDisabled(String serviceName);

    public native String getServiceNameFromPath(String binaryPath);

    public native String getRegString(String keyPath, String valueName);

    /**
     * checkWindowsOptions treats a result of 0 from this call as a component that is not
     * installed.
     */
    public native int getRegIntValue(String keyPath, String valueName);
    public native int setRegDWORD(String keyPath, String valueName, int value);
}
