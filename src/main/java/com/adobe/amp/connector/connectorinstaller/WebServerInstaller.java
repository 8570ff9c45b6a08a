/*
 * Abstract base for web-server connector installers: createObject picks the concrete subclass by
 * reflection from the configured web server type, and subclasses supply install, remove, modify
 * and server start/stop logic. The shared helpers create the per-install directory under the JRun
 * directory, write a README, and build OrderedProperties for the connector, workers and
 * redirector. writeConnectorPropertiesFile drives the rest: it merges one worker at a time into a
 * workers file through writeWorkerFile, first for ColdFusion servers, then for API manager nodes
 * and their portal ports, and finally writes the URI-to-worker map. The instance fields port,
 * workername and lbfactor are overwritten on each pass, so later calls see the last values
 * written.
 */
package com.adobe.amp.connector.connectorinstaller;

import com.adobe.amp.connector.util.FileUtils;
import com.adobe.amp.connector.util.OrderedProperties;
import com.adobe.amp.connector.util.RB;
import com.adobe.amp.connector.util.Trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public abstract class WebServerInstaller {
   
   /**
    * Joined with runtime and conf to form the path <server dir>/runtime/conf/server.xml that
    * ConfigParser reads for the connector port and jvmRoute.
    */
   protected static final String serverFile = "server.xml";
   protected final static String conf = "conf";
   protected final static String runtime = "runtime";
   protected final static String sunone_connectionpoolsize = "100";
	
   /**
    * Defaults used when server.xml gives no port or jvmRoute; writeConnectorPropertiesFile
    * overwrites these fields, so they carry the previous server's values into the next iteration
    * and into later calls.
    */
   protected String port = "8012";
   protected String workername = "standalone";
   protected String lbfactor = "1";
   protected boolean restartRequired = false;

   // required public methods
   public abstract void installConnector() throws Exception;
   public abstract void installConnector(boolean restart) throws Exception;


   public abstract void removeConnector() throws Exception;
   public abstract void removeConnector(boolean backup) throws Exception;
   public abstract void removeConnector(boolean backup, boolean restart) throws Exception;

   public abstract void modifyConnector() throws Exception;
   public abstract void modifyConnector(boolean restart) throws Exception;

   public abstract void getConnectorConfig() throws Exception;

   public abstract void restartWS() throws WebServerException;
   public abstract void startWS() throws WebServerException;
   public abstract void stopWS() throws WebServerException;
   public abstract WebServerState getStateWS() throws Exception;
   public abstract boolean isValidVersion() throws ConnectorInstallerException;
  
   // required local methods
   abstract String getConnectorName() 
   throws ConnectorInstallerException;
   
   /**
    * Called by upgradeConnector with bUpgrade set to true; its return value becomes the result of
    * the upgrade.
    */
   abstract boolean copyFiles(File appserverWsDir, boolean bUpgrade) 
   throws Exception;
   

   protected WebServerInfo wsInfo;
   protected CIJndi jrunInfo;

   /**
    * Static, so the major and minor version are shared by every installer instance, unlike the
    * build number and version string below.
    */
   protected static int wsMajorVer = 0;
   protected static int wsMinorVer = 0;
   protected int wsBuildNum = 0;
   protected String wsVersionStr = "";

   /**
    * The class name is built from the web server type, so a type of "IIS" loads IISInstaller from
    * this package. A missing class, a missing no-arg constructor or a class that is not a
    * WebServerInstaller all surface as WSNotSupported. wsInfo and jrunInfo are assigned after
    * construction, so subclass constructors cannot rely on them.
    */
   public static WebServerInstaller createObject(WebServerInfo wsInfo, CIJndi jrunInfo)
   throws ConnectorInstallerException{
      WebServerInstaller wsInstaller = null;
      PrintWriter writer = null;
      wsInfo.dump(jrunInfo != null);

      String wsType = wsInfo.getWebServer();
      try {         
         Class classDefinition = Class.forName("com.adobe.amp.connector.connectorinstaller."+wsType+"Installer");  
         Object object = classDefinition.newInstance();
         wsInstaller = (WebServerInstaller) object;
         wsInstaller.wsInfo = wsInfo;
         wsInstaller.jrunInfo = jrunInfo;
      } catch(Exception ex) {
          throw new ConnectorInstallerException(
	      RB.getString(ConnectorInstaller.class, "ConnectorInstaller.WSNotSupported", wsType));
      }


      return wsInstaller;
   }

   public static WebServerInstaller createObject(WebServerInfo wsInfo) 
   throws ConnectorInstallerException{
	   // Passing null for jrunInfo also makes dump receive false.
	   return createObject(wsInfo, null);
   }
   

   protected String supportedVersionStr = "";

   public boolean upgradeConnector() 
   throws Exception{
      // Restart is decided by the current state: a running server is stopped and started again
      // around the copy, while a stopped one is left stopped.
      return upgradeConnector(getStateWS().isStarted());
   }
   
   public boolean upgradeConnector(boolean bRestart) 
   throws Exception {
      boolean isUpgraded = false;

      // When no app-server directory is recorded, the entry is looked up through
      // PropertyFileEditor, which replaces wsInfo; a null result means this web server was never
      // configured.
      File appserverWsDir = wsInfo.getAppServerWebServerDir();
      if(appserverWsDir == null) {
         PropertyFileEditor propEditor = new PropertyFileEditor();
         wsInfo = propEditor.findEntry(wsInfo);
         if(wsInfo == null) {
	       throw new ConnectorInstallerException(
	       RB.getString(this, "CI.WebServerNotConfigured")); 
         }
         appserverWsDir = wsInfo.getAppServerWebServerDir();
      }

      try {
         // A failure to stop is only logged, so the copy is still attempted.
         if(bRestart) {  stopWS();  }
      } catch(WebServerException e) {
         CIUtil.logInfo(e.getLocalizedMessage());
      }

      try {
         isUpgraded = copyFiles(appserverWsDir, true);
      } finally {
         // Start runs in finally, so the server is restarted even when copyFiles throws; the copy
         // exception still propagates after the restart attempt.
         try {
            if(bRestart) {  startWS();  }
         } catch(WebServerException e) {
            CIUtil.logInfo(e.getLocalizedMessage());
         }
      }

      return isUpgraded;
   }

   public abstract boolean refreshConnector()  throws Exception;

   WebServerState getNTServiceState(String serviceName) {
      // The service name doubles as the display name in log and trace output.
      return getNTServiceState(serviceName, serviceName);
   }
   
   /**
    * Disabled state is checked separately from run status. A status code of 1 marks the service
    * stopped, 0 leaves the state as the WebServerState constructor made it, and any other code
    * marks it started. Any exception from either Win32Handler call marks the state unknown
    * instead.
    */
   WebServerState getNTServiceState(String serviceName, String displayName){
      WebServerState wsState = new WebServerState();

      try {
         if (new Win32Handler().isNTServiceDisabled(serviceName)) {
	        wsState.setDisabled();
            CIUtil.logInfo(
	         RB.getString(this, "CI.WebServerDisabled", displayName));
         }

         int statusCode = new Win32Handler().statusNTService(serviceName);
         if (statusCode == 1) {
	        wsState.setStopped();			
         } else if(statusCode != 0) {
	        wsState.setStarted();
         }
      } catch(Exception e) {
         wsState.setUnknown();
      }
      

      if(Trace.ci) { Trace.trace(displayName + " (" + serviceName + ") " + 
	      "service state is " + wsState) ; }
      return wsState;
   }

   String getServerstoreFile() {
      File storeFile = 
		new File(wsInfo.getAppServerWebServerDir(), "jrunserver.store");
      // The path of jrunserver.store inside the app-server directory, with separators normalized
      // by FileUtils.
      return FileUtils.normalizeSeparator(storeFile.getPath());
   }

   File createReadmeFile()
   throws ConnectorInstallerException {
      // The README is overwritten on each call.
      File readmeFile = new File(wsInfo.getAppServerWebServerDir(), "README");

      try {
         PrintWriter pw = new PrintWriter(new BufferedWriter(
         new FileWriter(readmeFile)));
         pw.println("This file was created by the ColdFusion Connector Installer.");
          pw.println("Do not delete this directory or the files in it because your web server");
         pw.println("configuration files contain references to the files in this directory.\n");
         pw.println("web server: " + wsInfo.getWebServer());
         if (wsVersionStr.length() > 0) {
            pw.println("web server version: " + wsVersionStr);
         }
         // The cast holds when createObject built this instance, since type "IIS" maps to
         // IISInstaller. Any exception here, including a failed cast, becomes WriteFileErr.
         if (wsInfo.getWebServer().equals("IIS")) {
             pw.println("IIS web site: " + ((IISInstaller)this).getSiteDisplayStr());
         } else {
             pw.println("directory: " + wsInfo.getWebServerDir());
         }
         pw.close();
         CIUtil.logDebug(
	     RB.getString(this, "ConnectorInstaller.CreateFile", readmeFile));
      } catch (Exception e) {
          throw new ConnectorInstallerException(
	  RB.getString(this, "ConnectorInstaller.WriteFileErr", readmeFile));
      }

      return readmeFile;
   }

   /**
    * Create an app server specific web server dir.
    */
   File createAppServerWsDir()
   throws ConnectorInstallerException {
      // An already recorded directory is returned unchanged, without checking that it exists.
      if (wsInfo.getAppServerWebServerDir() == null) {
         String jrunDir = CIUtil.getJRunDir();
         File d = null;
         boolean bDir = false;
         // Picks the first numbered subdirectory of the JRun dir that does not exist and can be
         // created. With 1 and 2 present, 3 is created. A failed mkdir is logged and the next
         // number is tried only when a file already holds that name.
         for (int i = 1; i > 0; ++i) {
            d = new File(jrunDir + File.separator + i);

             if (d.isDirectory()) {
            	 continue;
             }

             if (d.mkdir()) {
               wsInfo.setAppServerWebServerDir(d);
               bDir = true;
               break;
             }

             CIUtil.logDebug(RB.getString(ConnectorInstaller.class, "ConnectorInstaller.WriteDirErr", d));
             if (!d.exists()) {
               break;
             }
         }
         // The loop ends without a directory when mkdir fails on a free name, or when i overflows
         // past Integer.MAX_VALUE; the message names the whole 1 to MAX_VALUE range that was
         // searched.
         if (!bDir) {
             throw new ConnectorInstallerException(
                RB.getString(ConnectorInstaller.class, "ConnectorInstaller.WriteDirErr",
                                                            jrunDir + File.separator + "1-" + Integer.MAX_VALUE));
         }
          // Permissions are set only on a newly created directory, not on one recorded earlier.
          CIUtil.makeExecutableAndWritable(
	         wsInfo.getAppServerWebServerDir().getPath());
      }
      return wsInfo.getAppServerWebServerDir();
   }

   /**
    * Backs up before deleting, so an IOException from the backup aborts before anything is
    * removed. Clearing the reference afterwards makes a later createAppServerWsDir pick a fresh
    * numbered directory.
    */
   void removeAppServerWsDir(boolean backup)
   throws IOException {
      if (backup) {
         CIUtil.backupDir(wsInfo.getAppServerWebServerDir()); 
      }
      CIUtil.deleteDir(wsInfo.getAppServerWebServerDir());   
      wsInfo.setAppServerWebServerDir(null);
   } 

   
   /**
    * Returns empty properties; connectorPath is not read.
    */
   OrderedProperties getConnectorProperties(String connectorPath) 
   throws ConnectorInstallerException {
      OrderedProperties props = new OrderedProperties();
return props;
   }

   /**
    * The log file goes into the app-server directory while the shared-memory file goes into the
    * web server directory. LogLevel is debug only when verbose output is enabled, otherwise info.
    */
   OrderedProperties getConnectorProperties(String connectorPath,String workerspath, String uriworkerspath)
   throws ConnectorInstallerException {
      OrderedProperties props = new OrderedProperties();
      props.put("sofile", connectorPath);
      props.put("workerfile", workerspath);
      props.put("uriworkermapfile", uriworkerspath);
      props.put("LogFile",wsInfo.getAppServerWebServerDir() + File.separator + "mod_jk.log");
	  props.put("shmFile",wsInfo.getWebServerDir() + File.separator + "jk_shm");
      if(wsInfo.isVerboseEnable())
          props.put("LogLevel","debug");
      else
             props.put("LogLevel","info");

      props.put("LogStampFormat","[%a %b %d %H:%M:%S %Y] ");
      props.put("CfscriptsPath", wsInfo.getCfscriptsPath());
      props.put("workerFileReloadInterval",String.valueOf(wsInfo.getWorkerFileReloadInterval()));
      return props;
   }

    /**
     * Builds the keys that writeWorkerFile reads back: workerName, hostname, portName, protocol,
     * lbfactor and jvmroute. connectionpoolsize is added only for IIS (case-insensitive), and
     * maxReuseConnections only when the reuse count is nonzero.
     */
    OrderedProperties getWorkerProperties(String workername, String hostname,
                                            String portName, String protocol, String lbfactor, String jvmRoute)
        {
             OrderedProperties props = new OrderedProperties();
             props.put("workerName", workername);
             props.put("hostname",hostname);
             props.put("portName",portName);
             props.put("protocol",protocol);
             props.put("lbfactor",lbfactor);
             props.put("jvmroute", jvmRoute);
             if(wsInfo.getWebServer().equalsIgnoreCase("IIS"))
                    props.put("connectionpoolsize",String.valueOf(wsInfo.getConnectionPoolSize()));
             props.put("connectionPoolTimeout",String.valueOf(wsInfo.getConnectionTimeout()));
              if(wsInfo.getReuseCount() !=0)
                    props.put("maxReuseConnections",String.valueOf(wsInfo.getReuseCount()));
             return props;
        }

        /**
         * Builds the settings that writeRedirectFile turns into "key= value" lines. The log level
         * follows the verbose flag, and the buffer and skip-custom-errors flags become the strings
         * "true" or "false".
         */
        OrderedProperties getRedirectorProperties(String extension_uri, String log_file, String worker_file, 
            String worker_mount_file, String ip_restriction_file_Path)
        {
            OrderedProperties props = new OrderedProperties();
            props.put("extension_uri", extension_uri);
            props.put("log_file", log_file);
            if(wsInfo.isVerboseEnable())
                props.put("log_level", "debug");
            else
                props.put("log_level", "info");
            props.put("worker_file", worker_file);
            props.put("worker_mount_file", worker_mount_file);
            if(wsInfo.isBufferEnable())
                props.put("iis_buffer_enable", "true");
            else
                props.put("iis_buffer_enable", "false");
                props.put("ip_restriction_file",ip_restriction_file_Path);
                props.put("enable_chunked_encoding", true);
              props.put("auth_complete","1");
              if(wsInfo.isSetSkipCustomErros()) 
                    props.put("iis_skip_custom_errors_enable", "true");
             else
                    props.put("iis_skip_custom_errors_enable", "false");

            props.put("worker_file_reload_interval",String.valueOf(wsInfo.getWorkerFileReloadInterval()));
            return props;
        }

    /**
     * Merges one worker into a mod_jk-style workers file and rewrites the whole file. Existing
     * lines are kept, and the worker.list line and any balancer line get the new name appended.
     * The worker's own definition lines are then added at the end. Membership is checked by name
     * only, so an already listed worker returns true without writing, and changed host or port
     * values are not applied.
     */
    boolean writeWorkerFile(String path, OrderedProperties props, String clustername, String stickysession) throws ConnectorInstallerException {

            Vector workerData = new Vector( 50, 25);
            PrintWriter writer = null;
            BufferedReader reader = null;
            boolean workerlbexists = false;
            boolean workerlistexists = false;
            String workername = props.getProperty("workerName");

            if( new File(path).exists() ) {

            	try {
            		reader = new BufferedReader(new FileReader(path));
            		String line = null;

            		while( (line = reader.readLine())!= null)
            		{
            			String[] workers=null;
            			String workerlist = "worker.list=";


            			// Any line containing worker.list= counts as the list line. Without a
            			// cluster the worker itself is listed; with a cluster only the cluster
            			// name is listed.
            			if( line.indexOf(workerlist) != -1 ) {
            				workerlistexists=true;


            				workers=line.trim().substring(workerlist.length()).split(",");
            				String workernameinlist= (!clustername.equals("")) ? clustername:workername;
            				boolean tmpworkerexits = false;
            				for( String worker: workers) {

            					if( worker.trim().equals(workernameinlist) ) {

            						tmpworkerexits=true;

            						// Without a cluster a listed worker means there is nothing to
            						// add, so the method returns early; finally still closes the
            						// reader.
            						if( clustername.equals("")){            				
            							return true;
            						}
            						break;

            					}    	          	  
            				}


            				// A missing name is appended: "worker.list=a" becomes
            				// "worker.list=a,b".
            				if( tmpworkerexits == false )
            					line=line.concat("," + workernameinlist);  
            			}

            			if( !clustername.equals("") ) {

            				String workerlb = "worker." + clustername + ".type";

            				// The line after worker.<cluster>.type is taken to be the
            				// balance_workers line, as this method writes them together.
            				// "worker.c1.balance_workers=w1" becomes "...=w1,w2" when w2 is added,
            				// and returns early when the worker is already a member.
            				if( line.indexOf(workerlb) != -1 )  {
            					workerlbexists=true;
            					workerData.addElement(line);
            					line = reader.readLine();
            					if( line != null) {
            						String lbworkerstring = "worker." + clustername + ".balance_workers=";
            						String lbworkers[] = line.trim().substring(lbworkerstring.length()).split(",");

            						for(String worker: lbworkers) {
            							if( worker.trim().equals( workername ) ) {

            								return true;
            							}
            						}
            						line = line.concat("," + workername);
            					}
            				}
            			}
            			workerData.addElement(line);

            		}
            	} catch(IOException io) {
            		throw new ConnectorInstallerException(
            				RB.getString(this, "ConnectorInstaller.LoadFileErr", path));
            	}finally {
            		try {
            			if(reader != null) reader.close();
            		}catch(IOException e) {}
            	}
            }


            // With no existing file, or no list line in it, a fresh list line names the cluster,
            // or the worker when there is no cluster.
            if( !workerlistexists) {
            	if( clustername.equals("")) {
            		workerData.addElement("worker.list=" + workername);    	
            	} else {
            		workerData.addElement("worker.list=" + clustername); 
            	}  
            }

            // Each "\n" element prints as blank lines separating the sections.
            workerData.addElement("\n");

            // The balancer definition (type=lb, its first member and sticky_session) is written
            // only the first time a cluster appears.
            if( !clustername.equals("") && workerlbexists == false) {

            	workerData.addElement("worker." + clustername + ".type=lb");
            	workerData.addElement("worker." + clustername + ".balance_workers=" + workername);
            	workerData.addElement("worker." + clustername + ".sticky_session=" + stickysession);  
            }

            workerData.addElement("\n");

            workerData.addElement("worker." + workername + ".type=" + props.getProperty("protocol") );
            workerData.addElement("worker." + workername + ".host=" + props.getProperty("hostname")  );
            workerData.addElement("worker." + workername + ".port=" + props.getProperty("portName"));

            // Matches getWorkerProperties, which sets connectionpoolsize only for IIS.
            if(wsInfo.getWebServer().equalsIgnoreCase("IIS")) 
            	workerData.addElement("worker."+props.getProperty("workerName")+".connection_pool_size="+ props.getProperty("connectionpoolsize"));

            if( props.getProperty("connectionPoolTimeout") != null )

            	workerData.addElement("worker." + workername + ".connection_pool_timeout=" + props.getProperty("connectionPoolTimeout") );

            // Written only for IIS installers with a nonzero count; a non-numeric value makes
            // parseInt throw NumberFormatException.
            if( props.getProperty("maxReuseConnections") != null && 
            		Integer.parseInt( props.getProperty("maxReuseConnections") ) != 0 && this instanceof IISInstaller == true )
            	workerData.addElement("worker."+workername+".max_reuse_connections="+props.getProperty("maxReuseConnections")); 


            // Load-balancing factor and route apply only to cluster members.
            if( !clustername.equals("") ) {

            	workerData.addElement("worker." + workername + ".lbfactor=" + props.getProperty("lbfactor") );
            	workerData.addElement("worker." + workername + ".route=" + props.getProperty("jvmroute") );
            }
            
            try {
                writer = new PrintWriter(new BufferedWriter(new FileWriter(path)));

                for(int i=0; i< workerData.size(); i++) {
                    writer.println((String)workerData.elementAt(i));
                }
                writer.flush();
            } catch(IOException io) {
                throw new ConnectorInstallerException(
                                RB.getString(this, "ConnectorInstaller.CommitFileErr", path));
            } finally {
                // The empty catch also absorbs a null writer when opening the file failed.
                try { writer.close(); } catch(Exception e) { }
            }
            return true;
    }

    /**
     * Overwrites the map with "pattern = worker" lines, in a fixed order: API manager proxy
     * patterns to the API manager name, portal patterns to that name plus "_portal" when portal is
     * true, exclusions to "*", and default ColdFusion patterns only when cfworkername is
     * non-empty. The "_portal" suffix matches the cluster name writeConnectorPropertiesFile gives
     * portal nodes.
     */
    boolean writeUriWorkerMapFile(String path, String apimanagerworkername, boolean portal, String cfworkername) throws ConnectorInstallerException {

        Vector uriworkerData = new Vector( 50, 25 );
        PrintWriter writer = null;
        Vector mappings = wsInfo.getAPIManagerProxyMapVector();
        
        for( int i=0; i < mappings.size(); i++)
        	uriworkerData.addElement( mappings.elementAt(i) + " = " +  apimanagerworkername );
        
        if( portal ) {
        	mappings = wsInfo.getAPIManagerPortalMapVector();
            for( int i=0; i < mappings.size(); i++)
            	uriworkerData.addElement( mappings.elementAt(i) + " = " +  apimanagerworkername + "_portal" );	
        }
        
        mappings = wsInfo.getAPIManagerExclusionMapVector();

        for( int i=0; i < mappings.size(); i++)
        	uriworkerData.addElement( mappings.elementAt(i) + " = " +  "*");
        
      if( ! cfworkername.equals("")){
     	 mappings = wsInfo.getDefaultCfMapVector();

        for( int i=0; i < mappings.size(); i++)
        	uriworkerData.addElement( mappings.elementAt(i) + " = " +  cfworkername);
      }
      
        try {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(path)));

            for(int i=0; i< uriworkerData.size(); i++) {
                writer.println((String)uriworkerData.elementAt(i));
            }
            writer.flush();
        } catch(IOException io) {
            throw new ConnectorInstallerException(
                            RB.getString(this, "ConnectorInstaller.CommitFileErr", path));
        } finally {
            try { writer.close(); } catch(Exception e) { }
        }
	
        return true;
    }

    /**
     * Writes nine settings in a fixed order as "key= value"; a key absent from props prints as
     * "null".
     */
    boolean writeRedirectFile(String path, OrderedProperties props) 
    throws Exception{
        Vector redirectData = new Vector( 20);
        PrintWriter writer = null;
        redirectData.addElement("extension_uri= " + props.getProperty("extension_uri"));
        redirectData.addElement("log_file= " + props.getProperty("log_file"));
        redirectData.addElement("log_level= " + props.getProperty("log_level"));
        redirectData.addElement("worker_file= " + props.getProperty("worker_file"));
        redirectData.addElement("worker_mount_file= " + props.getProperty("worker_mount_file"));
        redirectData.addElement("iis_buffer_enable= " + props.getProperty("iis_buffer_enable"));
      redirectData.addElement("auth_complete= " + props.getProperty("auth_complete"));
       redirectData.addElement("iis_skip_custom_errors_enable= " + props.getProperty("iis_skip_custom_errors_enable"));
       redirectData.addElement("worker_file_reload_interval= " + props.getProperty("worker_file_reload_interval"));

        try {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(path)));

            for(int i=0; i< redirectData.size(); i++) {
                writer.println((String)redirectData.elementAt(i));
            }
            writer.flush();
        } catch(IOException io) {
            throw new ConnectorInstallerException(
                            RB.getString(this, "ConnectorInstaller.CommitFileErr", path));
        } finally {
            try { writer.close(); } catch(Exception e) { }
        }
        return true;
    }

    void writeConnectorPropertiesFile(String workerpropsPath,String uriworkerpropsPath) throws ConnectorInstallerException {
			
		String cfWorkerName="";
		String apiManagerWorkerName="";
		boolean portal = false;
		
		// ColdFusion workers are written only when ColdFusion is enabled; otherwise cfWorkerName
		// stays empty and the map gets no ColdFusion lines.
		if( wsInfo.isCfEnabled() == true ) {

			// A non-empty cluster name selects the cluster path. An empty cluster map writes no
			// workers and leaves cfWorkerName empty.
			if (! wsInfo.getCfClustername().equals("")) {

				Map cMap = wsInfo.getCfClusterMap();
		
				if ( ! cMap.isEmpty()) {

					// Each cluster entry carries its member names under "serverlist" and its
					// sticky-session setting under "stickysession".
					Map<String, Object> map =  (Map<String, Object>) cMap.get(wsInfo.getCfClustername());
					ArrayList<String> servers = (ArrayList<String>) map.get("serverlist");
					String configdir= CIUtil.getCfConfigDir();
					// instances.xml under the ColdFusion config directory gives, for each server
					// name, its lbfactor, remote flag, host, port, jvmroute and directory.
					String serverXml = configdir + File.separator + "instances.xml";
                                        ConfigParser cp = new ConfigParser(serverXml);
					Map serverMap= cp.doCfServerList();
					String stickysession = (String)map.get("stickysession");

					for(int i=0; i < servers.size(); i++ ) {
						String server = servers.get(i);
						Map<String, Object> innermap = 	(Map) serverMap.get(server);
						// A server without an lbfactor gets "1" rather than the previous server's
						// value.
						String lb= (String) innermap.get("lbfactor");
						if(lb!= null) 
							lbfactor=lb;
						else
							lbfactor="1";

					    String remote = (String) innermap.get("remote");
					     
					    OrderedProperties workerprops;
				            // Remote servers take host, port and route from instances.xml; local
				            // servers read their own server.xml and use the configured host name.
				            if( Boolean.parseBoolean(remote) ) {
                                                        port = (String)innermap.get("port");
							workername=server;
							String host = (String)innermap.get("host");
							workerprops = getWorkerProperties(workername,host,port,
		                                        "ajp13",lbfactor, (String) innermap.get("jvmroute" ));	

						} else {

							String serverPath = (String) innermap.get("directory");
							String serverfile = serverPath + File.separator + runtime + File.separator + conf + File.separator + serverFile;
                                                        ConfigParser cp1 = new ConfigParser(serverfile);
							String connectorport = cp1.getConnectorPort();
							// When server.xml gives no port, the port left by the previous server,
							// or the field default on the first pass, is used. When it gives no
							// jvmRoute, the server's own name is the worker name, as for remote
							// servers.
							if (connectorport != null) port = connectorport;
							String jvmroute = cp1.getjvmRoute();
							workername = (jvmroute != null) ? jvmroute : server;

							workerprops = getWorkerProperties(workername,wsInfo.getHostName(),port,
								"ajp13",lbfactor,workername);
						}
				
						// Every member is merged into the same workers file under the cluster
						// name, so the first call creates the balancer and later calls append to
						// it.
						writeWorkerFile(workerpropsPath, workerprops ,wsInfo.getCfClustername(),stickysession);
					}

					// ColdFusion URI mappings then route to the balancer rather than to a single
					// server.
					cfWorkerName = wsInfo.getCfClustername();
				}
				
			} else {

				// A standalone instance's server.xml sits beside the config directory: <parent of
				// config dir>/<instance>/runtime/conf/server.xml. When it gives no port or
				// jvmRoute on a fresh instance, port 8012 and worker "standalone" are used.
				String serverfile= new File(CIUtil.getCfConfigDir()).getParent() + File.separator + wsInfo.getCfInstanceName() + File.separator + runtime + File.separator + conf + File.separator + serverFile;
                                ConfigParser cp1 = new ConfigParser(serverfile);
                                if (cp1.getConnectorPort() != null) port = cp1.getConnectorPort();
                                if (cp1.getjvmRoute() != null) workername  = cp1.getjvmRoute();
				OrderedProperties workerprops = getWorkerProperties(workername,wsInfo.getHostName(),port,
                                "ajp13",lbfactor,workername);

			       	// No cluster is passed, so writeWorkerFile leaves the file unchanged if this
			       	// worker is already listed.
			       	writeWorkerFile(workerpropsPath, workerprops ,"","");
				cfWorkerName = workername;
			}
	
		}
		
		// API manager nodes are keyed by server name, which serves as both worker name and route;
		// sticky session is passed as the string "true" or "false".
		Map<String, Map<String, Object>> serverMap = wsInfo.getAPIManagerClusterNodes();
		String stickysession = String.valueOf(wsInfo.isAPIManagerStickySession());
		
		for (Map.Entry<String, Map<String, Object>> entry : serverMap.entrySet())   { 
			
			String server =  entry.getKey();
			
			Map<String, Object> innermap = entry.getValue();
			
			String lb= (String) innermap.get("lbfactor");
			if(lb!= null) 
				lbfactor=lb;
			else
				lbfactor="1";
		    String host = (String)innermap.get("host");
			String jvmroute = server;
			workername = server;
			// API manager workers use the node's proxy port.
			port = (String)innermap.get("proxyport");
			String clustername = wsInfo.getAPIManagerClusterName();
			OrderedProperties workerprops = getWorkerProperties(workername,host,port,
	                                            "ajp13",lbfactor,jvmroute);
			writeWorkerFile(workerpropsPath, workerprops, clustername, stickysession);
		}

		// A second pass over the same nodes adds portal workers only for nodes with a portalport.
		// Names and cluster get a "_portal" suffix, so node n1 in cluster api becomes worker
		// n1_portal in balancer api_portal.
		for (Map.Entry<String, Map<String, Object>> entry : serverMap.entrySet())   { 
			
			String server =  entry.getKey();
			
			Map<String, Object> innermap = entry.getValue();

			port = (String)innermap.get("portalport");

			if( port != null ) {
				String lb= (String) innermap.get("lbfactor");
				if(lb!= null) 
					lbfactor=lb;
				else
					lbfactor="1";
		
				String host = (String)innermap.get("host");
				String jvmroute = server;
				// Set once any node has a portal port, which makes the URI map include the portal
				// patterns.
				portal = true;
				workername = server + "_portal";
				String clustername = wsInfo.getAPIManagerClusterName() + "_portal";
				OrderedProperties workerprops = getWorkerProperties(workername,host,port,
		                                            "ajp13",lbfactor,jvmroute);

				writeWorkerFile(workerpropsPath, workerprops, clustername, stickysession);
			}
		}
			
		apiManagerWorkerName = wsInfo.getAPIManagerClusterName();
			
		// An empty path skips the URI map, leaving only the workers file written.
		if(!uriworkerpropsPath.equals("")) {
				
			writeUriWorkerMapFile(uriworkerpropsPath,apiManagerWorkerName, portal,cfWorkerName);	
		}
			
    	}
}
