/*
 * Installs, removes and restarts an ISAPI redirector connector for IIS, where the site key "0" is
 * handled as the global, all-sites entry. installConnector checks the version, the IIS admin
 * service and the site's current state, then extracts the DLL into a new app-server directory. On
 * IIS 7 and later it runs an external appcmd helper; on earlier versions it sets virtual
 * directories, script maps, MIME types, filters and web service extensions through Win32Handler.
 * It then writes the worker, redirector and property files and may restart W3SVC. removeConnector
 * mirrors this, and some helpers briefly swap the shared wsInfo field to the global entry,
 * restoring it in a finally block.
 */
package com.adobe.amp.connector.connectorinstaller;

import com.adobe.amp.connector.util.OrderedProperties;
import com.adobe.amp.connector.util.RB;
import com.adobe.amp.connector.util.Trace;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Builds on WebServerInstaller, whose wsInfo, jrunInfo, wsMajorVer and version strings it reads
 * and sometimes swaps. Every IIS change goes through the Win32Handler in handler or through the
 * external helper.
 */
public class IISInstaller extends WebServerInstaller
{
	/**
	 * ISAPI filter name, set and cleared at the metabase path "/" plus the site key, for example
	 * "/0" for global or "/3" for one site.
	 */
	private static final String APPSERVER_FILTER_NAME = "ApiManager";
	private static final String APPSERVER_FILTER_DESC = "Adobe API Manaerg";	
	
	/**
	 * Base name for IIS 6 web service extensions; setWebServiceExtension appends "_" and the site
	 * key, so site 2 gives "ApiManager_2".
	 */
	private static final String APPSERVER_WEBSVCEXT_NAME = "ApiManager";
	private static final String APPSERVER_APP_TAG = "Adobe API Manager";	
	private static final String APPSERVER_GROUP_ID = "MACRSRV";
	
	/**
	 * Quoted display name, used only in log and error text; the service calls themselves use
	 * W3SVC_SERVICE_NAME.
	 */
	private static final String SERVICE_DISPLAY_NAME = "\"World Wide Web Publishing Service\"";
	private static final String W3SVC_SERVICE_NAME = "W3SVC";
	/**
	 * Queried before install and removal; a service that is both disabled and stopped aborts
	 * either operation.
	 */
	private static final String IISADMIN_SERVICE_NAME = "IISAdmin";

	/**
	 * Alias of the virtual directory that points at the app-server directory; it also forms the
	 * redirector extension_uri "/jakarta/isapi_redirect.dll".
	 */
	private static final String APPSERVER_SCRIPTS_DIR = "jakarta";
	private static final String CFSCRIPTS_DIR = "cf_scripts";
	
	/**
	 * isValidVersion accepts any major version at or above this, so IIS 5, 6, 7 and later pass.
	 */
	private static final int IIS_VERSION_MAJOR_MIN = 5;
	private static final String VERSIONS_SUPPORTED = "Greater than 5.x";
    protected final static String IIS_CONNECTORS =    "isapi_redirect.dll";
	
	/**
	 * Native IIS operations; callers treat 0 as success and a negative value as failure, and
	 * several of them let a positive value pass without logging.
	 */
	protected Win32Handler handler;
	/**
	 * When true, web service extension entries are registered on install and cleared on removal
	 * for the pre-7 path.
	 */
	private boolean isIIS6 = false;
	/**
	 * Each entry is "extension,MIME type" and is passed whole to handler.addMimeType; setMimeType
	 * applies them only below IIS 7.
	 */
	private Vector mimetypes = new Vector();	

		
    //---------------------------------------------------------------------
    //
    IISInstaller()
    throws ConnectorInstallerException, IOException
    {		
		supportedVersionStr = VERSIONS_SUPPORTED;
		// Version data comes from static IISWebSites calls, so it describes the local IIS install
		// and not wsInfo.
		wsMajorVer = IISWebSites.getIISMajorVer();
		wsMinorVer = IISWebSites.getIISMinorVer();					
		wsVersionStr = IISWebSites.getIISVersionStr();
		isIIS6 = IISWebSites.isIIS6();			
		handler = new Win32Handler();
		mimetypes.add(".air,application/vnd.adobe.air-application-installer-package+zip");
		mimetypes.add(".flv,video/x-flv");	
    }
	
	/**
	 * Both child-process pipes are drained so the helper cannot block on a full output buffer
	 * while waitFor is pending.
	 */
	private void consumeStreams(Process p)
	{
		consumeStream(p.getInputStream(),false);
		consumeStream(p.getErrorStream(),true);
	}
	
	private void consumeStream(final InputStream in, boolean log)
	{
		// One background thread per stream copies 512-byte chunks to System.out until end of
		// stream or an IOException, then closes the stream; both the output and error streams are
		// printed the same way.
		new Thread(new Runnable(){

		public void run()
		{
			byte[] buff = new byte[512];
			int read;
			String data = null;
			try
			{
				while((read = in.read(buff))!=-1)
				{
					data = new String(buff,0,read);
					System.out.println(data);
				}
			}
			catch(IOException e){}
			finally
			{
				try{in.close();}catch(IOException e){}
			}
		}}).start();
	}
    //---------------------------------------------------------------------	
    //
    public void installConnector()
    throws Exception
    {
    	// Restarts IIS afterwards only if W3SVC is running at the time of the call.
    	installConnector(getStateWS().isStarted());
    }

    //---------------------------------------------------------------------
    //
	private int executeCommand(String[] cmd)
	{
		Runtime r = Runtime.getRuntime();
		try
		{		
			Process p = r.exec(cmd);
			consumeStreams(p);
			// waitFor must finish first, because exitValue throws if the process is still running.
			p.waitFor();
			if(p.exitValue()!=0)
			{
				CIUtil.logDebug("Error while configuring connector for IIS. Make sure you have administrator privileges");
				System.out.println("Error while configuring connector for IIS. Make sure you have administrator privileges");
				return -1;
			}
			p.destroy();
			return 0;
		}
		catch(IOException e)
		{
			return -1;
		}
		catch(InterruptedException e)
		{
			return -1;
		}		
	}

    /**
     * Validates, extracts the DLL, configures IIS by version, then writes the connector files and
     * property entry. An early return or a false result from the IIS 7 path skips the file step.
     */
    public void installConnector(boolean bRestart)
    throws Exception
    {
		if ( ! isValidVersion() )
		{
			throw new WSVersionNotSupportedException(
				RB.getString(this, "ConnectorInstaller.WSVersionNotSupported", 
				wsVersionStr, supportedVersionStr));
		}

		// On IIS 7 and later, checkWindowsOptions must confirm the needed handlers before anything
		// is changed.
		if(wsMajorVer >= 7)
		{
			//test on iis7 to make sure that certain handlers are installed		
			if(!handler.checkWindowsOptions())
			{
				throw new WSVersionNotSupportedException(
				RB.getString(this, "ConnectorInstaller.IISISAPIErr"));			
			}
		}
		
		// Check the iis admin service
		WebServerState adminSvcState = getNTServiceState(IISADMIN_SERVICE_NAME);
		// Only a service that is both disabled and stopped is rejected; a disabled service that is
		// still running lets installation continue.
		if (adminSvcState.isDisabled() && adminSvcState.isStopped())
		{
			throw new ConnectorInstallerException(RB.getString(this, "CI.IISAdminServiceDisabled"));
		}

		// Bitness: platform "intel-win64" with a non-32-bit server gives "bitness64"; platform
		// "intel-win" or a 32-bit server gives "bitness32". Any other case, such as a null
		// platform with isWS32 false, leaves the value unchanged.
		if(wsInfo.getPlatform() != null && (wsInfo.getPlatform().equals("intel-win64") && (wsInfo.isWS32() == false)))
		{
			wsInfo.setBitnessValue("bitness64");
		}
		else if(("intel-win".equals(wsInfo.getPlatform()) || wsInfo.isWS32() == true))
		{
			wsInfo.setBitnessValue("bitness32");
		}
		PropertyFileEditor propEditor = new PropertyFileEditor();
		// A non-null result means this site or the global entry already has a saved configuration;
		// both install paths branch on it.
		WebServerInfo oldWsInfo = propEditor.findEntry(wsInfo);
		IISWebSites webSites = new IISWebSites(propEditor, true);
		boolean isConfigurable = false;
		// A site found among the configurable sites skips the checks below. Otherwise a match
		// among the configured sites or the unconfigurable sites aborts. A site in none of the
		// three lists still proceeds.
		ListIterator iter = webSites.getConfigurable().listIterator();
		while (iter.hasNext())
		{
			WebSite site = (WebSite) iter.next();
			if (wsInfo.getWebServerDir().equals(site.getMetabaseKey()))
			{
				isConfigurable = true;
				break;
			}
		}
		
		if (!isConfigurable)
		{
			iter = webSites.getConfigured().listIterator();
			while (iter.hasNext())
			{
				WebSite site = (WebSite) iter.next();
				if(wsInfo.getWebServerDir().equals(site.getMetabaseKey()))
				{
					throw new ConnectorInstallerException(RB.getString(this, "CI.WebServerAlreadyConfigured"));
				}
			}
			
			iter = webSites.getUnconfigurable().listIterator();
			while (iter.hasNext())
			{
				WebSite site = (WebSite) iter.next();
				if(wsInfo.getWebServerDir().equals(site.getMetabaseKey()))
				{
					throw new ConnectorInstallerException(RB.getString(this, "CI.WebServerUnconfigurable"));
				}
			}
		}
		
		// The new directory receives the extracted DLL; force comes from wsInfo.isForcedExtract so
		// an existing DLL can be overwritten.
		File jrunWsDir = createAppServerWsDir();
		try
		{
			copyFiles(jrunWsDir, wsInfo.isForcedExtract());
		}
		catch (Exception e)
		{
			throw e;
		}

		// Full DLL path, for example <newdir>\isapi_redirect.dll, written into script maps,
		// filters and helper arguments.
		String connectorPath = jrunWsDir + File.separator + getConnectorName();
		// Stays true on pre-7 servers; the IIS 7 path can return false, which sends control to
		// removeAppServerWsDir instead of writing files.
		boolean needAppServerWsDir = true;
		if (wsMajorVer >= 7)
		{
			
			needAppServerWsDir = installIIS7Connector(propEditor,oldWsInfo,webSites,connectorPath);
		}
        else
        {
            // Pre-7 with a saved entry: a global entry with the same filter mode is reapplied to
            // unconfigured sites from the old directory, and the method returns before any
            // property files are written. Any other saved entry is an error.
            if (oldWsInfo != null)
            {
				if(oldWsInfo.getWebServerDir().equals("0"))
				{
					if(oldWsInfo.getUseIISFilter() == wsInfo.getUseIISFilter())
					{
						// All sites already configured
						// Re-configure all sites	
						setAllVirtualDirectoriesForJRun(webSites, oldWsInfo.getAppServerWebServerDir(), oldWsInfo.getCfscriptsPath());
						if(oldWsInfo.isCfEnabled())
						{
							setAllScriptMaps(webSites, oldWsInfo.getAllMappings(), connectorPath);
						}
						setAllMimeType(webSites,mimetypes);
						return;
					}
					else
					{
						throw new ConnectorInstallerException(
						RB.getString(this, "CI.IISGlobalAlreadyConfigured", RB.getString(this, "CI.IISAllSitesGuiTag")));					
					}				
				}
				else
				{
	                throw new ConnectorInstallerException(RB.getString(this, "CI.WebServerAlreadyConfigured"));
				}
            }

            // The site is first taken out of the global configuration (virtual directories and
            // filter). Errors there are ignored so the site-level setup can still go ahead.
            if (webSites.isConfiguredUnderGlobal(wsInfo.getWebServerDir()))
            {
                try
                {
                    removeSiteFromGlobal(propEditor, wsInfo.getWebServerDir());
                }
                catch (ConnectorInstallerException e)
                {
                    // Clean up as much as possible
                    // Do not reverse operations
                }
            }

			String siteNum = wsInfo.getWebServerDir();
			// Global install: virtual directories, script maps and MIME types go to every
			// unconfigured site.
			if(wsInfo.getWebServerDir().equals("0"))
			{
				setAllVirtualDirectoriesForJRun(webSites, jrunWsDir, wsInfo.getCfscriptsPath());
				if (wsInfo.isCfEnabled())
				{
					setAllScriptMaps(webSites, wsInfo.getAllMappings(), connectorPath);
				}
				setAllMimeType(webSites,mimetypes);

				// If some sites are already configured, filters go onto each unconfigured site
				// that has no saved entry, so that configured sites keep their own filters.
				// Otherwise one filter at "/0" covers every site.
				if(webSites.getConfigured().size() > 0)
				{				
					setAllFiltersAtSiteLevel(webSites.getUnconfigured(),connectorPath, propEditor);
				}
				else
				{
					int iRet = handler.setIISJrunFilter("/"+siteNum, APPSERVER_FILTER_NAME, APPSERVER_FILTER_DESC, connectorPath);
					if (iRet != 0)
					{
						throw new ConnectorInstallerException(
						RB.getString(this, "CI.IISCreateFilterErr", APPSERVER_FILTER_NAME, getSiteDisplayStr(siteNum)));
					}
					CIUtil.logDebug("Created " + APPSERVER_FILTER_NAME + " for site " + getSiteDisplayStr(siteNum));				
				}
			}
			else
			{
				// Single site: "jakarta" maps to the new directory and "cf_scripts" to the
				// cfscripts path, both read-only.
				setVirtualDirectory(wsInfo.getWebServerDir(), APPSERVER_SCRIPTS_DIR, jrunWsDir.getPath(), CFSCRIPTS_DIR, wsInfo.getCfscriptsPath());
				
				if (wsInfo.isCfEnabled())
				{
					setScriptMaps(wsInfo.getWebServerDir(), wsInfo.getAllMappings(), connectorPath);
				}
				setMimeType(wsInfo.getWebServerDir(),mimetypes);
				
				// If every configured site with a saved entry uses the global DLL, the global
				// filter is removed and re-added per site before this site gets its own. For
				// example, the global entry at C:\g with site 3 also at C:\g gives a true result.
				WebServerInfo globalInfo = propEditor.findEntry("IIS", "0");
				if (globalInfo != null && isOnlyGlobalSiteExist(globalInfo,webSites,propEditor, null))
				{
					String globalConnectorPath = globalInfo.getAppServerWebServerDir() + File.separator + getConnectorName();
					handler.clearIISJrunFilter("/0", APPSERVER_FILTER_NAME);
					setAllFiltersAtSiteLevel(webSites.getConfigured(),globalConnectorPath,propEditor);
				}
				
				int iRet = handler.setIISJrunFilter("/"+siteNum, APPSERVER_FILTER_NAME, APPSERVER_FILTER_DESC, connectorPath);
				if (iRet != 0)
				{
					throw new ConnectorInstallerException(
					RB.getString(this, "CI.IISCreateFilterErr", APPSERVER_FILTER_NAME, getSiteDisplayStr(siteNum)));
				}
				CIUtil.logDebug("Created " + APPSERVER_FILTER_NAME + " for site " + getSiteDisplayStr(siteNum));				
			}
			
			// On IIS 6 the DLL must also be registered as a web service extension named after this
			// site key.
			if (isIIS6)
			{
				setWebServiceExtension(siteNum,connectorPath);
			}
		}

		if (needAppServerWsDir)
		{
			String workerpropsPath = jrunWsDir + File.separator + "workers.properties";
			String uriworkerpropsPath = jrunWsDir + File.separator + "uriworkermap.properties";
			String iprestrictionpropsPath = jrunWsDir + File.separator + "iprestriction.properties";

			writeConnectorPropertiesFile(workerpropsPath, uriworkerpropsPath);

			// URI under which IIS calls the redirector, built from the "jakarta" alias and the DLL
			// name.
			String extension_uri = "/" + APPSERVER_SCRIPTS_DIR + "/" + getConnectorName();
			String log_file = jrunWsDir.getPath() + File.separator + "isapi_redirect.log";
			OrderedProperties redirectorprops = getRedirectorProperties(extension_uri, log_file, workerpropsPath, uriworkerpropsPath, iprestrictionpropsPath);
			String redirectpropspath = jrunWsDir.getPath() + File.separator + "isapi_redirect.properties";
			writeRedirectFile(redirectpropspath, redirectorprops);
			createReadmeFile();

			// The entry is keyed by the new directory's name and is saved before any restart, so
			// removeConnector can later find it by that key.
			propEditor.updateEntry(jrunWsDir.getName(), wsInfo, jrunInfo);				
            propEditor.writePropertyFile();
			File jRunWsConfigPropFile = new File(CIUtil.getJRunDir(), "wsconfig.properties");
			if (bRestart)
			{
                restartWS();
			}
		}
		else
		{
			// Reached only when the IIS 7 path returns false; the newly created directory is
			// removed, without a backup.
			removeAppServerWsDir(false);
		}
	}
	
	/**
	 * Drives the IIS 7+ configuration through an external appcmd helper. Its arguments are
	 * positional: action, site, mappings, app server dir, cfscripts path, a comma-joined site
	 * list, connector path, bitness and sometimes a trailing "false". The literal string "null"
	 * fills any slot that has no value. Returns true when the caller should keep the new directory
	 * and write property files. Any exception inside is rethrown.
	 */
	private boolean installIIS7Connector(PropertyFileEditor propEditor,
		WebServerInfo oldWsInfo,IISWebSites webSites, String connectorPath)
	throws Exception
	{
		Runtime r;
		try
		{
			r = Runtime.getRuntime();		
			String siteName = IISWebSites.getSiteName(wsInfo.getWebServerDir());	
			Process p = null;
			String exe = null;
			Vector<String> unconfig = new Vector<String>();
			// For a global install, the names of the unconfigured sites are collected and later
			// joined with "," into the helper's site-list slot.
			if(wsInfo.getWebServerDir().equals("0"))
			{
				ListIterator iter = webSites.getUnconfigured().listIterator();
				while (iter.hasNext())
				{
					WebSite site = (WebSite) iter.next();
					unconfig.add(site.getSiteName());
				}				
			}			
		
			// A path set on Win32Handler takes priority; otherwise the bare helper name is passed
			// to Runtime.exec as a relative name.
			if(Win32Handler.appCmdExePath != null)
			{
				exe = Win32Handler.appCmdExePath;
			}
			else
			{
				// use this default if appcmd is run from command line					
				exe ="ExecuteAppCmd.exe";							
			}		
			if(oldWsInfo != null)
			{
				if(oldWsInfo.getWebServerDir().equals("0"))
				{
					if(oldWsInfo.getUseIISFilter() == wsInfo.getUseIISFilter())
					{
						// All sites already configured
						Iterator<String> itr = unconfig.iterator();
						// The global entry is reapplied by running -createVirtualDirectory for
						// each unconfigured site with the old entry's settings. The results are
						// ignored, and false makes the caller discard the new directory.
						while(itr.hasNext())
						{
							String site = itr.next();
						    String[] cmd = {exe,"-createVirtualDirectory",site,oldWsInfo.getAllMappings(),
							oldWsInfo.getAppServerWebServerDir().toString(),oldWsInfo.getCfscriptsPath(),
							oldWsInfo.vectorToString(unconfig, ","),connectorPath, oldWsInfo.getBitnessValue()};
							executeCommand(cmd);
						}
						// re-configure all sites								
						return false;
					}
					else
					{
						throw new ConnectorInstallerException(
				RB.getString(this, "CI.IISGlobalAlreadyConfigured", RB.getString(this, "CI.IISAllSitesGuiTag")));					
					}				
				}
				else
				{
	                throw new ConnectorInstallerException(RB.getString(this, "CI.WebServerAlreadyConfigured"));
				}
			}
			else if(webSites.isGlobalSiteConfigured())
			{							
				try
				{
					// Remove connector into global level					
					WebServerInfo savedInfo = wsInfo;
					WebServerInfo globalInfo = propEditor.findEntry("IIS", "0");
					if(globalInfo != null)
					{ 
						try
						{
							wsInfo = globalInfo;
							// Since wsInfo now refers to the global entry object, this replacement
							// of an empty cfscripts path with "null" changes that entry in memory.
							if(wsInfo.getCfscriptsPath().equals(""))
							{
								wsInfo.setCfscriptsPath("null");
							}
							String oldconnectorPath = wsInfo.getAppServerWebServerDir() + File.separator + getConnectorName();
							//remove handler to global level											
							String[] cmd = {exe,"-removeHandlers","All",wsInfo.getAllMappings(),
							globalInfo.getAppServerWebServerDir().toString(),"null","null",oldconnectorPath, wsInfo.getBitnessValue()};
							executeCommand(cmd);
							//remove vDir to global level
							String[] cmd1 = {exe,"-removeVirtualDirectory",siteName,
							wsInfo.getAppServerWebServerDir().toString(),"null","null", oldconnectorPath, wsInfo.getBitnessValue()};								
							executeCommand(cmd1);
						
							// here set cfscript path to savedInfo, as the whole purpose is to transfer global site
							// mappings and cf-scripts dir to every site, contained in global site.						
							// apply handler to every site							
							String[] cmd2 = {exe,"-addHandlers","All",wsInfo.getAllMappings(),
							wsInfo.getAppServerWebServerDir().toString(),savedInfo.getCfscriptsPath(),"null",oldconnectorPath, wsInfo.getBitnessValue()};
							executeCommand(cmd2);								
							//remove global site and transfer the settings to each site. But dont remove GAC entry since
							// it will be re-used in next operation and removed later
							String[] cmd3 = {exe,"-remove",siteName,wsInfo.getAllMappings(),
							wsInfo.getAppServerWebServerDir().toString(),savedInfo.getCfscriptsPath(),"null",oldconnectorPath, wsInfo.getBitnessValue(),"false"};
							executeCommand(cmd3);								
							//now apply the settings to all sites under global
							// get newly unconfigured sites(curernly new sites are not included ny default as they have local
							// cf-scripts dir)

							String[] cmd4 = {exe,"-configure",siteName,wsInfo.getAllMappings(),
							savedInfo.getAppServerWebServerDir().toString(),savedInfo.getCfscriptsPath(),"null",connectorPath, savedInfo.getBitnessValue()								
							,"false"};
							executeCommand(cmd4);
							return true;
						}
						finally
						{
							wsInfo = savedInfo;
						}
					}
				}
				catch(Exception e)
				{
					System.out.println("Error encountered...");
					return false;
				}
			}
			// Handle the case where global site is not configured
			else
			{
				// update all sites at site level
				if(wsInfo.getWebServerDir().equals("0"))
				{										
					ListIterator iter = webSites.getConfigured().listIterator();
					while (iter.hasNext())
					{
						WebSite site = (WebSite) iter.next();

						if(site.isGlobalSite() == false)
						{
							WebServerInfo tmpWSInfo = propEditor.findEntry("IIS", site.getMetabaseKey());
							if(tmpWSInfo != null)
							{
								String tmpConnectorPath = tmpWSInfo.getAppServerWebServerDir().toString()+
								File.separator+"isapi_redirect.dll";
								String[] cmd1 = {exe,"-remove",site.getSiteName(),tmpWSInfo.getAllMappings(),
								tmpWSInfo.getAppServerWebServerDir().toString(),wsInfo.getCfscriptsPath(),
								wsInfo.vectorToString(unconfig, ","),tmpConnectorPath, tmpWSInfo.getBitnessValue(),"false"};
								executeCommand(cmd1);
							}
						}
					}					
				}		
			}						
			// The global configure must return 0 or the install fails. After it, each configured
			// site with an entry is removed and re-configured with its own DLL, so it keeps its
			// own connector.
			if(wsInfo.getWebServerDir().equals("0"))
			{
				// we need to setup only virtualDirectory and extenstion maps
				//for newly unconfigured sites since old config for other sites
				// will became invalid and will be fixed at the and of this operation
				String[] cmd = {exe,"-configure",siteName,wsInfo.getAllMappings(),
				wsInfo.getAppServerWebServerDir().toString(),wsInfo.getCfscriptsPath(),wsInfo.vectorToString(unconfig, ","),
				connectorPath, wsInfo.getBitnessValue()};
				if(executeCommand(cmd) != 0)
				{
					throw new ConnectorInstallerException("Error while configuring connector for IIS. Make sure you have administrator privileges");
				}
				
				// fix all sites here.
				ListIterator iter = webSites.getConfigured().listIterator();
				while (iter.hasNext())
				{
					WebSite site = (WebSite) iter.next();
					WebServerInfo tmpWSInfo = propEditor.findEntry("IIS", site.getMetabaseKey());
					if(tmpWSInfo != null)
					{
						// remove old entries
						String[] cmd1 = {exe,"-remove",site.getSiteName(),tmpWSInfo.getAllMappings(),
						wsInfo.getAppServerWebServerDir().toString(),wsInfo.getCfscriptsPath(),
						wsInfo.vectorToString(unconfig, ","),connectorPath, wsInfo.getBitnessValue(),"false"};
						executeCommand(cmd1);
						//add old entries with old connectorPath
						String tmpConnectorPath = tmpWSInfo.getAppServerWebServerDir().toString()+
						File.separator+"isapi_redirect.dll";
						String[] cmd2 = {exe,"-configure",site.getSiteName(),tmpWSInfo.getAllMappings(),
						tmpWSInfo.getAppServerWebServerDir().toString(),wsInfo.getCfscriptsPath(),
						wsInfo.vectorToString(unconfig, ","),tmpConnectorPath, tmpWSInfo.getBitnessValue(),"false"};
						executeCommand(cmd2);
					}		
				}					
				unconfig = null;
				return true;							
			}
			else
			{
				// Single-site configure with no site list ("null"); a nonzero exit aborts the
				// install.
				String[] cmd = {exe,"-configure",siteName,wsInfo.getAllMappings(),
				wsInfo.getAppServerWebServerDir().toString(),wsInfo.getCfscriptsPath(),"null",connectorPath, wsInfo.getBitnessValue()};
				if(executeCommand(cmd) != 0)
				{
					throw new ConnectorInstallerException("Error while configuring connector for IIS. Make sure you have administrator privileges");
				}
				return true;
			}												
		}
		catch(Exception e)
		{
			throw e;
		}					
	}

    //---------------------------------------------------------------------
    //
    public void removeConnector()
    throws Exception
    {
		// Stops and restarts W3SVC only if it is running now.
		removeConnector(getStateWS().isStarted());
	}

	//---------------------------------------------------------------------
	//
	public void removeConnector(boolean bRestart)
	throws Exception
	{
		// Delegates with backup true, which is passed on to removeAppServerWsDir.
		removeConnector(bRestart, true);
	}
    public void removeConnector(boolean bRestart, boolean backup)
    throws Exception
    {
		WebServerState adminSvcState = getNTServiceState(IISADMIN_SERVICE_NAME);
		if (adminSvcState.isDisabled() && adminSvcState.isStopped())
		{
			throw new ConnectorInstallerException(RB.getString(this, "CI.IISAdminServiceDisabled"));
		}
		PropertyFileEditor propEditor = new PropertyFileEditor();

		int iRet;
		String siteNum = wsInfo.getWebServerDir();
		// When wsInfo lacks the app-server directory, that directory and the cf flag are filled in
		// from the saved entry; with no entry the site counts as not configured.
		if (wsInfo.getAppServerWebServerDir() == null)
		{
			WebServerInfo newwsInfo = propEditor.findEntry(wsInfo);
			if (newwsInfo == null)
			{
				throw new ConnectorInstallerException(
				RB.getString(this, "CI.WebServerNotConfigured"));
			}
			wsInfo.setAppServerWebServerDir(newwsInfo.getAppServerWebServerDir());
			wsInfo.setCfEnabled(newwsInfo.isCfEnabled());
		}
		// Derives the default path from the parent of the cf config directory. For example,
		// "C:\srv\conf" with instance "inst1" gives "C:\srv\inst1\wwwroot\cf_scripts".
		if (wsInfo.isCfEnabled() && wsInfo.getCfscriptsPath().length() == 0)
		{
			wsInfo.setCfscriptsPath(new File(CIUtil.getCfConfigDir()).getParent()+File.separator
			+wsInfo.getCfInstanceName()+File.separator+"wwwroot"+File.separator+"cf_scripts");
		}

        IISWebSites webSites = new IISWebSites(propEditor, false);		
		if(wsMajorVer >= 7)
		{
			String connectorPath = wsInfo.getAppServerWebServerDir() + File.separator + getConnectorName();
			removeIIS7Connector(propEditor,siteNum,webSites,connectorPath);
		}
        else
        {
			String connectorPath = wsInfo.getAppServerWebServerDir() + File.separator + getConnectorName();
			// Global removal on pre-7 servers clears the directories and default document of every
			// site configured at global level, and clears script maps on "0" and on those sites
			// when cf is enabled.
			if(siteNum.equals("0"))
			{
				clearAllVirtualDirectoriesForJRun(webSites);
				if (wsInfo.isCfEnabled())
				{			
					clearAllScriptMaps(webSites,connectorPath);
				}
			}
			else
			{
				clearVirtualDirectory(siteNum, APPSERVER_SCRIPTS_DIR);
				if (wsInfo.isCfEnabled())
				{
					clearVirtualDirectory(siteNum, CFSCRIPTS_DIR);
					clearDefaultDocument(siteNum, "index.cfm");
					clearScriptMaps(siteNum,connectorPath);
				}
			}
			// Filter removal runs only when the saved entry uses the IIS filter; a failure throws
			// before the property entry is removed.
			if(wsInfo.getUseIISFilter())
			{
				// Remove filter for this site
				iRet = handler.clearIISJrunFilter("/"+siteNum, APPSERVER_FILTER_NAME);
				if (iRet != 0)
				{
					throw new ConnectorInstallerException(
					RB.getString(this, "CI.IISDeleteFilterErr", APPSERVER_FILTER_NAME, getSiteDisplayStr()));
				}
				CIUtil.logDebug("Removed " + APPSERVER_FILTER_NAME + " for site " + getSiteDisplayStr());
			}

			if (isIIS6)
			{
				clearWebServiceExtension(connectorPath);
			}
			
			// After a single site is removed, an existing global entry is put back on it:
			// directories pointing at the global directory, global script maps, web service
			// extension and a filter at the global DLL.
			WebServerInfo globalInfo = propEditor.findEntry("IIS", "0");
			if(siteNum.equals("0") == false && globalInfo != null)
			{				
				String tmpConnectorPath = globalInfo.getAppServerWebServerDir().toString()+
								     File.separator+"isapi_redirect.dll";
				setVirtualDirectory(wsInfo.getWebServerDir(), APPSERVER_SCRIPTS_DIR, 
                    globalInfo.getAppServerWebServerDir().getAbsolutePath(), CFSCRIPTS_DIR,wsInfo.getCfscriptsPath());
				if (globalInfo.isCfEnabled())
				{
					setScriptMaps(siteNum, globalInfo.getAllMappings(),tmpConnectorPath);					
				}
				setWebServiceExtension(siteNum,tmpConnectorPath);
				// This site is ignored when checking whether all others share the global DLL. If
				// they do, the per-site filters are cleared and one filter is set at the global
				// key; otherwise only this site gets one.
				if(isOnlyGlobalSiteExist(globalInfo,webSites,propEditor,siteNum))
				{
					String siteNo = globalInfo.getWebServerDir();
					clearAllFiltersAtSiteLevel(webSites.getConfigured());
					iRet = handler.setIISJrunFilter("/"+siteNo, APPSERVER_FILTER_NAME, APPSERVER_FILTER_DESC, tmpConnectorPath);
					if (iRet != 0)
					{
						throw new ConnectorInstallerException(
						RB.getString(this, "CI.IISCreateFilterErr", APPSERVER_FILTER_NAME, getSiteDisplayStr(siteNum)));
					}
					CIUtil.logDebug("Created " + APPSERVER_FILTER_NAME + " for site " + getSiteDisplayStr(siteNum));				
				}
				else
				{
					iRet = handler.setIISJrunFilter("/"+siteNum, APPSERVER_FILTER_NAME, APPSERVER_FILTER_DESC, tmpConnectorPath);
					if (iRet != 0)
					{
						throw new ConnectorInstallerException(
						RB.getString(this, "CI.IISCreateFilterErr", APPSERVER_FILTER_NAME, getSiteDisplayStr(siteNum)));
					}
					CIUtil.logDebug("Created " + APPSERVER_FILTER_NAME + " for site " + getSiteDisplayStr(siteNum));
				}
				setWebServiceExtension(siteNum,tmpConnectorPath);
			}
			else if(siteNum.equals("0") && 
			isOnlyGlobalSiteExist(globalInfo,webSites, propEditor, siteNum) == false)
			{
				ArrayList unConfigWS = new ArrayList();
				ArrayList ws = webSites.getConfigured();
				for(int i=0;i<ws.size();++i)
				{
					WebSite tmpWS = (WebSite)ws.get(i);					
					WebServerInfo tmpWSInfo = propEditor.findEntry("IIS", tmpWS.getMetabaseKey());	
					if(tmpWSInfo == null)
					{
						unConfigWS.add(tmpWS);
					}
				}
				if(unConfigWS.size()>0)
				{
					clearAllFiltersAtSiteLevel(unConfigWS);
				}
			}
		}

		// A stop failure is held back so the directory and entry are still removed. It is then
		// thrown, and the web server is not started again.
		WebServerException stopException = null;
		if (bRestart)
		{
			try
			{
				stopWS();
			}
			catch (WebServerException e)
			{
				stopException = e;
			}
		}

		// The key is read before the directory is removed, since the entry is keyed by the
		// directory name.
		String key = wsInfo.getAppServerWebServerDir().getName();
        removeAppServerWsDir(backup);
		propEditor.removeEntry(key);
		propEditor.writePropertyFile();
		if (stopException != null)
		{
			throw stopException;
		}
		else if (bRestart)		
        {   
			startWS();
        } 

	}

	/**
	 * Returns true when every configured site with a saved entry, except ignoreSite (compared
	 * ignoring case), uses the same DLL path as the global entry, also compared ignoring case. A
	 * list with no such sites gives true.
	 */
	private boolean isOnlyGlobalSiteExist(WebServerInfo globalInfo, IISWebSites webSites, PropertyFileEditor propEditor, String ignoreSite)
	{
		String connectorPath = globalInfo.getAppServerWebServerDir().toString()+
								     File.separator+"isapi_redirect.dll";
		ListIterator iter = webSites.getConfigured().listIterator();
		while (iter.hasNext())
		{
			WebSite site = (WebSite) iter.next();
			if((ignoreSite != null) && ignoreSite.equalsIgnoreCase(site.getMetabaseKey()))
			{
				continue;
			}
			WebServerInfo tmpInfo = propEditor.findEntry("IIS", site.getMetabaseKey());			
			if(tmpInfo == null)
			{
				continue;
			}
			String tmpConnectorPath = tmpInfo.getAppServerWebServerDir().toString()+
								     File.separator+"isapi_redirect.dll";
			if(tmpConnectorPath.equalsIgnoreCase(connectorPath) == false)
			{
				return false;
			}						
		}
		return true;
	}
	
	/**
	 * Removing global ("0") passes the sites configured at global level, or "null" when there are
	 * none. It then reconfigures each non-global site that has its own entry. Removing one site
	 * clears the global removal element and recreates the virtual directory on the global DLL when
	 * a global entry exists. Every error is rethrown.
	 */
	private void removeIIS7Connector(PropertyFileEditor propEditor,String siteNum, 
	IISWebSites webSites,String connectorPath)
	throws Exception
	{
		Runtime r;
		try
		{
			r = Runtime.getRuntime();		
			String siteName = IISWebSites.getSiteName(wsInfo.getWebServerDir());	
			Process p = null;
			Vector config = new Vector();			

			if(siteNum.equals("0"))
			{
				// For global removal, the names of the sites configured at global level fill the
				// helper's site-list slot.
				ListIterator iter = webSites.getGlobalLevelConfigured().listIterator();
				while (iter.hasNext())
				{
					WebSite site = (WebSite) iter.next();
					config.add(site.getSiteName());
				}
			}
			
			String exe = null;
			if(Win32Handler.appCmdExePath!=null)
			{
				exe = Win32Handler.appCmdExePath;
			}
			else
			{
				exe ="ExecuteAppCmd.exe";
			}
			// A missing directory on disk is sent as the "null" placeholder instead of its path.
			String appSrvWSDirPath = "null";
			File appSrvWSDir = wsInfo.getAppServerWebServerDir();
			if (appSrvWSDir != null && appSrvWSDir.exists())
			{
				appSrvWSDirPath = appSrvWSDir.toString();
			}
			
			// before removing modules and handlers
			WebServerInfo siteInfo = propEditor.findEntry("IIS",siteNum);
			// The bitness is taken from the saved entry so the helper removes the matching DLL
			// variant.
			wsInfo.setBitnessValue(siteInfo.getBitnessValue());						
			if(siteNum.equals("0"))
			{
				String mappings;
				// The variable named mappings holds the comma-joined site list and goes into the
				// site-list slot, while the real mappings come from getAllMappings.
				if(config.size()>0)
				{
					mappings = wsInfo.vectorToString(config, ",");
				}
				else
				{
					mappings ="null";
				}
				String[] cmd = {exe,"-remove",siteName,wsInfo.getAllMappings(),
				appSrvWSDirPath,wsInfo.getCfscriptsPath(),mappings,connectorPath, wsInfo.getBitnessValue()};
				executeCommand(cmd);	
				// After the global removal, each configured non-global site with its own entry is
				// re-configured with its own DLL, since the global removal could drop settings it
				// relied on.
				ListIterator iter = webSites.getConfigured().listIterator();
				// need to restore at site level for all sites
				while (iter.hasNext())
				{
					WebSite site = (WebSite) iter.next();
					WebServerInfo tmpWSInfo = propEditor.findEntry("IIS", site.getMetabaseKey());
					if(tmpWSInfo != null)
					{
						if(site.isGlobalSite() == false)
						{
							String tmpConnectorPath = tmpWSInfo.getAppServerWebServerDir().toString()+
							File.separator+"isapi_redirect.dll";
							String[] cmd2 = {exe,"-configure",site.getSiteName(),tmpWSInfo.getAllMappings(),
							tmpWSInfo.getAppServerWebServerDir().toString(),wsInfo.getCfscriptsPath(),
							"null",tmpConnectorPath, tmpWSInfo.getBitnessValue()};
							executeCommand(cmd2);
						}		
					}							
				}												
			}
			else
			{
				String[] cmd = {exe,"-remove",siteName,wsInfo.getAllMappings(),
				appSrvWSDirPath,wsInfo.getCfscriptsPath(),"null",connectorPath,wsInfo.getBitnessValue()};									
				executeCommand(cmd);
				
				WebServerInfo tmpWSInfo = propEditor.findEntry("IIS", "0");
				if(tmpWSInfo != null)
				{
					// before configuring, check if global removal element exists
					String[] cmd1 = {exe,"-clearRemoveElement",siteName,wsInfo.getAllMappings(),
					appSrvWSDirPath,wsInfo.getCfscriptsPath(),"null",connectorPath, wsInfo.getBitnessValue()};
					executeCommand(cmd1);
					connectorPath = tmpWSInfo.getAppServerWebServerDir().toString()+File.separator+"isapi_redirect.dll";							
					String[] cmd2 = {exe,"-createVirtualDirectory",siteName,tmpWSInfo.getAllMappings(), 
					tmpWSInfo.getAppServerWebServerDir().toString(),tmpWSInfo.getCfscriptsPath(), "null",
					connectorPath, tmpWSInfo.getBitnessValue()};
					executeCommand(cmd2);					
				}																
			}
		}
		catch(Exception e)
		{
			throw e;
		}								
	}	

    //---------------------------------------------------------------------
    //
    public boolean refreshConnector()
    throws Exception
    {
		// Rewrites only workers.properties, with an empty uriworkermap path, and returns true once
		// the write returns.
		String workerpath = wsInfo.getAppServerWebServerDir() + File.separator + "workers.properties";
		writeConnectorPropertiesFile(workerpath, "");
        return true;
    }

    //---------------------------------------------------------------------
    //
    public void modifyConnector()
    throws Exception
    {
		modifyConnector(getStateWS().isStarted());
	}

    //---------------------------------------------------------------------
    //
    public void modifyConnector(boolean bRestart)
    throws Exception
    {
		throw new ConnectorInstallerException("modifyConnector TBD");
    }

	//---------------------------------------------------------------------
    //
    public void getConnectorConfig()
    throws Exception
    {
		throw new ConnectorInstallerException("getConnectorConfig TBD");
    }

	//---------------------------------------------------------------------
    //
	private void writeFile(File inFile, Vector filedata)
        throws Exception
    {
		PrintWriter writer = null;
		try
		{
			writer = new PrintWriter(new BufferedWriter(new FileWriter(inFile)));
			for (int i=0; i<filedata.size();i++)
			{
				writer.println((String)filedata.elementAt(i));
			}
			writer.flush();
		}
		catch (IOException io)
		{
			throw new ConnectorInstallerException(
				RB.getString(this, "ConnectorInstaller.CommitFileErr", inFile));
		}
		finally
		{
			try
			{
				writer.close();
			}
			catch (Exception e)	{}
		}
	}

    //---------------------------------------------------------------------
    //
	public void startWS()
    throws WebServerException
    {
		boolean bOutput = false;
        try
        {
            // An exception from the native call counts as failure, the same as a false result.
            bOutput = handler.startNTService(W3SVC_SERVICE_NAME);
        }
        catch (Exception e){}

		if (bOutput)
		{
			CIUtil.logInfo(
				RB.getString(this, "ConnectorInstaller.StartNTService", 
				SERVICE_DISPLAY_NAME));
		}
		else
		{
            throw new WebServerException(wsInfo.getWebServer(), 
                RB.getString(this, "ConnectorInstaller.StartNTServiceErr", 
                SERVICE_DISPLAY_NAME));
		}
    }

    //---------------------------------------------------------------------
    //
	public void stopWS()
    throws WebServerException
    {	
		boolean bOutput = false;
        try
        {
            // Same handling as startWS: an exception or a false result becomes a
            // WebServerException.
            bOutput = handler.stopNTService(W3SVC_SERVICE_NAME);
        }
        catch (Exception e){}

		if (bOutput)
		{
			CIUtil.logInfo(
				RB.getString(this, "ConnectorInstaller.StopNTService", 
				SERVICE_DISPLAY_NAME));
		}
		else
		{
            throw new WebServerException(wsInfo.getWebServer(),
				RB.getString(this, "ConnectorInstaller.StopNTServiceErr", 
				SERVICE_DISPLAY_NAME));
		}
    }

    //---------------------------------------------------------------------
    //
	public void restartWS()
    throws WebServerException
    {
		// If the stop throws, the start is never attempted.
		stopWS();
		startWS();
    }

    //---------------------------------------------------------------------
    //
	public WebServerState getStateWS()
    {
        return getNTServiceState(W3SVC_SERVICE_NAME);
    }


    //---------------------------------------------------------------------
    //
    public boolean isValidVersion()
    {
        boolean valid;

		// The only check is the major version; the minor version is not considered.
		if ( wsMajorVer >= IIS_VERSION_MAJOR_MIN )
		{
			if (Trace.ci) Trace.trace(
				RB.getString(this, "CI.VersionIsSupported",
				wsInfo.getWebServerDisplay(), wsVersionStr));
			valid = true;
		}
		else
		{	
			CIUtil.logInfo(
				RB.getString(this, "ConnectorInstaller.WSVersionNotSupported",
				wsVersionStr, supportedVersionStr));
			valid = false;
		}

        return valid;
    }

	String getSiteDisplayStr() throws ConnectorInstallerException
	{
		return getSiteDisplayStr(wsInfo.getWebServerDir());
	}

	String getSiteDisplayStr(String siteNum) throws ConnectorInstallerException
	{
		// Builds the quoted site name plus the key, so site 1 yields its quoted name followed by "
		// (1)".
		String siteStr = CIUtil.quotePath(IISWebSites.getSiteName(siteNum)) + " ("+siteNum+")";
		return siteStr;
	}

	// Compare webroots by path
	private boolean cfWebRootMatch(String webRoot1, String webRoot2)
	{
		if (webRoot1 == null && webRoot2 == null) return true;
		if (webRoot1 == null || webRoot2 == null) return false;
		// File.getPath normalizes the separators, so on Windows "C:/a//b" and "C:\a\b" match; the
		// comparison still depends on case.
		String f1 = new File(webRoot1).getPath();
		String f2 = new File(webRoot2).getPath();
		if (f1.equals(f2)) return true;
		return false;
	}

	/**
	 * Returns false when no global entry exists. While wsInfo points at the global entry, error
	 * text from clearVirtualDirectory names the global site; the result of the filter removal is
	 * not checked.
	 */
	private boolean removeSiteFromGlobal(PropertyFileEditor propEditor, String siteNum)
	throws ConnectorInstallerException
	{
		boolean isRemoved = false;
		WebServerInfo savedInfo = wsInfo;
		WebServerInfo globalInfo = propEditor.findEntry("IIS", "0");
		if (globalInfo != null)
		{
			try
			{
				wsInfo = globalInfo;
				clearVirtualDirectory(siteNum, APPSERVER_SCRIPTS_DIR);
				clearVirtualDirectory(siteNum, CFSCRIPTS_DIR);
				handler.clearIISJrunFilter("/"+siteNum, APPSERVER_FILTER_NAME);
				isRemoved = true;
			}
			finally
			{
				wsInfo = savedInfo;
			}
		}
		return isRemoved;
	}

	private void setVirtualDirectory(String siteNum,String alias, String dir, 
	String cfAlias, String CfscriptsDir) throws ConnectorInstallerException
	{
		// Both aliases are created with read access, and the index.cfm default document is added
		// after the cf alias.
		setVirtualDirectory(siteNum, alias, dir, true); // read only
		if(CfscriptsDir != "null")
		{
			setVirtualDirectory(siteNum, cfAlias, CfscriptsDir, true); // read only
			setDefaultDocument(siteNum, "index.cfm");
		}		
	}

	private void setVirtualDirectory(String siteNum,String alias, String dir, boolean readAccess)
	throws ConnectorInstallerException
	{
		String siteArg = "/"+siteNum;
        // A 0 result is checked again with isIISJrunVirtualDir; if the directory is still missing,
        // only a warning is logged. Any nonzero result throws.
        int iRet = handler.setIISJrunVirtualDir(siteArg, alias, dir, readAccess);
		if (iRet == 0)
		{
			CIUtil.logDebug("Created/modified virtual directory " + alias + " for site "
			+ getSiteDisplayStr(siteNum) + " with path " + dir);
			if (!handler.isIISJrunVirtualDir(siteArg, alias))
			{
				CIUtil.logWarning("Warning: "+alias+" for "+siteArg+" was not created");
			}
		}
		else
		{
			throw new ConnectorInstallerException(
			RB.getString(this, "CI.IISCreateVirtualDirErr", alias, getSiteDisplayStr(siteNum)));
		}
	}

	private void setAllVirtualDirectoriesForJRun(IISWebSites webSites, File jrunWsDir, String CfscriptsDir)
	throws ConnectorInstallerException
	{
		ListIterator iter = webSites.getUnconfigured().listIterator();
		while (iter.hasNext())
		{
			WebSite site = (WebSite) iter.next();
			// The global site itself gets no virtual directories here, only the real sites.
			if(site.isGlobalSite() == false)
			{
				setVirtualDirectory(site.getMetabaseKey(), APPSERVER_SCRIPTS_DIR,
				jrunWsDir.getPath(), CFSCRIPTS_DIR, CfscriptsDir);
			}	
		}
	}

	private void setAllFiltersAtSiteLevel(ArrayList webSites,String connectorPath, PropertyFileEditor propEditor) throws ConnectorInstallerException
	{
		// Sites that already have their own entry are skipped
		ListIterator iter = webSites.listIterator();
		while (iter.hasNext())
		{
			WebSite site = (WebSite) iter.next();
			WebServerInfo tmpWSInfo = propEditor.findEntry("IIS", site.getMetabaseKey());
			if(tmpWSInfo != null)
			{
				continue;
			}			
			if(site.isGlobalSite() == false)
			{
				int iRet = handler.setIISJrunFilter("/"+site.getMetabaseKey(),
				APPSERVER_FILTER_NAME, APPSERVER_FILTER_DESC, connectorPath);
				// A failed filter on one site is skipped without a log entry, so the other sites
				// still get theirs.
				if(iRet !=0)
				{
					continue;
				}
				CIUtil.logDebug("Created " + APPSERVER_FILTER_NAME + " for site "
				+ getSiteDisplayStr(site.getMetabaseKey()));
			}
		}
	}

	private void clearAllFiltersAtSiteLevel(ArrayList webSites) throws ConnectorInstallerException
	{
		ListIterator iter = webSites.listIterator();
		while (iter.hasNext())
		{
			WebSite site = (WebSite) iter.next();
			if(site.isGlobalSite() == false)
			{
				int iRet = handler.clearIISJrunFilter("/"+site.getMetabaseKey(), APPSERVER_FILTER_NAME);
				// Only successful removals are logged; failures are ignored.
				if(iRet == 0)
				{
					CIUtil.logDebug("Removed " + APPSERVER_FILTER_NAME + " for site "
					+ getSiteDisplayStr(site.getMetabaseKey()));
				}
			}
		}
	}

	private void clearVirtualDirectory(String siteNum, String alias)
	throws ConnectorInstallerException
	{
		String siteArg = "/"+siteNum;
        int iRet = handler.clearIISJrunVirtualDir(siteArg, alias);
		// 0 is logged, a negative result throws, and a positive result passes silently. The error
		// text uses the site in wsInfo, not siteNum.
		if (iRet == 0)
		{
			CIUtil.logDebug("Removed virtual directory " + alias + " for site "
			+ getSiteDisplayStr(siteNum));
		}
		else if (iRet < 0)
		{
			throw new ConnectorInstallerException(
			RB.getString(this, "CI.IISDeleteVirtualDirErr", alias, getSiteDisplayStr()));
		}
	}

	private void clearAllVirtualDirectoriesForJRun(IISWebSites webSites)
	throws ConnectorInstallerException
	{
		// Sites configured at global level are cleared
		ListIterator iter = webSites.getGlobalLevelConfigured().listIterator();
		while (iter.hasNext())
		{
			WebSite site = (WebSite) iter.next();
			clearVirtualDirectory(site.getMetabaseKey(), APPSERVER_SCRIPTS_DIR);
			clearVirtualDirectory(site.getMetabaseKey(), CFSCRIPTS_DIR);
			clearDefaultDocument(site.getMetabaseKey(), "index.cfm");
		}
	}


	private void setDefaultDocument(String siteNum,String document)
	throws ConnectorInstallerException
	{
		// An empty document name does nothing; a negative result throws, and a positive result
		// passes without a log entry.
		if (document.length() <= 0)
		{
			return;
		}
        int iRet = handler.addDefaultDocument("/"+siteNum,  document);
		if (iRet < 0)
		{
			throw new ConnectorInstallerException(
			RB.getString(this, "CI.IISAddDefaultDocErr", document, getSiteDisplayStr(siteNum)));
		}
		else if (iRet == 0)
		{
			CIUtil.logDebug("Added default document " + document + " for site "
			+ getSiteDisplayStr(siteNum));
		}
	}

	private void clearDefaultDocument(String siteNum,String document)
	throws ConnectorInstallerException
	{
		if (document.length() <= 0)
		{
			return;
		}
        int iRet = handler.removeDefaultDocument("/"+siteNum,  document);
		if (iRet < 0)
		{
			throw new ConnectorInstallerException(
			RB.getString(this, "CI.IISRemoveDefaultDocErr", document, getSiteDisplayStr(siteNum)));
		}
		else if (iRet == 0)
		{
			CIUtil.logDebug("Removed default document " + document + " from site "
			+ getSiteDisplayStr(siteNum));
		}
	}

	private void setWebServiceExtension(String siteNum, String dllPath)
	throws ConnectorInstallerException
	{
        // The extension is named per site, for example "ApiManager_2"; a negative result throws,
        // and the message shows the base name.
        int iRet = handler.setWebServiceExtension(
			APPSERVER_WEBSVCEXT_NAME+"_"+siteNum, dllPath, APPSERVER_APP_TAG, APPSERVER_GROUP_ID);
		if (iRet < 0)
		{
			throw new ConnectorInstallerException(
			RB.getString(this, "CI.IISCreateWebSvcExtErr", APPSERVER_WEBSVCEXT_NAME, dllPath));
		}
		else if (iRet == 0)
		{
			CIUtil.logDebug("Added " + dllPath + " to web service extension \""
			+ APPSERVER_WEBSVCEXT_NAME + "\"");
		}
    }

	private void clearWebServiceExtension(String dllPath)
	throws ConnectorInstallerException
	{
        // The entry is found by DLL path alone, so no site key is needed.
        int iRet = handler.clearWebServiceExtension(dllPath);
		if (iRet < 0)
		{
			throw new ConnectorInstallerException(
			RB.getString(this, "CI.IISDeleteWebSvcExtErr", APPSERVER_WEBSVCEXT_NAME, dllPath));
		}
		else if (iRet == 0)
		{
			CIUtil.logDebug("Removed " + dllPath + " from web service extension \""
			+ APPSERVER_WEBSVCEXT_NAME + "\"");
		}
	}

	private void clearScriptMaps(String siteNum, String dllPath)
	throws ConnectorInstallerException
	{
		String siteArg = "/"+siteNum;
		// On IIS 6 the maps are always cleared. Otherwise they are cleared only when cf is enabled
		// and mappings exist, and any nonzero result throws.
		if (isIIS6 || (wsInfo.isCfEnabled() && wsInfo.getAllMappings().length() > 0))
		{
			if (handler.clearIISScriptMap(siteArg, dllPath) != 0)
			{
				throw new ConnectorInstallerException(RB.getString(this, "CI.IISDeleteMappingsErr",
				wsInfo.getAllMappings(), getSiteDisplayStr(siteNum)));
			}
			CIUtil.logDebug("Removed application extensions for site " + 
			getSiteDisplayStr(siteNum) + " for " + dllPath);
		}
	}

	private void clearAllScriptMaps(IISWebSites webSites, String connectorPath)
	throws ConnectorInstallerException
	{
		// Do for global site
		clearScriptMaps("0",connectorPath);
		// Then for each site configured at global level
		ListIterator iter = webSites.getGlobalLevelConfigured().listIterator();
		while (iter.hasNext())
		{
			WebSite site = (WebSite) iter.next();
			clearScriptMaps(site.getMetabaseKey(),connectorPath);
		}
	}
	
	private void setAllScriptMaps(IISWebSites webSites, String mappings, String connectorPath)
	throws ConnectorInstallerException
	{
		// Unlike setAllVirtualDirectoriesForJRun, this loop does not skip the global site.
		ListIterator iter = webSites.getUnconfigured().listIterator();
		while (iter.hasNext())
		{
			WebSite site = (WebSite) iter.next();
			setScriptMaps(site.getMetabaseKey(), mappings,connectorPath);
		}
	}

	private void setScriptMaps(String siteNum, String mappings, String dllPath)
	throws ConnectorInstallerException
	{
		// Empty mappings do nothing; a nonzero result from the handler throws.
		if (mappings.length() <= 0)
		{
			return;
		}
		if (handler.setIISScriptMap("/"+siteNum, mappings, dllPath) != 0)
		{
			throw new ConnectorInstallerException(RB.getString(this, "CI.IISCreateMappingsErr",
			mappings, getSiteDisplayStr(siteNum)));
		}
		CIUtil.logDebug("Created application extensions for site " + getSiteDisplayStr(siteNum) + " for " + dllPath);
	}
	private void setAllMimeType(IISWebSites webSites,Vector mimetypes) throws ConnectorInstallerException
	{
		ListIterator iter = webSites.getUnconfigured().listIterator();
		while (iter.hasNext())
		{
			WebSite site = (WebSite) iter.next();
			setMimeType(site.getMetabaseKey(),mimetypes);
		}
	}
	private void setMimeType(String siteNum,Vector mimetypes) throws ConnectorInstallerException
	{
		// On IIS 7 and later nothing is done. Below that, each failure is logged and printed, and
		// the remaining types are still added.
		if(wsMajorVer < 7)
		{
			ListIterator iter = mimetypes.listIterator();
			while(iter.hasNext())
			{
				String mimeType = (String)iter.next();
				int res = handler.addMimeType("/"+siteNum,mimeType);
				if(res==0)
					CIUtil.logDebug("Created application mime type extensions for site ");
				else
				{
					CIUtil.logError("couldnt add mime type "+mimeType);
					System.out.println(RB.getString(this, "ConnectorInstaller.AddMimeTypeErr",mimeType));
				}
			}
		}
	}


	// ------------------------------------------------------------------------
    //
	String getConnectorName()
	{
        return IIS_CONNECTORS;
	}

	// ------------------------------------------------------------------------
    //
	boolean copyFiles(File jrunWsDir, boolean force)
	throws Exception
	{
		String connectorPath = jrunWsDir + File.separator + getConnectorName();
		// The DLL name is appended with no separator, so getResourcePath must end with one.
		String resourcePath = wsInfo.getResourcePath() + getConnectorName();

		// Returns extractConnector's result; installConnector does not check it.
		boolean isCopied = CIUtil.extractConnector(resourcePath, connectorPath, force);
		return isCopied;
	}
	
	
    // ------------------------------------------------------------------------
    //
    static String getJRunScriptsDir()
    {
        return APPSERVER_SCRIPTS_DIR;
    }

    // Nested classes
    class JRunLogFileFilter implements FilenameFilter
    {
        public boolean accept(File dir, String name)
        {
            // Accepts names such as "jrun.log" or "jrun_app.log", but not "jrun.log.1".
            return (name.startsWith("jrun") && name.endsWith(".log"));
        }
    }
	
}
