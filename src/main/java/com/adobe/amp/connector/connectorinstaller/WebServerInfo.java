/*
 * Holds the settings an installer gathers for connecting a web server: the chosen server code
 * ("IIS" or "Apache"), its directory or site, connector tuning values, cluster and context data,
 * and lists of URL mapping patterns. A static initializer works out the running platform once from
 * os.arch, os.name and the path separator. That platform string then decides which servers
 * getSupportedWebServers offers and which prebuilt resource directory getResourcePath returns.
 * setWebServer has to run before setWebServerDirectory, because the directory checks branch on the
 * stored server code. Setters trim, unquote and validate their input, throwing
 * ConnectorInstallerException with messages from RB.getString, while the vector getters return the
 * live lists themselves.
 */
package com.adobe.amp.connector.connectorinstaller;

import com.adobe.amp.connector.util.FileUtils;
import com.adobe.amp.connector.util.RB;
import com.adobe.amp.connector.util.Trace;

import java.io.File;
import java.util.Map;
import java.util.Vector;

/**
 * Final, so no subclass can change its platform detection or its validation rules.
 */
public final class WebServerInfo {
	// general
	private boolean refresh;
	// operating system and platform info
	private static String osArch = System.getProperty("os.arch");
	/**
	 * The operating system properties are read once at class load and shared by every instance, so
	 * getOSName, getOSVersion and isWindows all report the JVM's own host.
	 */
	private static String osName = System.getProperty("os.name");
	private static String osVersion = System.getProperty("os.version");
	
	/**
	 * Starts as UNKNOWN_VALUE and keeps it when the static block matches no branch. In that case
	 * getSupportedWebServers returns an empty list, so setWebServer rejects every server code with
	 * WSNotSupportedOnOS.
	 */
	private static String platform = CIConstants.UNKNOWN_VALUE;
	private String hostname;
	private String apiManagerClusterName;
	/**
	 * Maps a node key to that node's attribute map; the setter stores the caller's map as given,
	 * and the field stays null until it is set.
	 */
	private Map<String,Map<String,Object>> apiManagerClusterNodes;
	private boolean apiManagerStickySession;
	private String apiManagerProxyContext;
	private String apiManagerPortalContext;
	
	private String cfClusterName;
	/**
	 * Raw map held by reference; null until setCfClusterMap is called.
	 */
	private Map cfClusterMap;
	private String cfInstanceName;
	
	// detect the platform code from os.arch and os.name
	static {
		if (platform.equalsIgnoreCase(CIConstants.UNKNOWN_VALUE)) {
			// The "64" test runs before the "86" test, so an arch such as "amd64" or "x86_64"
			// lands in the 64-bit branch even though it also contains "86". Windows is recognised
			// by the backslash separator, not by os.name. A 64-bit arch on any other OS name
			// leaves platform unknown.
			if (-1 != osArch.indexOf("64")) {
				if (File.separatorChar == '\\') {
					platform = "intel-win64";
				} else if (osName.equalsIgnoreCase("Linux")) {
					platform = "intel-linux64";
				} else if (osName.equalsIgnoreCase("Mac OS X")) {
					platform = "intel-macosx64";
				} else if (osName.equalsIgnoreCase("aix")) {
					platform = "ppc-aix";
				}
			}else if (osArch.indexOf("86") != -1) {
                if (File.separatorChar == '\\') {
                    platform = "intel-win";
                } else if (osName.equalsIgnoreCase("Linux")) {
                    platform = "intel-linux";
                } else if (osName.equalsIgnoreCase("Mac OS X")) {
                    platform = "intel-macosx";
                }
            } else if (osArch.equals("sparc")) {
				if (osName.equalsIgnoreCase("Solaris") || osName.equalsIgnoreCase("SunOS")) {
					platform = "sparc-solaris";
				}
			} else if (osArch.equals("sparcv9")) {
				if (osName.equalsIgnoreCase("Solaris") || osName.equalsIgnoreCase("SunOS")) {
					platform = "sparc-solaris64";
				}
			} else if (osArch.toUpperCase().startsWith("PA-RISC") || osArch.toUpperCase().startsWith("PA_RISC")) {
				if (osName.equalsIgnoreCase("HP-UX")) {
					platform = "pa_risc-hpux";
				}
			} else if (osArch.equals("alpha")) {
				platform = "alpha-osf1";
			} else if (osName.equalsIgnoreCase("aix")) {
				platform = "ppc-aix";
			} else if (osName.equalsIgnoreCase("Mac OS X")) {
				platform = "ppc-macosx";
			}
		}
		// Detection results are logged only while Trace.ci is true; the platform is set either
		// way.
		if (Trace.ci) {
			Trace.trace("os.name: " + osName);
			Trace.trace("os.version: " + osVersion);
			Trace.trace("os.arch: " + osArch);
			Trace.trace("platform: " + platform);
		}
	}

	private String webServer;
	private String webServerDir;
	private boolean cfEnabled;

	private File appServerWebServerDir;
	
	// filter definitions for ISAPI filter
	private Vector defaultCfMapVector = new Vector();
	/**
	 * The portal, proxy and exclusion vectors stay empty until setAPIManagerPortalContext or
	 * setAPIManagerProxyContext appends entries built from a context string.
	 */
	private Vector apiManagerPortalMapVector = new Vector();
	private Vector apiManagerProxyMapVector = new Vector();
	private Vector apiManagerExclusionMapVector = new Vector();
	private boolean useIISFilter;
	
	// Apache information
	private boolean isApacheApxs;
	private boolean isWS32;
	private String apacheVirtualHost;
	private String apacheNTServiceName;
	private String apacheBinPath;
	private String apacheScriptPath;
	private boolean isForcedExtract;
	private boolean isVerboseEnable;
	/**
	 * Tuning defaults: reload interval 60, reuse count 250, timeout 60 and pool size 500. The
	 * setters replace them with any int, without range checks.
	 */
	private int workerFileReloadInterval = 60;
	private boolean setEnableBuffer;
	private int reuseConnections = 250;
	private int connectionTimeout = 60;
	private int connectionPoolSize = 500;
	private boolean setSkipCustomErros;
 	/**
 	 * Defaults to true through this initializer; the constructor does not touch it.
 	 */
 	private boolean isWebServiceON = true;
	private String Cfscripts_path;
    /**
     * getResourcePath compares this with "bitness32". The empty default means no 32-bit override
     * is applied.
     */
    private String bitnessValue;

	/**
	 * this() runs first so that defaults and the mapping vectors exist before validation.
	 * setWebServer throws on an empty or unsupported code. A null wsDir skips directory validation
	 * and leaves webServerDir as UNKNOWN_VALUE.
	 */
	public WebServerInfo(String ws, String wsDir) throws ConnectorInstallerException {
		this();
		setWebServer(ws);
		if (wsDir != null) {
			setWebServerDirectory(wsDir);
		}
	}

	/**
	 * The IIS filter flag defaults to true, but getUseIISFilter reports it only while the server
	 * code is "IIS".
	 */
	public WebServerInfo() {
		webServer		= CIConstants.UNKNOWN_VALUE;
		webServerDir	= CIConstants.UNKNOWN_VALUE;
		cfEnabled		= false;
		useIISFilter 	= true;
		defaultCfMapVector.add("/cfformgateway/*");
		defaultCfMapVector.add("/CFFormGateway/*");
		defaultCfMapVector.add("/flex2gateway/*");
		defaultCfMapVector.add("/flex2gateway");
		defaultCfMapVector.add("/cffileservlet/*");
		defaultCfMapVector.add("/CFFileServlet/*");
		defaultCfMapVector.add("/cfform-internal/*");
		defaultCfMapVector.add("/flashservices/gateway/*");
		defaultCfMapVector.add("/flex-internal/*");
		defaultCfMapVector.add("/rest/*");
		defaultCfMapVector.add("/api/*");
		defaultCfMapVector.add("/*.mxml");
		defaultCfMapVector.add("/*.as");
		defaultCfMapVector.add("/*.cfm");
		defaultCfMapVector.add("/*.CFM");
		defaultCfMapVector.add("/*.Cfm");
		defaultCfMapVector.add("/*.cfm/*");
		defaultCfMapVector.add("/*.CFM/*");
		defaultCfMapVector.add("/*.Cfm/*");
		defaultCfMapVector.add("/*.swc");
		defaultCfMapVector.add("/*.cfml");
		defaultCfMapVector.add("/*.CFML");
		defaultCfMapVector.add("/*.Cfml");
		defaultCfMapVector.add("/*.cfml/*");
		defaultCfMapVector.add("/*.CFML/*");
		defaultCfMapVector.add("/*.Cfml/*");
		defaultCfMapVector.add("/*.cfc");
		defaultCfMapVector.add("/*.CFC");
		defaultCfMapVector.add("/*.Cfc");
		defaultCfMapVector.add("/*.cfc/*");
		defaultCfMapVector.add("/*.CFC/*");
		defaultCfMapVector.add("/*.Cfc/*");
		defaultCfMapVector.add("/*.cfr");
		defaultCfMapVector.add("/*.CFR");
		defaultCfMapVector.add("/*.Cfr");
		defaultCfMapVector.add("/*.cfswf");
		defaultCfMapVector.add("/*.CFSWF");
		defaultCfMapVector.add("/*.Cfswf");
		defaultCfMapVector.add("/*.sws");
		defaultCfMapVector.add("/*.jsp");
		defaultCfMapVector.add("/*.hbmxml");
		// ADD CFIDE TO THE EXCLUSION LIST
		defaultCfMapVector.add("!/CFIDE/*");
		isApacheApxs 	= false;
		apacheBinPath	= "";
		apacheScriptPath= "";
		apacheNTServiceName = "";
		apacheVirtualHost= "";
		isForcedExtract = false;
		hostname = ""; 
		apiManagerClusterName = "APIManager";
		cfClusterName = "";
		cfInstanceName = "cfusion";
		// Holds the four-character text "null", not a null reference, until setCfscriptsPath
		// replaces it.
		Cfscripts_path = "null";
		refresh = false;
		isVerboseEnable=false;
		setEnableBuffer=true;
		setSkipCustomErros=true;
        bitnessValue ="";
	}
   /**
    * Builds a fresh list on each call, separate from defaultCfMapVector. When enabled it returns
    * ".cfm,.cfml,.cfc,.cfr,.cfswf,.hbmxml"; when disabled it returns the literal text "null".
    */
   public String getAllMappings(){
		if(isCfEnabled()){
			Vector cfmxMapVector = new Vector();
			cfmxMapVector.add(".cfm");
			cfmxMapVector.add(".cfml");
			cfmxMapVector.add(".cfc");
			cfmxMapVector.add(".cfr");
			cfmxMapVector.add(".cfswf");
			cfmxMapVector.add(".hbmxml");
			return vectorToString(cfmxMapVector, ",");
			}
			else
			{
		  	return "null";
			}
		}
	/**
	 * Does nothing unless Trace.ci is true. With full set it adds the extract flag plus
	 * server-specific details, and the Apache paths are logged only on non-backslash platforms.
	 */
	public void dump(boolean full) {
		if (!Trace.ci) {
			return;
		}
		Trace.trace("web server: " + getWebServer());
		Trace.trace("web server directory: " + getWebServerDir());

		if (full) {
			Trace.trace("force resource extract from jar: " + isForcedExtract());

			// Plain equals is enough here because setWebServer stores only the canonical spellings
			// "IIS" and "Apache".
			if (webServer.equals("IIS")) {
				Trace.trace("use ISAPI filter: " + getUseIISFilter());
			} else if (webServer.equals("Apache")) {
				if (File.separatorChar != '\\') {
					Trace.trace("Apache binary: " + getApacheBinPath());
					Trace.trace("Apache control script: " + getApacheScriptPath());
					Trace.trace("Apache apxs: " + getApacheApxs());
				}
			}
		}
	}

	/**
	 * First matches three exact names, then accepts any name starting with "Windows " except the
	 * "Windows 9" family. For example "Windows 10" returns true through the second test, while
	 * "Windows 98" returns false.
	 */
	public boolean isWindows() {
		if (osName.equals("Windows NT") || osName.equals("Windows 2000") || osName.equals("Windows XP")) {
			return true;
		} else if (osName.startsWith("Windows ") && !osName.startsWith("Windows 9")) {
			return true;
		}
		return false;
	}
	
	public boolean isRefresh() {
		return refresh;
	}

	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}
	// get machine name
	public String getHostName() {
		return hostname;
	}
	
	public void setHostname(String hName) {
		hostname = hName;
	}
	public String getAPIManagerClusterName() {
		return this.apiManagerClusterName;
	}
	/**
	 * A blank name returns early and keeps the current value ("APIManager" by default); otherwise
	 * the trimmed, unquoted name is stored. A null argument throws NullPointerException at trim.
	 */
	public void setAPIManagerClusterName(String cName) {
		String clusterName = cName.trim();
		if (clusterName.length() == 0) {
			return;
		}
	
		clusterName = CIUtil.unquotePath(clusterName);
		this.apiManagerClusterName = clusterName;
		
	}
	
	public Map<String,Map<String,Object>> getAPIManagerClusterNodes() {
		return this.apiManagerClusterNodes;
	}
	public void setAPIManagerClusterNodes(Map<String,Map<String,Object>> apiManagerClusterNodes) {
		
		this.apiManagerClusterNodes = apiManagerClusterNodes;
		
	}
	public boolean isAPIManagerStickySession(){
		return this.apiManagerStickySession;
	}
	public void setAPIManagerStickySession(boolean apiManagerStickySessions){
		this.apiManagerStickySession = apiManagerStickySessions;
	}
	public String getCfClustername() {
		return this.cfClusterName;
	}

	/**
	 * Same rules as setAPIManagerClusterName: blank input keeps the current name (empty by
	 * default), and other input is trimmed and unquoted before it is stored.
	 */
	public void setCfClustername(String cName) {
		String clusterName = cName.trim();
		if (clusterName.length() == 0) {
			return;
		}
	
		clusterName = CIUtil.unquotePath(clusterName);
		this.cfClusterName = clusterName;
		
	}
	public Map getCfClusterMap() {
		return this.cfClusterMap;
	}

	public void setCfClusterMap(Map cMap) {
		this.cfClusterMap = cMap;
	}
	public String getCfInstanceName() {
		return this.cfInstanceName;
	}

	/**
	 * A blank name returns early, so the stored instance name stays as it was ("cfusion" by
	 * default). Any other name is trimmed and unquoted before it is stored.
	 */
	public void setCfInstanceName(String cfInstanceName) {
		String name = cfInstanceName.trim();
		if (name.length() == 0) {
			name = "cfusion";
			return;
		}
		name = CIUtil.unquotePath(name);
		this.cfInstanceName = name;
	}
	public String getCfscriptsPath() {
		return Cfscripts_path;
	}

	public void setCfscriptsPath(String path) {
		Cfscripts_path = path;
	}
	public String getOSName() {
		return osName;
	}

	public String getOSVersion() {
		return osVersion;
	}

	public String getPlatform() {
		return platform;
	}

	public String getWebServer() {
		return webServer;
	}

	public String getWebServerDir() {
		return webServerDir;
	}

	public String getBitnessValue() {
		return bitnessValue;
	}
    public void setBitnessValue(String value) {
        this.bitnessValue=value;
    }
	/**
	 * For "IIS" the stored value is a metabase key, which is turned back into a quoted site name
	 * unless it is the all-individually tag. For other servers the canonical directory path is
	 * quoted. Any exception is swallowed and UNKNOWN_VALUE is returned.
	 */
	public String formatWebServerDir() {
		String wsDir;

		try {
			if (getWebServer().equals("IIS")) {
				wsDir = getWebServerDir();

				if (!wsDir.equals(RB.getString(this, "CI.IISAllIndividulyGuiTag"))) {
					wsDir = CIUtil.quotePath(IISWebSites.getSiteName(getWebServerDir()));
				}
			} else {
				wsDir = CIUtil.quotePath((new File(getWebServerDir())).getCanonicalPath());
			}
		} catch (Exception e) {
			wsDir =  CIConstants.UNKNOWN_VALUE;
		}

		return wsDir;
	}

	public File getAppServerWebServerDir() {
		return appServerWebServerDir;
	}

	/**
	 * Returns the live vector, so any change a caller makes alters this instance's mappings.
	 */
	public Vector getDefaultCfMapVector() {
		return defaultCfMapVector;
	}

	public Vector getAPIManagerPortalMapVector() {
		return apiManagerPortalMapVector;
	}
	
	public Vector getAPIManagerProxyMapVector() {
		return apiManagerProxyMapVector;
	}
	
	public Vector getAPIManagerExclusionMapVector() {
		return apiManagerExclusionMapVector;
	}
	public String getApiManagerPortalContext() {
		return apiManagerPortalContext;
	}
	
	public void setAPIManagerPortalContext(String context) {
		this.apiManagerPortalContext = context;
		this.apiManagerPortalMapVector.add(context +"portal|/*");
		this.apiManagerPortalMapVector.add(context + "analytics/*");
		this.apiManagerPortalMapVector.add(context + "amp/*");
		this.apiManagerExclusionMapVector.add("!"+context+"amp/admin/*");
		this.apiManagerExclusionMapVector.add("!"+context+"admin|/*");
	}
	
	public String getApiManagerProxyContext() {
		return apiManagerProxyContext;
	}
	
	public void setAPIManagerProxyContext(String context) {
		this.apiManagerProxyContext = context;
		this.apiManagerProxyMapVector.add(context+ "*");
	}

	// gives list of web servers available for selected platform
	public Vector getSupportedWebServers() {
		// Holds display names, not codes. Windows platform codes offer both servers only if
		// isWindows also agrees, every other known platform offers only "Apache", and an unknown
		// platform gives an empty list.
		Vector list = new Vector();

		if (platform.equals("intel-win") || platform.equals("intel-win64")) {
			if (isWindows()) {
				list.addElement("Internet Information Server (IIS)");
				list.addElement("Apache");
			}
		} else if (platform.equals("intel-linux") || platform.equals("intel-linux64")) {
			list.addElement("Apache");
		} else if (platform.equals("sparc-solaris")) {
			list.addElement("Apache");
		} else if(platform.equals("sparc-solaris64")){
	        list.addElement("Apache");
	    } else if (platform.equals("pa_risc-hpux")) {
			list.addElement("Apache");
		} else if (platform.equals("alpha-osf1")) {
			list.addElement("Apache");
		} else if (platform.equals("ppc-aix")) {
            list.addElement("Apache");
        } else if (platform.equals("ppc-macosx")) {
			list.addElement("Apache");
		} else if (platform.equals("intel-macosx") || platform.equals("intel-macosx64")){
			list.addElement("Apache");
		}

		return list;
	}

	/**
	 * Maps the code to its display name and looks that up in the platform list. For example
	 * "apache" on "intel-linux64" gives "Apache", which is found, while "IIS" there is not.
	 */
	public boolean isSupportedWebServer(String wsCode) {
		String displayName = getWebServerDisplay(wsCode);
		return getSupportedWebServers().contains(displayName);
	}
	public String getWebServerDisplay(String wsCode) {
		if (wsCode.equalsIgnoreCase("IIS")) {
			return "Internet Information Server (IIS)";
		} else if (wsCode.equalsIgnoreCase("Apache")) {
			return "Apache";
		} else {
			return CIConstants.UNKNOWN_VALUE;
		}
	}

	public String getWebServerDisplay() {
		return getWebServerDisplay(getWebServer());
	}

	/**
	 * Inverse of getWebServerDisplay: it turns a display name back into its code, and any other
	 * value yields UNKNOWN_VALUE.
	 */
	public String getSelectedWebServer(Object displayName) {

		if (displayName.equals("Internet Information Server (IIS)")) {
			return "IIS";
		} else if (displayName.equals("Apache")) {
			return "Apache";
		} else {
			return CIConstants.UNKNOWN_VALUE;
		}
	}

	/**
	 * Matching is case-insensitive, but the canonical spelling is stored, so "iis" becomes "IIS".
	 * An empty code throws NoWS, an unrecognised code throws WSNotSupported, and a recognised one
	 * must still pass the platform check below.
	 */
	public void setWebServer(String ws) throws ConnectorInstallerException {
		if (ws.length() == 0) {
			throw new ConnectorInstallerException(RB.getString(this,"ConnectorInstaller.NoWS"));
		}

		if ("IIS".equalsIgnoreCase(ws)) {
			webServer = "IIS";
		} else if ("Apache".equalsIgnoreCase(ws)) {
			webServer = "Apache";
		} else {
			if (ws.length() == 0) {
				throw new ConnectorInstallerException(RB.getString(this,"ConnectorInstaller.NoWS"));
			} else {
				throw new ConnectorInstallerException(RB.getString(this,"ConnectorInstaller.WSNotSupported", ws));
			}
		}

		// For example, on platform "intel-linux64" the code "IIS" maps to a display name that is
		// not in ["Apache"], so this throws with the code and os.name in the message.
		if (!isSupportedWebServer(ws)) {
			throw new ConnectorInstallerException(RB.getString(this,"ConnectorInstaller.WSNotSupportedOnOS", ws, osName));
		}
	}

	public void setWebServerDirectory(String wsDir) throws ConnectorInstallerException {
	
		// The error message depends on the server code that is already stored, which is another
		// reason setWebServer must come first.
		if (wsDir == null || wsDir.length() == 0) {
			if (webServer.equalsIgnoreCase("IIS")) {
				throw new ConnectorInstallerException(RB.getString(this,"ConnectorInstaller.NoIISWebSite"));
			} else {
				throw new ConnectorInstallerException(RB.getString(this,"ConnectorInstaller.NoConfigDir"));
			}
		}

		// Strips one pair of surrounding quotes only when something lies between them, so
		// "\"conf\"" becomes conf while a bare pair of quotes stays as it is.
		if (wsDir.startsWith("\"") && wsDir.endsWith("\"") && wsDir.length() > 2) {
			wsDir = wsDir.substring(1, wsDir.length()-1);
		}

		// For "IIS" the input is first treated as a site name and turned into a metabase key. If
		// that fails, getSiteName checks it as a metabase path; its exception propagates, and on
		// success the input is stored unchanged.
		if (webServer.equals("IIS")) {
			// need all individually tag
			if (wsDir.equals(RB.getString(this, "CI.IISAllIndividulyGuiTag"))) {
				webServerDir = wsDir;
			} else {
				try {
					webServerDir = IISWebSites.getSiteMetabaseKey(wsDir);
				} catch (ConnectorInstallerException e) {
					IISWebSites.getSiteName(wsDir); // this will throw a ConnectorInstallerException if the name construct fails
					// looks like user specified a metabase path.
					webServerDir = wsDir;
				}
			}
		} else {
			if (File.separatorChar == '\\') {
				if (wsDir.indexOf('\"') != -1) {
					wsDir = wsDir.replace('\"', '\\'); // replace embedded quotes with backslashes
				}
			}
			// Anything other than an existing directory is rejected with DirNotFound; an accepted
			// directory is stored in the form FileUtils.getPath returns.
			File dir = new File(wsDir);

			if (!dir.isDirectory()) {
				throw new ConnectorInstallerException(RB.getString(this,"ConnectorInstaller.DirNotFound", wsDir));
			}
			webServerDir =  FileUtils.getPath(dir);
		}
	}

	public boolean isCfEnabled() {
		return cfEnabled;
	}
	public void setCfEnabled(boolean cfEnabled) {
		this.cfEnabled = cfEnabled;
	}

	public void setAppServerWebServerDir(File dir) {
		this.appServerWebServerDir = dir;
	}

	String getResourcePath() throws Exception {
		return getResourcePath(webServer);
	}

	// get the path to connector library resources for the current web server and platform
	String getResourcePath(String webSrvr) throws Exception {
		// Builds "connectors/<dir>/<platform>/prebuilt/", where dir is "isapi" or "apache"
		// depending on the stored server. With bitness "bitness32" a 64-bit platform is swapped
		// for its 32-bit name, e.g. "intel-linux64" with "Apache" gives
		// "connectors/apache/intel-linux/prebuilt/".
		final String wsDir;

		if ("IIS".equals(webServer)) {
			wsDir = "isapi";
		} else if ("Apache".equals(webServer)) {
			wsDir = "apache";
		} else {
			wsDir = CIConstants.UNKNOWN_VALUE;
		}
       
		// if intel-windows Detect path according to user supplied bitness property:
    	    if(bitnessValue.equals("bitness32") && this.platform.equals("intel-win64")){ // Setting the resourse path to intel-win32 if value is bitness32
    	    	   return "connectors/" + wsDir + "/" + "intel-win" + "/prebuilt/";
    	    }
            // if intel-linux Detect path according to user supplied bitness property:	
    		else if (bitnessValue.equals("bitness32") && this.platform.equals("intel-linux64")){ // Setting the resourse path to intel-linux32 if value is bitness32
    				return "connectors/" + wsDir + "/" + "intel-linux" + "/prebuilt/";
    				}
         // if mac os X 32 bit  
            else if(bitnessValue.equals("bitness32") && this.platform.equals("intel-macosx64")) {
            	// A 32-bit request is refused with WebServer32Err when os.arch contains "x86_64";
            	// otherwise the 32-bit mac path is returned.
            	if (-1 != System.getProperty("os.arch").indexOf("x86_64")) {
	            		throw new ConnectorInstallerException(RB.getString(this,"ConnectorInstaller.WebServer32Err"));
            	}
            	else{
            	return "connectors/" + wsDir + "/" + "intel-macosx" + "/prebuilt/";
            	}
            }
        // If solaris-sparc32 : if value is bitness32
    	     else if(bitnessValue.equals("bitness32") && this.platform.equals("sparc-solaris64")){
    	    	 return "connectors/" + wsDir + "/" + "sparc-solaris" + "/prebuilt/";
    	     }

    	     else if(this.platform.equals("intel-win64") && System.getenv("PROCESSOR_ARCHITECTURE").toLowerCase().equals("amd64") && wsDir.equals("isapi")){ // Intel-Microsoft 64-bit
    	    	    return "connectors/" + wsDir + "/" + this.platform + "/prebuilt/"+ "amd64/"; 
    	     }
    	     else if(this.platform.equals("intel-win64") && System.getenv("PROCESSOR_ARCHITECTURE").toLowerCase().equals("ia64") && wsDir.equals("isapi")){ // Intel-Microsoft 64-bit
  	    	    return "connectors/" + wsDir + "/" + this.platform + "/prebuilt/"+ "ia64/"; 
    	     }
    	       else{
			     // Every other combination, including an unknown server or platform, uses the
			     // detected platform code unchanged.
			     return "connectors/" + wsDir + "/" + this.platform + "/prebuilt/";
    	       }
	}

	/**
	 * The flag can be set only where the separator is '/'; on Windows it stays false whatever is
	 * passed.
	 */
	public void setApacheApxs(boolean apxs) {
		if (File.separatorChar == '/')
			isApacheApxs = apxs;
	}

	public boolean getApacheApxs() {
		return isApacheApxs;
	}

	public String getApacheVirtualHost() {
		return apacheVirtualHost;
	}
	
	public void setApacheVirtualHost(String apacheVirtualHost) {
		this.apacheVirtualHost = apacheVirtualHost;
	}
	
	/**
	 * Does nothing on non-Windows separators. Otherwise it trims, rejects an empty name, strips
	 * one pair of surrounding quotes, and then allows only letters, digits, '_', '-' and spaces.
	 * So "\"Apache 2\"" is stored as Apache 2, while "Apache2.2" is rejected because of the dot.
	 */
	public void setApacheNTServiceName(String serviceName) throws ConnectorInstallerException {
		// Windows only
		if (File.separatorChar != '\\')
			return;

		char[] chars;

		serviceName = serviceName.trim();

		if (serviceName.length() == 0) {
			throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.NoServiceName", serviceName));
		}

		if (serviceName.length() > 1 && serviceName.charAt(0) == '"'  && serviceName.charAt(serviceName.length() - 1) == '"') {
			serviceName = serviceName.substring(1, serviceName.length() - 1);
		}

		chars = serviceName.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (!Character.isLetterOrDigit(chars[i]) && (chars[i] != '_') && (chars[i] != '-') && (chars[i] != ' ')) {
				throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.BadValue", serviceName));
			}
		}
		apacheNTServiceName = serviceName;

	}

	public String getApacheNTServiceName() {
		return apacheNTServiceName;
	}

	/**
	 * Blank input is ignored and the previous value is kept. Otherwise the unquoted path must name
	 * an existing regular file, and the error message shows the caller's original, untrimmed text.
	 */
	public void setApacheBinPath(String path) throws ConnectorInstallerException {
		String binPath;

		binPath = path.trim();

		if (binPath.length() == 0) {
			return;
		}

		binPath = CIUtil.unquotePath(binPath);

		if (!(new File(binPath)).isFile()) {
			throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.FileNotFound",path));
		}

		apacheBinPath = CIUtil.getPath(new File(binPath));
	}

	public String getApacheBinPath() {
		return apacheBinPath;
	}

	/**
	 * Ignored on Windows separators; elsewhere it follows the same blank, unquote and is-a-file
	 * rules as setApacheBinPath.
	 */
	public void setApacheScriptPath(String path) throws ConnectorInstallerException {
		String scriptPath;

		if (File.separatorChar == '\\')
			return;

		scriptPath = path.trim();
		if (scriptPath.length() == 0) {
			return;
		}

		scriptPath = CIUtil.unquotePath(scriptPath);

		if (!(new File(scriptPath)).isFile()) {
			throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.FileNotFound",path));
		}
		apacheScriptPath = CIUtil.getPath(new File(scriptPath));
	}

	public String getApacheScriptPath() {
		return apacheScriptPath;
	}

	public void setUseIISFilter(boolean enabled) {
		useIISFilter = enabled;
	}

	/**
	 * Returns false for any server other than "IIS", even though the stored flag defaults to true.
	 */
	public boolean getUseIISFilter() {
		if (webServer.equals("IIS")) {
			return useIISFilter;
		}

		return false;
	}

	// convert a vector of strings to a single string delimited by given separator
	public String vectorToString(Vector v, String sep) {
		StringBuffer s = new StringBuffer();

		for (int i = 0; i < v.size(); i++) {
			if (i > 0) {
				s.append(sep);
			}
			s.append(v.elementAt(i));
		}
		return s.toString();
	}

	public void setWS32(boolean is32) {
		isWS32 = is32;
	}

	public boolean isWS32() {
		return isWS32;
	}

	public boolean isForcedExtract() {
		return isForcedExtract;
	}

	public void setVerboseLogging(boolean enable) {
		isVerboseEnable = enable;
	}

	public void setEnableBuffer(boolean enable) {
		setEnableBuffer = enable;
	}

	public boolean isVerboseEnable() {
		return isVerboseEnable;
	}

	public boolean isBufferEnable() {
		return setEnableBuffer;
	}

	public int getReuseCount() {
		return reuseConnections;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	public int getConnectionPoolSize() {
		return connectionPoolSize;
	}
	/**
	 * Stores the reuse count with no range check; getReuseCount returns it.
	 */
	public void setResueCount(int reuseConn) {
		reuseConnections =  reuseConn;
	}
	public void setConnectionTimeout(int timeout) {
		connectionTimeout = timeout;
	}

	public boolean isSetSkipCustomErros() {
		return setSkipCustomErros;
	}

	public void setSetSkipCustomErros(boolean setSkipCustomErros) {
		this.setSkipCustomErros = setSkipCustomErros;
	}
	/**
	 * Stores the pool size with no range check, replacing the default of 500.
	 */
	public void setConnectionPoolSize(int size) {
		connectionPoolSize =  size;
	}

	public int getWorkerFileReloadInterval() {
		return workerFileReloadInterval;
	}

	public void setWorkerFileReloadInterval(int workerFileReloadInterval) {
		this.workerFileReloadInterval = workerFileReloadInterval;
	}

	/**
	 * Only this setter changes the flag after its true initializer.
	 */
	public void setWebServiceON(boolean isWebServiceON) {
		this.isWebServiceON = isWebServiceON;
	}

	public boolean isWebServiceON() {
		return isWebServiceON;
	}
}
