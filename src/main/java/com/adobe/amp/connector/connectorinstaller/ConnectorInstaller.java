/*
 * Drives a command-line or GUI installer that adds, removes, upgrades, refreshes or lists web
 * server connector configurations. main turns leading options into a Properties set layered over
 * getDefaults, optionally under a property file, then either starts the GUI or builds an instance
 * whose parseArgs checks flag combinations and fills the shared wsInfo and jrunInfo fields. doIt
 * then dispatches to one operation. The bulk operations walk entries from PropertyFileEditor and
 * reassign wsInfo each time, so the single-entry methods act on that entry. Failures end in
 * CIUtil.exit with a code chosen from the exception type.
 */
package com.adobe.amp.connector.connectorinstaller;

import com.adobe.amp.connector.connectorinstaller.gui.ConfigFrame;
import com.adobe.amp.connector.util.RB;
import com.adobe.amp.connector.util.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

import javax.naming.AuthenticationException;

public class ConnectorInstaller
{
    /**
     * Only INTERFACE_GUI can be requested with -i; main chooses INTERFACE_CMDLINE implicitly
     * whenever any argument is given.
     */
    private static final String INTERFACE_GUI = "gui";
    private static final String INTERFACE_CMDLINE = "cmdline";
    
    /**
     * Process exit codes: main maps NoServerException to 2, WSVersionNotSupportedException to 3
     * and any other failure to 1.
     */
    public static final int NORMAL_EXIT = 0;
    public static final int FATAL_ERROR_EXIT = 1;
    public static final int NO_SERVER_ERROR_EXIT = 2;
    public static final int BAD_WS_VERSION_EXIT = 3;
    
    /**
     * The merged option set is kept after parsing so refreshConnector and listConfigurations can
     * read cfcluster and ws directly.
     */
    private Properties args;
    /**
     * The configuration each single-entry operation acts on. parseArgs leaves it null for list,
     * uninstall, refresh and an upgrade with no target, and the bulk loops reassign it per entry.
     */
    private WebServerInfo wsInfo;
	/**
	 * Host and server name pair handed with wsInfo to WebServerInstaller.createObject for install
	 * and refresh; remove and upgrade create installers without it.
	 */
	private CIJndi jrunInfo;

	private boolean isRemove;
	private boolean isListConfigurations;
    private boolean isListServers;
	private boolean isUninstall;
    private boolean isUpgrade;
    private boolean doRestart;
	private boolean isRefresh;
	
	/**
	 * Set when the GUI passes its special all-sites tag as the site, which makes install repeat
	 * once per configurable IIS site.
	 */
	private boolean isIISSiteAllIndividually = false;

    /**
     * Expects p to hold every key that parseArgs reads as a string; main ensures this by starting
     * from getDefaults.
     */
    public ConnectorInstaller(Properties p)
    throws Exception, ConnectorInstallerException
    {
        parseArgs(p);
    }
	
    public ConnectorInstaller(Properties defaults, String propertyFile)
    throws FileNotFoundException, IOException, ConnectorInstallerException, Exception
	{
        // Command-line values become the defaults beneath the file, so a key present in the file
        // overrides the same option given on the command line.
        Properties p = new Properties(defaults);
        FileInputStream inStream = new FileInputStream(new File(propertyFile));
        try {
            p.load(inStream);
        } finally {
            inStream.close();
        }

        parseArgs(p);
	}

	private void parseArgs(Properties p)
    throws ConnectorInstallerException, Exception
	{
        // The probe WebServerInfo only answers whether IIS is supported here. When it is, a
        // failure constructing Win32Handler is reported as another running instance, before any
        // option is read.
        WebServerInfo wsi = new WebServerInfo();
		if (wsi.isSupportedWebServer("IIS")) {
			try { 
				new Win32Handler();
			} catch (Exception e) {
				throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "CIError.AnotherInstanceRunning"));
			}
		}
		args = p;

		// Boolean.valueOf yields false for a missing key or any text other than true ignoring
		// case, e.g. "yes" reads as false.
		isRemove = (Boolean.valueOf(p.getProperty("remove")));
		isUninstall = (Boolean.valueOf(p.getProperty("uninstall")));		
        isUpgrade = Boolean.valueOf(p.getProperty("upgrade"));
		isListConfigurations = Boolean.valueOf(p.getProperty("list"));
        doRestart = Boolean.valueOf(p.getProperty("restart"));
		isRefresh = Boolean.valueOf(p.getProperty("refresh"));			

		// Refresh skips all remaining checks and setup; refreshConnector later rebuilds each
		// configuration from stored entries and args.
		if (isRefresh) {
			return;
		}

        
		CIUtil.setDebugEnabled(Boolean.valueOf(p.getProperty("debug")));
		
		boolean isSite = false;
		String ws = p.getProperty("ws");
		String wsDir = p.getProperty("dir");
		// An empty dir falls back to site, and isSite records that the value came from -site so
		// the GUI tag check and the uninstall error message can use it.
		if (wsDir.length() == 0) {
			wsDir = p.getProperty("site");
			if (wsDir.length() > 0) {
				isSite = true;
			}
		}
		// Host defaults to localhost both here and in getDefaults, so an explicitly empty value in
		// a property file still resolves.
		String hostName = p.getProperty("host");
		if (hostName.length() == 0) {
			hostName = "localhost";
		}
		
		// check for contradictory properties
		if (isRemove) {
			// Each pair of mutually exclusive modes fails with the Bad2Args message naming both
			// options; remove with upgrade, for example, reports "remove" and "upgrade".
			if (isListConfigurations) {
				throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.Bad2Args", "remove", "list"));
			} else if (isUninstall) {
				throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.Bad2Args", "remove", "uninstall"));
			} else if (isUpgrade) {
                throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.Bad2Args", "remove", "upgrade"));
            }
			
		}
		if (isUpgrade) {
            if (isListConfigurations) {
                throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.Bad2Args", "upgrade", "list"));
            } else if (isUninstall) {
                throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.Bad2Args", "upgrade", "uninstall"));
            } else if (isRemove) {
                throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.Bad2Args", "upgrade", "remove"));
            }
		}
		// Uninstall acts on every stored configuration, so it also rejects an explicit web server,
		// directory or site, then returns without building wsInfo.
		if (isUninstall) { 
			if (isListConfigurations) {
				throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class,
					"ConnectorInstaller.Bad2Args", "uninstall", "list"));
			} else if (isUpgrade) {
                throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.Bad2Args", "uninstall", "upgrade"));
            } else if (ws.length() > 0) {
                throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.Bad2Args", "uninstall", "ws"));
            } else if (wsDir.length() > 0) {
                throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.Bad2Args", 
                                                "uninstall", isSite ? "site" : "dir"));
			}
			
			return;
		}
		// List and upgrade-all leave wsInfo null; doIt relies on that null to pick upgradeAll over
		// upgradeConnector.
		if (isListConfigurations) {
			// nothing to check
		}
		else if (isUpgrade && ws.length() == 0 && wsDir.length() == 0) {
			// upgrade all
		}
		else { // install/remove
			// handle special GUI site tag (all IIS sites individually)
			if (isSite && wsDir.equals(RB.getString(this, "CI.IISAllIndividulyGuiTag"))) {
				isIISSiteAllIndividually = true;
				wsDir = null;
			}
			
			wsInfo = new WebServerInfo(ws, wsDir);
			if (p.getProperty("coldfusion").trim().equals("true"))
				wsInfo.setCfEnabled(true);

			// Apache installs and removals need a virtual host, whereas an upgrade may omit it.
			if (wsInfo.getWebServer().equals("Apache")) {
				if (!isUpgrade && (p.getProperty("vhost").length() == 0))
					throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.NoApacheVHostSite"));
			}
				
			// Only a plain install checks ColdFusion targets, loads API manager nodes and stores
			// the host name; remove and upgrade go straight to building the server name.
			if (!isRemove && !isUpgrade) {
				if (wsInfo.isCfEnabled()) {
					//-cfinstance and -cfcluster Parameter checking
					if(!p.getProperty("cfinstance").isEmpty() && !p.getProperty("cfcluster").isEmpty()){
						throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.Bad2Args", "cfinstance", "cfcluster"));
					}else{
						// Any ColdFusion install that passes the exclusivity check sets the IIS
						// filter flag, whichever web server was chosen.
						wsInfo.setUseIISFilter(true);
						
						//If -cfinstance exists
						String instanceName = p.getProperty("cfinstance");
						if(!instanceName.isEmpty()){
							boolean instancefound = false;
							String error="";
							// Any exception while locating or parsing instances.xml is swallowed,
							// leaving instancefound false, so it surfaces as a bad instance name.
							// The name match is case-sensitive, unlike the cluster match below,
							// and an instance whose remote value parses as true is rejected with
							// error set to "Local".
							try{
								String configdir = CIUtil.getCfConfigDir();
								String instanceXml = configdir + File.separator + "instances.xml";
								
								if(new File(instanceXml).exists()){
									ConfigParser cp = new ConfigParser(instanceXml);
									Map instanceMap = cp.doCfServerList();
									Set keys = instanceMap.keySet();
									if(keys.contains(instanceName)){
										Map<String,Object> map = (Map)instanceMap.get(instanceName);
										String remote = (String)map.get("remote");
										if(!Boolean.parseBoolean(remote)){
											instancefound = true;
										}else{
											error = "Local";
										}
									}
								}
							}catch(Exception e){}
							
							if(!instancefound){
								throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.BadCfInstanceName", instanceName, error));
							}else{
								wsInfo.setCfInstanceName(instanceName);
							}
						}
						// cfscripts has no default, so null means it was not given. The path is
						// then derived from the parent of the ColdFusion config directory and the
						// instance name: config dir A/B/lib with instance X gives
						// A/B/X/wwwroot/cf_scripts. Without -cfinstance it uses whatever instance
						// name WebServerInfo already holds.
						if(p.getProperty("cfscripts") == null){
							String cfscriptspath = new File(CIUtil.getCfConfigDir()).getParent() + File.separator + wsInfo.getCfInstanceName() + File.separator + "wwwroot" + File.separator + "cf_scripts";
							wsInfo.setCfscriptsPath(cfscriptspath);
						}else{
							wsInfo.setCfscriptsPath(p.getProperty("cfscripts"));
						}						
						
						//If -cfcluster exists
						String clusterName = p.getProperty("cfcluster").trim();
						// Cluster names match ignoring case, and every matching entry must list at
						// least one server. The map and the name as typed are stored only when
						// cluster.xml exists; a missing file leaves clusternamefound false and
						// fails.
						if(clusterName.length()>0){
							boolean clusternamefound = false;
							String configdir = CIUtil.getCfConfigDir();
							String clusterXml = configdir + File.separator + "cluster.xml";
							
							if(new File(clusterXml).exists()){
								ConfigParser cp = new ConfigParser(clusterXml);
								Map clusterMap = cp.doClusterList();
								Set keys = clusterMap.keySet();
								Iterator iter = keys.iterator();
								while(iter.hasNext()){
									String clsterName = (String)iter.next();
									if(clsterName.equalsIgnoreCase(clusterName)){
										clusternamefound = true;
										Map<String,Object> map = (Map)clusterMap.get(clsterName);
										ArrayList<String> servers = (ArrayList<String>)map.get("serverlist");
										if(servers == null || servers.size() == 0){
											throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.InvalidCfCluster", clusterName));							    
										}
									}
								}
								wsInfo.setCfClusterMap(clusterMap);
								wsInfo.setCfClustername(clusterName);
							}
							
							if(!clusternamefound){
								throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.BadCfClusterName", clusterName));
							}
						}
					}
				}
				
				//Read cluster.xml
				try {
					// Every failure in this block, including the bare exceptions thrown for a
					// missing file or a null node map, is replaced below by the single
					// BadApiManagerConfig message.
					Map nodes = null;
					//read server cluster.xml
					String jrundir = CIUtil.getJRunDir();
					// Lookup order: cluster.xml in the JRun directory's parent, then
					// conf/cluster.xml one level higher, then conf/config.xml there. A JRun dir
					// R/S/T gives configdir R/S and tries R/S/cluster.xml, R/conf/cluster.xml,
					// then R/conf/config.xml.
					String configdir = new File(jrundir).getParent();
					String clusterXml = configdir + File.separator + "cluster.xml";			
					if (!new File(clusterXml).exists()) {					
						clusterXml = new File(configdir).getParent() + File.separator + "conf" + File.separator + "cluster.xml";
					}
					if(new File(clusterXml).exists()){
						ConfigParser cp = new ConfigParser(clusterXml);
						nodes = cp.doAPIManagerClusterNodes(wsInfo);
					}
					
					//read server config.xml
					if (nodes == null) {
						// Reached when no cluster.xml exists or its parser returned null; a
						// missing config.xml is thrown as a bare exception and caught below.
						String configXml = new File(configdir).getParent() + File.separator + "conf" + File.separator + "config.xml";
						if (!new File(configXml).exists()) {
							throw new Exception();
						}
						ConfigParser cp = new ConfigParser(configXml);
						nodes = cp.doAPIManagerNodes(wsInfo);
					}
					
					if(nodes == null){
						throw new Exception();
					}else{
						wsInfo.setAPIManagerClusterNodes(nodes);
					}
				} catch (Exception e) {
					throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.BadApiManagerConfig"));
				}
					
				wsInfo.setHostname(hostName);
			}
			// The CIJndi server name joins the API manager cluster name with the ColdFusion
			// cluster, or with the instance when no cluster was given. For example, "apim" and
			// instance "inst1" yield "apim+inst1".
			String servername = wsInfo.getAPIManagerClusterName();
			if(wsInfo.isCfEnabled()){
				String cfservername =  wsInfo.getCfClustername().equals("") ? wsInfo.getCfInstanceName() : wsInfo.getCfClustername();
				servername += "+"+cfservername;
			}
			
			jrunInfo = new CIJndi(hostName, servername);
			wsInfo.setWS32(Boolean.valueOf(p.getProperty("ws32")));
            
            // value is declared outside the try so the NumberFormatException message can show the
            // text that failed to parse. p.get returns null for an absent key, which leaves that
            // setting unchanged.
            String value = null;
            try {
                if((value = (String)p.get("connectionPoolTimeout")) != null){
                    wsInfo.setConnectionTimeout( Integer.parseInt( value ));
                }
                if((value = (String)p.get("reuseConnectionCount")) != null){
                    wsInfo.setResueCount( Integer.parseInt( value ));
                }
            } catch (NumberFormatException e) {
                throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.WrongValueErr", value));
            }

            // isWebServiceON is accepted only when WebServerInfo reports the intel-macosx64
            // platform; elsewhere its mere presence is an error.
            value = p.getProperty("isWebServiceON");
            if (value != null && !wsInfo.getPlatform().equals("intel-macosx64"))
	            throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.ErrorArgForWS", "isWebServiceON"));
     
            if(value != null)
                wsInfo.setWebServiceON(Boolean.valueOf( value ));

			// The Apache-only setters run once wsInfo exists. Each rejects a non-empty value for
			// another web server, and apxs is rejected only when true.
			setApacheApxs(Boolean.valueOf(p.getProperty("apxs")));
			setApacheServiceName(p.getProperty("service"));			
			setApacheBinFile(p.getProperty("bin"));
			setApacheScriptFile(p.getProperty("script"));
			setApacheVHost(p.getProperty("vhost"));		
		}
	}
	
	/**
	 * @throws java.lang.Exception
	 */
	private void doIt() throws Exception
    {
		// The first set flag wins, in the order remove, uninstall, upgrade, list, refresh; with
		// none set the call installs. parseArgs has already rejected the conflicting pairs among
		// the first four.
		if(isRemove){
			removeConnector();
		} else if (isUninstall) {
			removeAll();
		} else if (isUpgrade) {
            // A null wsInfo means parseArgs saw no ws or dir, so every stored configuration is
            // upgraded.
            if (wsInfo == null) {
                upgradeAll();
            } else {
                upgradeConnector();
            }
		} else if (isListConfigurations) {
			listConfigurations();
		} else if (isRefresh) {
			refreshConnector();
		} else{
			installConnector();
		}
	}

	/**
	 * @param serviceName
	 */
	private void setApacheServiceName(String serviceName) throws ConnectorInstallerException
    {
		// An empty name means the option was not given; a service name is allowed only for Apache
		// on a backslash-separator file system.
		if (serviceName.length() > 0) {
			if (!wsInfo.getWebServer().equals("Apache")
				|| File.separatorChar != '\\')
				throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.BadArgForWS", "-service", wsInfo.getWebServer()));

			wsInfo.setApacheNTServiceName(serviceName);
		}
	}

	/**
	 * @param binFile
	 */
	private void setApacheBinFile(String binFile) throws ConnectorInstallerException
    {
		// A bin path applies to Apache on any platform.
		if (binFile.length() > 0) {
			if (!wsInfo.getWebServer().equals("Apache"))
				throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.BadArgForWS", "-bin", wsInfo.getWebServer()));

			wsInfo.setApacheBinPath(binFile);
		}
	}

	/**
	 * @param scriptFile
	 */
	private void setApacheScriptFile(String scriptFile) throws ConnectorInstallerException
    {
		// A script path is allowed only for Apache on a slash-separator file system.
		if (scriptFile.length() > 0) {
			if (!wsInfo.getWebServer().equals("Apache")
				|| File.separatorChar != '/')
				throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.BadArgForWS", "-script", wsInfo.getWebServer()));

			wsInfo.setApacheScriptPath(scriptFile);
		}
	}

	/**
	 * @param apxs
	 */
	private void setApacheApxs(boolean apxs) throws ConnectorInstallerException
    {
		// For Apache on a slash-separator file system the flag is stored whether true or false;
		// elsewhere a false value is ignored without error.
		if (wsInfo.getWebServer().equals("Apache")
			&& File.separatorChar == '/')
			wsInfo.setApacheApxs(apxs);
		else if (apxs) {
			throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.BadArgForWS", "-apxs", wsInfo.getWebServer()));
		}
	}

	/**
	 * @param vHost
	 */
	private void setApacheVHost(String vHost) throws ConnectorInstallerException
    {
		// vhost is empty by default; a non-empty value is stored only for Apache.
		if (vHost.length() > 0) {
			if (!wsInfo.getWebServer().equals("Apache"))
				throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.BadArgForWS", "-vhost", wsInfo.getWebServer()));

			wsInfo.setApacheVirtualHost(vHost);
		}
	}
	
	/**
     * @throws java.lang.Exception
     * @throws ConnectorInstallerException
     */
    private void installConnector()
    throws Exception
    {	
    	// A ColdFusion install whose API manager proxy context is "/" asks for confirmation. Lines
    	// other than Y or N, in any case, are ignored and re-read, and end of input counts as no.
    	// Closing the Scanner also closes System.in.
    	if(wsInfo.isCfEnabled() && wsInfo.getApiManagerProxyContext().equals("/")){
    		boolean cont = false;
    		System.out.print(RB.getString(ConnectorInstaller.class, "CI.NoProxyContext"));
    		Scanner sc = new Scanner(System.in);
    		while(sc.hasNextLine()){
    			String input = sc.nextLine();
    			if (input.equalsIgnoreCase("Y")) {
                    cont = true;  
                    break;
                } else if (input.equalsIgnoreCase("N")) {
                    break;
                }
    		}
    		sc.close();
    		if(! cont){
    			return;
    		}
    	}
    	
    	if (isIISSiteAllIndividually) {
    		installAllIISConnectorsIndividually();
    	} else {
	        WebServerInstaller installer = WebServerInstaller.createObject(wsInfo,jrunInfo);            
	        // With restart disabled the one-argument call is used. With restart enabled a
	        // WebServerException is only logged, so the success message below still prints.
	        if(!doRestart){
	            installer.installConnector(false);
	        } else{
	            try {
	                installer.installConnector();
	            }
	            catch (WebServerException e) {
	                CIUtil.logInfo(e.getLocalizedMessage());
	            }
	        }
	        
	        // restartRequired is read after either path so the user is told on stderr when a
	        // manual restart is still needed.
	        if (installer.restartRequired) {
	            System.err.println(RB.getString(ConnectorInstaller.class, "CISuccess.RestartRequired"));
	        }
	        
	        // The refresh flag set by refreshConnector switches the message to name the ColdFusion
	        // cluster instead of the web server and directory.
	        if(!wsInfo.isRefresh())
				System.out.println(RB.getString(ConnectorInstaller.class, "CISuccess.Install", wsInfo.getWebServerDisplay(), 
                                                wsInfo.formatWebServerDir()));
			else
				System.out.println(RB.getString(ConnectorInstaller.class, "CISuccess.Refresh", wsInfo.getCfClustername()));
    	}
    }

	/**
	 * Reuses the one wsInfo for every site: its directory is overwritten and its app server web
	 * server dir cleared before each createObject call. An empty site list installs nothing and
	 * prints nothing.
	 */
	private void installAllIISConnectorsIndividually() throws Exception {
		PropertyFileEditor propEditor = new PropertyFileEditor();
		IISWebSites sites = new IISWebSites(propEditor, false);
		ArrayList siteList = sites.getConfigurable();
		for (int i = 0; i < siteList.size(); i++) {
			WebSite ws = (WebSite) siteList.get(i);
			wsInfo.setWebServerDirectory(ws.getSiteName());
			wsInfo.setAppServerWebServerDir(null);
			
	        WebServerInstaller installer = WebServerInstaller.createObject(wsInfo,jrunInfo);
			// Per-site installs never restart; with three sites the restart check below fires only
			// at i == 2.
			installer.installConnector(false);

	        if(!wsInfo.isRefresh())
				System.out.println(RB.getString(ConnectorInstaller.class, "CISuccess.Install", wsInfo.getWebServerDisplay(), 
							wsInfo.formatWebServerDir()));
			else
				System.out.println(RB.getString(ConnectorInstaller.class, "CISuccess.Refresh", wsInfo.getCfClustername()));

			// restart the web server once, after the last site
			if (doRestart && i == siteList.size()-1)
				installer.restartWS();
		}
	}
	
    /**
     * @throws java.lang.Exception
     * @throws ConnectorInstallerException
     */
    private void removeConnector()
    throws Exception
    {
	    // Removal creates the installer from wsInfo alone. Restart handling mirrors
	    // installConnector, including logging a WebServerException instead of rethrowing it.
	    WebServerInstaller installer = WebServerInstaller.createObject(wsInfo);
        if(!doRestart) {
            installer.removeConnector(false);
        }
        else {
            try {
                installer.removeConnector();
            }
            catch (WebServerException e) {
                CIUtil.logInfo(e.getLocalizedMessage());
            }
        }
        
        if (installer.restartRequired) {
            System.err.println(RB.getString(ConnectorInstaller.class, "CISuccess.RestartRequired"));
        }
	    System.out.println(RB.getString(ConnectorInstaller.class, "CISuccess.Remove", wsInfo.getWebServerDisplay(), 
                                        wsInfo.formatWebServerDir()));
    }

	/**
	 * Remove all previously installed configurations
	 * 
	 * @throws java.lang.Exception
	 * @throws ConnectorInstallerException
	 */
	private void removeAll() throws Exception {
		// Each stored entry is assigned to wsInfo so removeConnector acts on it. A failure is
		// printed and counted but does not stop later entries. No entries gives only a notice,
		// while one or more failures end in a single summary exception after all entries were
		// tried.
		int cnt = 0;
		int errorCnt = 0;
		PropertyFileEditor propEditor = new PropertyFileEditor();
		while ((wsInfo = propEditor.nextEntry()) != null) {
			try {
				removeConnector();
			} catch (Exception e) {
				System.err.println(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
				errorCnt++;
			}
			cnt++;
		}

		if (cnt == 0) {
			System.err.println(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.NoConfigurations"));
		} else if (errorCnt > 0) {
			throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "CIError.RemoveAll"));
		}
	}

    /**
     * @throws java.lang.Exception
     * @throws ConnectorInstallerException
     */
    private void upgradeConnector()
    throws Exception
    {
        // The installer's upgradeConnector reports whether anything changed, which selects the
        // Upgrade or NoUpgrade message. Unlike install and remove, a WebServerException in the
        // restart path is not swallowed: any failure prints the NoUpgrade error naming the target
        // and is rethrown.
        boolean isUpgraded = false;
        WebServerInstaller installer = WebServerInstaller.createObject(wsInfo);
        
        try {
            if(!doRestart){
                isUpgraded = installer.upgradeConnector(false);
            } else{
                isUpgraded = installer.upgradeConnector();
            }
            if (installer.restartRequired) {
                System.err.println(RB.getString(ConnectorInstaller.class, "CISuccess.RestartRequired"));
            }

            if(isUpgraded){
                System.out.println(RB.getString(ConnectorInstaller.class, "CISuccess.Upgrade", wsInfo.getWebServerDisplay(), 
                                                wsInfo.formatWebServerDir()));		
            }else{
                System.out.println(RB.getString(ConnectorInstaller.class, "CISuccess.NoUpgrade", wsInfo.getWebServerDisplay(), 
                                                wsInfo.formatWebServerDir()));		
            }
        } catch (Exception e) {
            System.err.println(RB.getString(ConnectorInstaller.class, "CIError.NoUpgrade", wsInfo.getWebServerDisplay(),                                 wsInfo.formatWebServerDir()));
            throw e;
        }             
    }
    
	private void upgradeAll()
	throws Exception
	{
		// Same loop shape as removeAll: per-entry failures are printed and counted, and only after
		// every entry is attempted does a nonzero count raise one CIError.Upgrade exception.
		int cnt = 0;
		int errorCnt = 0;
		PropertyFileEditor propEditor = new PropertyFileEditor();
		while((wsInfo = propEditor.nextEntry()) != null) {
			try {
				upgradeConnector();
			} catch (Exception e) {
				System.err.println(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
				errorCnt++;
			}				
			cnt++;
		}

		if (cnt == 0) {
			System.err.println(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.NoConfigurations"));
		} else if (errorCnt > 0) {
			throw new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "CIError.Upgrade"));
		}
	}
	
	/**
     * @throws java.lang.Exception
     * @throws ConnectorInstallerException
     */
	private void refreshConnector()
    throws Exception
    {
		//Cluster Name
		String cfclustername = args.getProperty("cfcluster").trim();
		// parseArgs returned early for refresh, so the cluster name comes straight from args.
		// clusternamefound stays false when no name was given, cluster.xml is missing or no key
		// matches ignoring case.
		Map clusterMap = null;
		boolean clusternamefound = false;
		if(!cfclustername.equals("")){
			String configdir = CIUtil.getCfConfigDir();
			String clusterXml = configdir + File.separator + "cluster.xml";
			
			if(new File(clusterXml).exists()){
				ConfigParser cp = new ConfigParser(clusterXml);
				clusterMap = cp.doClusterList();
				Set keys = clusterMap.keySet();
				Iterator iter = keys.iterator();
				while(iter.hasNext()){
					String clsterName = (String)iter.next();
					if(clsterName.equalsIgnoreCase(cfclustername)){
						clusternamefound = true;
					}
				}
			}
		}
		
		//API Manager cluster.xml
		String jrundir = CIUtil.getJRunDir();
		// Unlike install, refresh has no config.xml fallback: if both cluster.xml locations are
		// missing, it fails at once with NoAPIManagerConfig.
		String configdir = new File(jrundir).getParent();
		String clusterXml = configdir + File.separator + "cluster.xml";			
		if (!new File(clusterXml).exists()) {
			clusterXml = new File(configdir).getParent() + File.separator + "conf" + File.separator + "cluster.xml";
			if (!new File(clusterXml).exists()) {
				throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.NoAPIManagerConfig"));
			}
		}
		
		Map nodes = null;
		// Nodes are parsed once with no WebServerInfo and shared by every entry; a parse failure
		// or a null map becomes BadApiManagerConfig.
		try {
			ConfigParser cp = new ConfigParser(clusterXml);			
			nodes = cp.doAPIManagerClusterNodes(null);
			if (nodes == null)
				throw new Exception();
		} catch (Exception e) {
			throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.BadApiManagerConfig"));
		}
		//Get data
		PropertyFileEditor propEditor = new PropertyFileEditor();
		String host = null;
		String server = null;		
		Object[] info;
		// Each full entry is {WebServerInfo, host, server}. Entries on the named ColdFusion
		// cluster receive its freshly parsed map, and every other entry has ColdFusion disabled
		// for this refresh. An exception from any installer stops the loop, leaving later entries
		// unrefreshed.
		while((info = propEditor.nextFullEntry()) != null) {
			
			wsInfo = (WebServerInfo)info[0];
			wsInfo.setRefresh(true);
			
			if(clusternamefound && wsInfo.getCfClustername().equalsIgnoreCase(cfclustername)){
				wsInfo.setCfClusterMap(clusterMap);
			}else{
				wsInfo.setCfEnabled(false);
			}
			
			wsInfo.setAPIManagerClusterNodes(nodes);
			host = (String)info[1];
			server = (String)info[2];
			
			// The entry's stored host and server, not the command-line values, build its CIJndi.
			jrunInfo = new CIJndi(host, server);
		
	        WebServerInstaller installer = WebServerInstaller.createObject(wsInfo,jrunInfo);
	        installer.refreshConnector();
		}		
    }
    

    /**
     * @throws java.lang.Exception
     */
    private void listConfigurations()
    throws Exception
    {
        PropertyFileEditor propEditor = new PropertyFileEditor();
        int cnt = 0;
        boolean displayedIIS = false;
        // ws defaults to empty, meaning no filter; otherwise entries whose web server differs
        // ignoring case are skipped and not counted.
        String selectedWS = args.getProperty("ws");
        
		String host = null;
		String server = null;
		Object[] info;
        while((info = propEditor.nextFullEntry()) != null){
			wsInfo = (WebServerInfo)info[0];
			host = (String)info[1];
			server = (String)info[2];
            if (!selectedWS.equals("") && !wsInfo.getWebServer().equalsIgnoreCase(selectedWS)) {
                continue;
            } else if (wsInfo.getWebServer().equals("IIS")) {     
                if (displayedIIS) {
                    continue;
                } else {
                    displayedIIS = true;
                    listIISWebSites();
                }
            } else {
                // Other servers print their canonical, quoted directory followed by the Apache
                // virtual host in parentheses.
                String wsDir = CIUtil.quotePath(new File(wsInfo.getWebServerDir()).getCanonicalPath());
                wsDir += " (" + wsInfo.getApacheVirtualHost() + ")";
                System.out.println(wsInfo.getWebServerDisplay() + " : " + wsDir);
            }
            cnt++;
        }
        
        // cnt counts listed entries only, so a ws filter that matches nothing also yields the
        // no-configurations notice.
        if (cnt == 0) {
            System.err.println(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.NoConfigurations"));
        }
    }
    
	/**
	 * Prints every IIS site, split into configured and unconfigured lists. The header reads the
	 * current wsInfo, so a caller must set that field first.
	 */
	public void listIISWebSites()
	{
		try {
            String globalTag = RB.getString(this, "CI.IISAllSitesGuiTag");
			PropertyFileEditor propEditor = new PropertyFileEditor();
			IISWebSites sites = new IISWebSites(propEditor, true);
            		
			ArrayList configuredList = sites.getConfigured();
			ArrayList unconfiguredList = sites.getUnconfigured();

			System.out.println(wsInfo.getWebServerDisplay() + " : ");
			System.out.println(RB.getString(this, "CI.IISList", Integer.toString(configuredList.size()), Integer
					.toString(unconfiguredList.size())));

			// Configured web sites
			if (configuredList.size() > 0) {
				System.out.println(RB.getString(this, "CI.IISConfiguredSites"));
				ListIterator iter = configuredList.listIterator();
				while (iter.hasNext()) {
					WebSite site = (WebSite) iter.next();
					// The metabase key is padded with 15 spaces and cut to 15 characters to form a
					// fixed column, e.g. "1" becomes "1" plus 14 spaces; longer keys are
					// truncated.
					StringBuffer siteId = new StringBuffer(site.getMetabaseKey());
					siteId.append("               ");
					System.out.print(RB.getString(this, "CI.IISWebSiteDisplay", siteId.substring(0, 15), site
							.getSiteName()));
                    // Non-global sites configured through the global entry get the global tag
                    // appended; print followed by println keeps the tag on the same line.
                    if (!site.isGlobalSite() && sites.isConfiguredUnderGlobal(site))
                        System.out.println(" (" + globalTag + ")");
                    else
                        System.out.println("");
				}
			}

			// Unconfigured web sites
			if (unconfiguredList.size() > 0) {
				System.out.println(RB.getString(this, "CI.IISUnconfiguredSites"));
				ListIterator iter = unconfiguredList.listIterator();
				while (iter.hasNext()) {
					WebSite site = (WebSite) iter.next();
					StringBuffer siteId = new StringBuffer(site.getMetabaseKey());
					siteId.append("               ");
					System.out.println(RB.getString(this, "CI.IISWebSiteDisplay", siteId.substring(0, 15), site
							.getSiteName()));
				}
			}
		} catch (Exception e) {
			// Errors are not rethrown: the stack trace and CIConstants.UNKNOWN_VALUE are printed,
			// and listConfigurations goes on with its remaining entries.
			e.printStackTrace();
			System.out.println(CIConstants.UNKNOWN_VALUE);
		}
	}
	
	static String getInfo()
    {
        return "Tomcat Connector";
    }
    
    /**
     * @param args
     */
    public static void main(String[] args)
    {
        // Options are consumed only while arguments start with - or /, so /list and -list are
        // equivalent. The first other argument ends parsing, and any remainder triggers usage.
        String interfaceType = "";
		String propertyFile = "";
		Properties props = ConnectorInstaller.getDefaults();
        int i = 0;
        
        while (i < args.length && (args[i].startsWith("-") || args[i].startsWith("/"))) {
            String arg = args[i++].substring(1);
            
            if (arg.equals("i")) {
                // -i accepts only gui, matched ignoring case; anything else or a missing value
                // exits with BadInterface.
                if (i < args.length && args[i].equalsIgnoreCase(INTERFACE_GUI)) {
                    interfaceType = args[i++];
                } else {
                    printErrorAndExit("ConnectorInstaller.BadInterface", arg);
                }
			} else if (arg.equals("f")) {
                if (i < args.length) {
					propertyFile = args[i++];
                } else {
                    printErrorAndExit("ConnectorInstaller.BadPropertyFile", arg);
                }
            } else if (arg.equals("ws")) {
                if (i < args.length) {
                    props.setProperty("ws", args[i++]);
                } else {
                    printErrorAndExit("ConnectorInstaller.BadWS", arg);
                }
            } else if (arg.equals("dir") || arg.equals("site")) {
				if (i < args.length) {
					props.setProperty(arg, args[i++]);
				} else {
					printErrorAndExit("ConnectorInstaller.BadConfigDir", arg);
				}
            } else if (arg.equals("host")) {
                if (i < args.length) {
                    props.setProperty("host", args[i++]);
                } else {
                    printErrorAndExit("ConnectorInstaller.BadHost", arg);
                }
			} else if (arg.equals("coldfusion")) {
				props.setProperty("coldfusion", "true");
			} else if (arg.equals("cfcluster")) {
				if (i < args.length) {
                    props.setProperty("cfcluster", args[i++]);
                } else {
                    printErrorAndExit("ConnectorInstaller.BadCfCluster", arg);
                }
			} else if (arg.equals("cfinstance")) {
				if (i < args.length) {
                    props.setProperty("cfinstance", args[i++]);
                } else {
                    printErrorAndExit("ConnectorInstaller.BadCfInstance", arg);
                }
			} else if (arg.equals("cfscripts")) {
				if (i < args.length) {
                    props.setProperty("cfscripts", args[i++]);
                } else {
                    printErrorAndExit("ConnectorInstaller.BadCfscripts", arg);
                }
			} else if (arg.equals("service")) {
				if (i < args.length) {
					props.setProperty("service", args[i++]);					
				} else {
					printErrorAndExit("ConnectorInstaller.BadServiceName", arg);
				}
			} else if (arg.equals("vhost")) {
				if (i < args.length) {
					props.setProperty("vhost", args[i++]);
				} else {
					printErrorAndExit("ConnectorInstaller.BadVHost", arg);
				}
			} else if (arg.equals("bin")) {
				if (i < args.length) {
					props.setProperty("bin", args[i++]);
				} else {
					printErrorAndExit("ConnectorInstaller.BadBinFile", arg);
				}				
			} else if (arg.equals("script")) {
				if (i < args.length) {
					props.setProperty("script", args[i++]);
				} else {
					printErrorAndExit("ConnectorInstaller.BadScriptFile", arg);
				}				
			} else if (arg.equals("refresh")) {
				props.setProperty("refresh", "true");
			} else if (arg.equals("norestart")) {
                props.setProperty("restart", "false");
            } else if (arg.equals("list")) {
                props.setProperty("list", "true");
			} else if (arg.equals("remove")) {
                props.setProperty("remove", "true");
			} else if (arg.equals("uninstall")) {
                props.setProperty("uninstall", "true");
			} else if (arg.equals("upgrade")) {
                props.setProperty("upgrade", "true");
            } else if (arg.equals("ws32")) {
                props.setProperty("ws32", "true");
	        } else if (arg.equalsIgnoreCase("reuseConnectionCount")) {
		    	// These four option names match ignoring case, and a missing value is silently
		    	// ignored instead of reported.
		    	if (i < args.length)
		    		props.setProperty("reuseConnectionCount", args[i++]);
            } else if (arg.equalsIgnoreCase("connectionPoolTimeout")) {
		    	if (i < args.length)
		    		props.setProperty("connectionPoolTimeout", args[i++]);
	        } else if (arg.equalsIgnoreCase("allowedIPList")) {
		    	if (i < args.length)
		    		props.setProperty("allowedIPList", args[i++]);
           } else if (arg.equalsIgnoreCase("isWebServiceON")) {
		    	if (i < args.length)
		    		props.setProperty("isWebServiceON", args[i++]);
            } else {
                // An unknown option is read as bundled one-letter flags, e.g. -vr sets debug and
                // remove; any other letter prints usage, which exits.
                for (int j = 0; j < arg.length(); j++) {
                    char flag = arg.charAt(j);
                    
                    switch (flag) {
                        case 'v':
                            props.setProperty("debug", "true");
                            break;
						case 'r':
							props.setProperty("remove", "true");
							break;
						case 'u':
							props.setProperty("uninstall", "true");
							break;
                        default:
                            usage();
                    }
                }
            }
        }
		
		if (i < args.length)
            usage();
            
		// With no arguments the GUI starts; any argument implies the command line unless -i gui
		// was given.
		if (interfaceType.length() == 0)
            interfaceType = (args.length > 0 ? INTERFACE_CMDLINE : INTERFACE_GUI);
		
		// Command-line runs log to stdout; GUI runs do so only when Trace.ci is set.
		boolean logToStdOut = interfaceType.equals(INTERFACE_CMDLINE) || Trace.ci;
	    CIUtil.createLogger(logToStdOut, ConnectorInstaller.getInfo());
	    
	    StringBuffer cmdLine = new StringBuffer();
	    for (i = 0; i < args.length; i++) {
            cmdLine.append(args[i] + " ");
	    }
	    
		try {
			// The GUI path returns without calling CIUtil.exit, leaving the process to
			// ConfigFrame.
			if(interfaceType.equals(INTERFACE_GUI)){
				ConfigFrame.run();
				return;
			}
			else{
				ConnectorInstaller ci;
				if (propertyFile.length() > 0)
					ci = new ConnectorInstaller(props, propertyFile);
				else
					ci = new ConnectorInstaller(props);

			    CIUtil.logDebug("command line: " + cmdLine);
				ci.doIt();
                CIUtil.exit(NORMAL_EXIT);
			}			
        } catch (Exception e) {
            // AuthenticationException is swapped for a localized message but keeps exit code 1;
            // NoServerException and WSVersionNotSupportedException get their own codes.
            int exitCode = FATAL_ERROR_EXIT;
            Exception e1 = e;
            if (e1 instanceof AuthenticationException) {
                e1 = new ConnectorInstallerException(RB.getString(ConnectorInstaller.class, "CIError.Authentication"));
            } else if (e1 instanceof NoServerException) {
                exitCode = NO_SERVER_ERROR_EXIT;
            } else if (e1 instanceof WSVersionNotSupportedException) {
                exitCode = BAD_WS_VERSION_EXIT;
            }
            CIUtil.logError(e1.getLocalizedMessage() != null ? e1.getLocalizedMessage() : e1.toString(), e1);
			CIUtil.exit(exitCode);
        }
 	}
    
	/**
	 * Exits directly through System.exit with FATAL_ERROR_EXIT, since it runs during option
	 * parsing before the logger is created.
	 */
	private static void printErrorAndExit(String resource, String arg)
    {
        System.err.println(RB.getString(ConnectorInstaller.class, resource, arg));
        System.exit(FATAL_ERROR_EXIT);
    }

    /**
     * Prints CI.Usage1, CI.Usage2 and so on, each formatted with the jar file name, until the
     * first missing key ends the loop, then exits with FATAL_ERROR_EXIT.
     */
    private static void usage()
    {
        String prefix = "CI.Usage";    
        boolean done = false;
        
        for (int i = 1; !done; i++) {
            try{
                System.out.println(RB.getString(ConnectorInstaller.class, prefix + i, CIUtil.getJarFilename()));
            }
            catch (MissingResourceException e) {
                done = true;
			}
        }        
        
        System.exit(FATAL_ERROR_EXIT);
    }    

	/**
	 * Every string option on which parseArgs calls length, isEmpty, equals or trim has a default
	 * here, so an option not given reads as empty instead of null. restart defaults to true and
	 * -norestart turns it off. cfscripts is left out so that its null test can choose the derived
	 * path.
	 */
	static Properties getDefaults()
    {
        Properties defaultProps = new Properties();

		defaultProps.setProperty("ws", "");
		defaultProps.setProperty("dir", "");
		defaultProps.setProperty("site", "");
		defaultProps.setProperty("host", "localhost");
		defaultProps.setProperty("vhost", "");
		defaultProps.setProperty("service", "");
		defaultProps.setProperty("bin", "");
		defaultProps.setProperty("script", "");
		defaultProps.setProperty("verbose", "false");
		defaultProps.setProperty("restart", "true");
		defaultProps.setProperty("refresh", "false");
		defaultProps.setProperty("coldfusion", "false");
		defaultProps.setProperty("cfcluster", "");
		defaultProps.setProperty("cfinstance", "");
		defaultProps.setProperty("debug", "false");		
		defaultProps.setProperty("remove", "false");
		defaultProps.setProperty("list", "false");
		defaultProps.setProperty("uninstall", "false");
		defaultProps.setProperty("upgrade", "false");

        return defaultProps;
	}
}
