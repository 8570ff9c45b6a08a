/*
 * Applies a hotfix payload to each selected server instance and reverses it on uninstall, driven
 * by installer variables read through substitute. Both phases build a map from instance name to
 * instance root, then walk the comma-separated names in $INSTANCE_LIST$. Destination variables are
 * paths inside the default root cfInstRoot, and each is moved to the current instance by replacing
 * that prefix with the instance root. install deletes stale folders, copies the update, doc root,
 * service and lib payloads, and backs up the update file. uninstall deletes what was added,
 * restores backed-up files and then reverts the optional API manager payload.
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Custom code action whose two phases share only the instance XML path field; every other value is
 * resolved again inside each method.
 */
public class InstallData extends CustomCodeAction {

	/**
	 * Resolved once, when the action object is created, through the superclass's installerProxy
	 * field; it is used only when the installer type is not the J2EE constant.
	 */
	String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");

	/**
	 * Neither phase supplies status text; both getters return null.
	 */
	public String getInstallStatusMessage() {
		return null;
	}

	public String getUninstallStatusMessage() {
		return null;
	}

	public void install(InstallerProxy installerProxy) throws InstallException {
		Map instMap = null;
		String OsName = System.getProperty("os.name").toLowerCase();
		String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
		String j2eeConst = installerProxy.substitute("$J2EE_CONST$");

		String defaultInstName = installerProxy
				.substitute("$CF_DEF_INST_NAME$");
		String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
		String updatesDirName = installerProxy
				.substitute("$UPDATES_DIR_NAME$");
		String apimanagerPathsrcTmp = installerProxy.substitute("$APIMANAGER_DATA_DIR$");
		String apimanagerPathDest = installerProxy.substitute("$APIMANAGER_PATH$");

		// For the J2EE installer type there is exactly one instance, so the map holds only the
		// default name mapped to cfInstRoot; any other listed name then finds no root and is
		// skipped in the loop.
		if (j2eeConst.equals(installerType)) {
			instMap = new HashMap();
			instMap.put(defaultInstName, cfInstRoot);
		} else {
			// InstanceList is a util class to generate list of instances
			instMap = InstanceList.getInst(servInstXML);
		}

		String srcUpdatesDataDir;
		String srcDocDataDir;
		String srcCfusionDataDir;
		String srcUpdatesFile;
		String srcBundlesDataDir;
	    // Built from the running JVM, e.g. java.home /x/jre gives /x/jre/../lib/tools.jar; it is
	    // copied only on Mac, inside the loop.
	    String  toolsJarPath=System.getProperty("java.home")+"/../lib/tools.jar";
		srcUpdatesDataDir = installerProxy.substitute("$UPDATES_DATA_DIR$");
		srcDocDataDir = installerProxy.substitute("$DOC_DATA_DIR$");
		srcCfusionDataDir = installerProxy.substitute("$CFUSION_DATA_DIR$");
		srcUpdatesFile = installerProxy.substitute("$SRC_UPDATES_FILE$");
        // Bundles sit beside the lib payload folder and are copied once, before the instance loop,
        // to the bundles folder next to cfInstRoot rather than next to each instance.
        srcBundlesDataDir = srcCfusionDataDir + "/../bundles/";		
		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		// Names are split on commas and trimmed. A name missing from the instance map is skipped.
		StringTokenizer instTokens = new StringTokenizer(instList, ",");
		//Install APIManager hotfix files
		if (installerProxy.substitute("$HOTFIX_APIMANAGER$").equals("true") && installerProxy.substitute("$APIMANAGER_EXISTS$").equals("true")) {
			// Runs once per install, before any instance is touched, and only when both variables
			// are exactly the string true.
			CopyUtils.copyFolder(apimanagerPathsrcTmp, apimanagerPathDest,installerProxy);
		}
		
		if (new File(srcBundlesDataDir).exists()){
	           CopyUtils copyBundles = new CopyUtils();
	           copyBundles.copyDirectory(new File(srcBundlesDataDir),new File(cfInstRoot + "/../bundles"),installerProxy);
	           copyBundles.setFilePerm(installerProxy);
	           }

		
		// For each name the destination variables are rebased, e.g. with cfInstRoot /srv/cfusion
		// and an instance root /srv/inst2, a doc root of /srv/cfusion/wwwroot becomes
		// /srv/inst2/wwwroot; String.replace rewrites every occurrence of the prefix, not just the
		// leading one.
		while (instTokens.hasMoreTokens()) {
			String instanceName = instTokens.nextToken().trim();
			String currentInstRoot = (String) instMap.get(instanceName);
			if (currentInstRoot == null) {
				continue;
			}
			String destUpdatesHotFix = installerProxy
					.substitute("$UPDATES_HOTFIX$");
			destUpdatesHotFix = destUpdatesHotFix.replace(cfInstRoot,
					currentInstRoot);
			
			String destDocrootHotFix = installerProxy.substitute("$DOC_ROOT$");
            String destLibHotFix = installerProxy.substitute("$LIB_HOTFIX$");
			String destUpdatesFile = installerProxy
					.substitute("$DEST_UPDATES_FILE$");
			String destUpdatesDir = installerProxy
					.substitute("$INSTALL_UPDATES_DIR$");
			// The cfsetup payload is copied only for the default instance name, into
			// config/cfsetup beside that instance's root.
			if (instanceName.equals(defaultInstName)) {
				String srcConfigDataDir = srcCfusionDataDir
						+ "/../config/cfsetup/";
				if (new File(srcConfigDataDir).exists()) {
					CopyUtils copyCfSetup = new CopyUtils();
					copyCfSetup.copyDirectory(new File(srcConfigDataDir), new File(currentInstRoot+"/../config/cfsetup"),installerProxy);
					copyCfSetup.setFilePerm(installerProxy);
					}

			}

			// Holds the backup folder still pointing at cfInstRoot; it is rebased only after the
			// copies, before being used for the jetty fallback and the update-file backup.
			String installBackUpDir = installerProxy
					.substitute("$USER_MAGIC_FOLDER_5$");
		
            String filesForDelList = installerProxy
					.substitute("$DELETE_FILES_LIB$");
	        StringTokenizer filesForDel = new StringTokenizer(filesForDelList, ",");
            // Delete the listed directories from the instance web root
            String webRootfilesForDelList = installerProxy
                    .substitute("$DELETE_DIRS_WROOT$");

            StringTokenizer webRootfilesForDel = new StringTokenizer(webRootfilesForDelList, ",");

	        // Each entry is appended to the rebased web root with no separator added, so the entry
	        // or the doc root path has to supply it.
	        while(webRootfilesForDel.hasMoreElements()){
	        	String dir = webRootfilesForDel.nextToken().trim();
	            CopyUtils.deleteDir (destDocrootHotFix.replace(cfInstRoot, currentInstRoot) + dir, installerProxy); 
	        }
	        
	     // Delete the /cfclasses folder for older update levels
           String installedUpdLevel = installerProxy.substitute("$INSTALLED_UPDATE_LEVEL$");
           // parseInt throws NumberFormatException on an empty or non-numeric level, which
           // propagates out of install; levels 0 to 2 lose WEB-INF/cfclasses before the new doc
           // root is copied.
           if(Integer.parseInt(installedUpdLevel) < 3){
            String dirForDelete = "/WEB-INF/cfclasses";
            CopyUtils.deleteDir(destDocrootHotFix.replace(cfInstRoot, currentInstRoot) + dirForDelete, installerProxy);
           }

			// Updates folder
			CopyUtils copyUtils = new CopyUtils();
			// The deletions above run first so that the freshly copied updates and doc root
			// content are not removed by them.
			copyUtils.copyDirectory(new File(srcUpdatesDataDir), new File(destUpdatesHotFix),installerProxy);
			copyUtils.setFilePerm(installerProxy);

			// Doc root folder
            CopyUtils copyUtils2 = new CopyUtils();
       
			copyUtils2.copyDirectory(new File(srcDocDataDir), new File(destDocrootHotFix.replace(cfInstRoot, currentInstRoot)),installerProxy);
			  
			copyUtils2.setFilePerm(installerProxy);
            
			
			//Installing files under lib folder 
			String cfRoot = destLibHotFix.replace(cfInstRoot, currentInstRoot);
			installBackUpDir = installBackUpDir.replace(cfInstRoot, currentInstRoot);

            // Service files are placed only when the lib payload contains a jetty folder, and only
            // for the instance named cfusion, matched without regard to case.
            if(new File(srcCfusionDataDir+"/jetty").exists()){

				String jettyFolderNameWinMac = "ColdFusionAdd-onServices";
				String jettyFolderNameUnix = "coldfusionaddonservices";

				// below are the possible paths of jetty installent path
				String jeeOrStandaloneMacPath = installerProxy.substitute("$PROGRAMS_DIR$") + "/" + jettyFolderNameWinMac; // Mac standalone OR jee
				String jeeOrStandaloneWinPath = installerProxy.substitute("$SYSTEM_DRIVE_ROOT$") + "/" + jettyFolderNameWinMac; // Windows standalone OR jee
				String defaultLnxPath = "/opt/" + jettyFolderNameUnix; //Linux standalone
				
	        	// Fallback target beside the backup folder, used when no installed service is
	        	// found or when placing the files fails.
	        	String jettyNotInstalledPaths=installBackUpDir+"/../jetty-hotfix";
               if(instanceName.equalsIgnoreCase("cfusion")){
					String neoSolrXmlPath=cfRoot+"/lib/neo-solr.xml";
					 //if Jetty server is already configured
					String jettyPathServerConfigured=installerProxy.substitute("$JETTY_PATH$");
					try{
					  		
						// First match wins: a configured $JETTY_PATH$ that has a webapps folder,
						// then a jetty folder under the lib root, then the Mac, Windows and Linux
						// default locations, each recognised by an existing webapps/PDFgServlet
						// folder.
						if (jettyPathServerConfigured!=null && jettyPathServerConfigured.length()>0 && new File(jettyPathServerConfigured +"/webapps").exists()){
							copyUtils2.copyDirectory(new File(srcCfusionDataDir+"/jetty"),new File(jettyPathServerConfigured),installerProxy);}
					else if (new File(cfRoot+"/jetty/webapps/PDFgServlet").exists())
				      copyUtils2.copyDirectory(new File(srcCfusionDataDir+"/jetty"),new File(cfRoot+"/jetty"),installerProxy);
					else if (new File(jeeOrStandaloneMacPath+"/webapps/PDFgServlet").exists()){
						//For Mac JEE standalone
					  copyUtils2.copyDirectory(new File(srcCfusionDataDir+"/jetty"),new File(srcCfusionDataDir+"/../"+jettyFolderNameWinMac),installerProxy);
		              // The payload is first staged in a sibling folder carrying the installed
		              // folder's name, and that staged folder is then copied into the programs
		              // directory.
		              copyUtils2.copyDirectory(new File(srcCfusionDataDir+"/../"+jettyFolderNameWinMac),new File(installerProxy.substitute("$PROGRAMS_DIR$")),installerProxy);
					}
					else if (new File(jeeOrStandaloneWinPath+"/webapps/PDFgServlet").exists()){
						//For Windows JEE OR Standalone
					  copyUtils2.copyDirectory(new File(srcCfusionDataDir+"/jetty"),new File(srcCfusionDataDir+"/../"+jettyFolderNameWinMac),installerProxy);
		              // Same two-step staging as the Mac branch, with the system drive root as the
		              // final target.
		              copyUtils2.copyDirectory(new File(srcCfusionDataDir+"/../"+jettyFolderNameWinMac),new File(installerProxy.substitute("$SYSTEM_DRIVE_ROOT$")),installerProxy);		  
					}
					else if(new File(defaultLnxPath+"/webapps/PDFgServlet").exists()){
						//For Linux standalone
					  copyUtils2.copyDirectory(new File(srcCfusionDataDir+"/jetty"),new File(srcCfusionDataDir+"/../"+jettyFolderNameUnix),installerProxy);
		              // Linux uses the lower-case folder name and copies the staged folder into
		              // /opt/.
		              copyUtils2.copyDirectory(new File(srcCfusionDataDir+"/../"+jettyFolderNameUnix),new File("/opt/"),installerProxy);
					}
			        else{
						
						//No jetty server found, use the hotfix jetty backup location
			           copyUtils2.copyDirectory(new File(srcCfusionDataDir+"/jetty"),new File(jettyNotInstalledPaths),installerProxy);
					   }
			  
					}catch(Exception e){
				//On failure use the hotfix jetty backup location
									  copyUtils2.copyDirectory(new File(srcCfusionDataDir+"/jetty"),new File(jettyNotInstalledPaths),installerProxy);
										}

						 }}

			// A lib copy error ends the install with an InstallException, as a failed update file
			// copy does.
			if (new File(srcCfusionDataDir).exists()) {
				// Unlike the service copy, a lib copy failure is not retried elsewhere; it is
				// rethrown as InstallException carrying only the exception's text.
				try{
				CopyUtils copyUtils3 = new CopyUtils();
				copyUtils3.copyDirectory(new File(srcCfusionDataDir),
						new File(destLibHotFix.replace(cfInstRoot,
								currentInstRoot)),installerProxy);
				copyUtils3.setFilePerm(installerProxy);
			}catch(Exception e){throw new InstallException(e.toString());}}

			// Rebased here because the existence check and the backup copy below both work on the
			// instance's own update file.
			destUpdatesFile = destUpdatesFile.replace(cfInstRoot,
					currentInstRoot);

			// Checks the raw os.name, so the match on Mac is case-sensitive.
			if (System.getProperty("os.name").contains("Mac")) {
				//For Mac copy tools.jar
				CopyUtils.copyFileToFolder(toolsJarPath,currentInstRoot+"/lib",installerProxy);
				}

			// Copy the update file now once only if it doesn't exist in
			// updates dir
			File fupdateFile = new File(destUpdatesFile);
			// The update file is copied only when absent, so an instance that already has one
			// keeps it; a copy failure ends the install with InstallException.
			if (!fupdateFile.exists()) {
				try{
				            CopyUtils.copyFileToFolder(srcUpdatesFile, destUpdatesDir.replace(cfInstRoot, currentInstRoot), installerProxy);}catch(Exception e){throw new InstallException(e.toString());}
			}

			// place a copy of the installed update file
			File updatesFile = new File(destUpdatesFile);
			// setWritable(true, false) grants write permission to every user, not just the owner;
			// its boolean result is ignored.
			updatesFile.setWritable(true, false);
			try{
			// Copy failures for this backup copy are swallowed, so a missing update file does not
			// stop the install.
			CopyUtils.copyFileToFolder(destUpdatesFile, installBackUpDir + "/"
					+ updatesDirName,installerProxy);} catch(Exception e) {}
              
			// The lib copy above also carries the payload's jetty folder, so every instance except
			// cfusion has it removed again from its lib root.
			if (!instanceName.equalsIgnoreCase("cfusion")) {
				if (new File(cfRoot+"/jetty").exists()){
					CopyUtils.deleteDir(cfRoot+"/jetty",installerProxy);
				}
			}

		}
	}

	/**
	 * Variables are read through the superclass's installerProxy field, while deletions and copies
	 * are passed uninstallerProxy; the proxy parameter is not used.
	 */
	public void uninstall(UninstallerProxy proxy)
			throws InstallException {

		Map instMap = null;
		String bakupDirRelPathFromInstRoot = installerProxy.substitute("$BACKUP_REL_PATH$");
		String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
		String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
		String hotfixName = installerProxy.substitute("$HOTFIX_NAME$");

		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
		String destLibHotFix = installerProxy.substitute("$LIB_HOTFIX$");

		if (j2eeConst.equals(installerType)) {
			instMap = new HashMap();
			instMap.put(defaultInstName, cfInstRoot);
		} else {
			// InstanceList is a util class to generate list of instances
			instMap = InstanceList.getInst(servInstXML);
		}

		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		StringTokenizer instTokens = new StringTokenizer(instList, ",");
		while (instTokens.hasMoreTokens()) {

			String instanceName = instTokens.nextToken().trim();
			String currentInstRoot = (String) instMap.get(instanceName);

			// An instance is processed only when it has a mapped root that exists on disk; others
			// are skipped silently.
			if (currentInstRoot != null && new File(currentInstRoot).exists()) {
				String destwebRootBackupDir = installerProxy
						.substitute("$WEBROOT_BACKUP_DIR$");
				String destBackupHotFix = installerProxy
						.substitute("$USER_MAGIC_FOLDER_5$");
				String docrootHotFix = installerProxy.substitute("$DOC_ROOT$");
				String destUpdatesHotFix = installerProxy
						.substitute("$UPDATES_HOTFIX$");
				String destCfSetupBackupDir = installerProxy
						.substitute("$CFSETUP_BACKUP_DIR$");
				String destCfSetupHotFix = installerProxy
						.substitute("$CFSETUP_HOTFIX$");

				destwebRootBackupDir = destwebRootBackupDir.replace(cfInstRoot, currentInstRoot);
				destBackupHotFix = destBackupHotFix.replace(cfInstRoot, currentInstRoot);
				docrootHotFix = docrootHotFix.replace(cfInstRoot, currentInstRoot);
				destUpdatesHotFix = destUpdatesHotFix.replace(cfInstRoot, currentInstRoot);
				String doNotUninstallFiles =installerProxy.substitute("$DO_NOT_UNINSTALL_FILES$");
				StringTokenizer doNotUninstallFilesSt = new StringTokenizer(doNotUninstallFiles, ","); 
				List<String> doNotUninstallFilesList = new ArrayList<String>(); 
				 while(doNotUninstallFilesSt.hasMoreElements()){
			        	String fileRelPath  = doNotUninstallFilesSt.nextToken().trim();
			        	// Protected paths are stored with forward slashes so the comparison during
			        	// restore matches whichever separator the backup listing produced.
			        	doNotUninstallFilesList.add((destLibHotFix.replace(cfInstRoot, currentInstRoot)+fileRelPath).replace("\\", "/"));
			        }
				 
				 
				String filesForDelList = installerProxy.substitute("$UNINSTALL_ADDED_FILES_LIB$"); 
			    StringTokenizer filesForDel = new StringTokenizer(filesForDelList, ",");
			    
			    // if current instance is cfusion then checking if the server jetty path is getting changed to multicore via neo-solr.xml 
				String jettyPathServerConfigured="";
				// For cfusion, neo-solr.xml is searched for the first string element whose text
				// contains multicore, and that path's parent becomes the service location, e.g.
				// /opt/svc/multicore gives /opt/svc; on any parse error the trace is printed and
				// the value stays empty.
				if (instanceName.equalsIgnoreCase("cfusion")) {
						String neoSolrXmlPath = currentInstRoot + "/lib/neo-solr.xml";
						try
						{

							File fXmlFile = new File(neoSolrXmlPath);
							DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
							// External entities and external DTD loading are turned off, so
							// parsing reads only the local file.
							dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
							dbFactory.setExpandEntityReferences(false);
							DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
							Document doc = dBuilder.parse(fXmlFile);
							doc.getDocumentElement().normalize();
							 
							NodeList nList = doc.getElementsByTagName("string");
							
							// Use the parent of the first string entry that points to a multicore path
							
							if (nList.getLength() >= 1) 
							{								
								for (int temp = 0; temp < nList.getLength(); temp++) 
								{	
									Node nNode = nList.item(temp);
									String nodeContent = nNode.getTextContent();
									if(nodeContent!=null && nodeContent.contains("multicore"))
									{
										File f=new File(nodeContent);
										jettyPathServerConfigured=f.getParent();
										break;
									}
								}
							}					
							
						}
						catch (Exception e) {
							e.printStackTrace();
						}
							
					}
				
				// A FileNotFoundException anywhere in this block silently skips the rest of this
				// instance, including the restore; any other exception becomes InstallException.
				try{
				 while(filesForDel.hasMoreElements()){  
					 	String file = filesForDel.nextToken().trim();
				         String destLibHotFixCurrentInst = destLibHotFix.replace(cfInstRoot, currentInstRoot);
				         
				         String fileActualCurrentPath = destLibHotFixCurrentInst+file;
				         // Jetty files of the cfusion instance are redirected to the configured
				         // service location when one was found and exists; otherwise they are
				         // deleted under the instance's own jetty folder.
				         if (instanceName.equalsIgnoreCase("cfusion") && (fileActualCurrentPath.contains("\\jetty\\") || fileActualCurrentPath.contains("/jetty/")) && jettyPathServerConfigured!=null && jettyPathServerConfigured.length()>0 && new File(jettyPathServerConfigured).exists())
				         {
				        	 fileActualCurrentPath = fileActualCurrentPath.replace(currentInstRoot+"/jetty",jettyPathServerConfigured);
				         }				        
				         CopyUtils.deleteFile(fileActualCurrentPath, uninstallerProxy); 				       
				  }

				 // Delete added web root directories

					String DirForDelList = installerProxy.substitute("$UNINSTALL_ADDED_DIRS_WROOT$"); 
					String destDocrootHotFix = installerProxy.substitute("$DOC_ROOT$");
					StringTokenizer DirForDel = new StringTokenizer(DirForDelList, ",");
					
					while(DirForDel.hasMoreElements()){
				    	String dir = DirForDel.nextToken().trim();
				    	CopyUtils.deleteDir(destDocrootHotFix.replace(cfInstRoot, currentInstRoot)+dir, uninstallerProxy); 
				    }
					
					
				// Updates folder
				CopyUtils.cleanUpDir(destUpdatesHotFix, uninstallerProxy);

				// Restore the web root from its backup
				CopyUtils.copyFolder(destwebRootBackupDir, docrootHotFix, uninstallerProxy);
              
				File FdestBackupHotFix = new File(destBackupHotFix);
				// Every file in the backup tree is restored according to where it sits in that
				// tree.
				List<File> files = CopyUtils.getFileListing(FdestBackupHotFix);
					  
	   				for (File file : files) {
	   				    if (file.isFile()) 
	   				    {	   				    	
	   				    	String filePath=file.toString();
							try {
								// If file is in wwwroot
								if (filePath.contains("WEB-INF"+File.separator+"cfusion"+bakupDirRelPathFromInstRoot+File.separator+"wwwroot"))
								{
									// Web-root backups are put back by cutting the WEB-INF/cfusion
									// backup segment out of their path.
									CopyUtils.copyFile(filePath, filePath.replace("WEB-INF"+File.separator+"cfusion"+bakupDirRelPathFromInstRoot+File.separator+"wwwroot", ""), uninstallerProxy);
									CopyUtils.deleteFile(filePath, uninstallerProxy);
								}
								else if(filePath.contains("config"+File.separator+"cfsetup"))
								{									
									// cfsetup backups are put back by cutting the
									// instance/hf-updates/hotfix/backup segment out of their path.
									CopyUtils.copyFile(filePath, filePath.replace(instanceName+File.separator+"hf-updates"+File.separator+hotfixName+File.separator+"backup", ""), uninstallerProxy);
									CopyUtils.deleteFile(filePath, uninstallerProxy);
								}
								else
								{		
									// Other backups drop the relative backup path, e.g. with a
									// relative path of /hf-updates/hf1/backup,
									// /srv/cfusion/hf-updates/hf1/backup/lib/a.jar is restored to
									// /srv/cfusion/lib/a.jar.
									String destinationPath = filePath.replace(bakupDirRelPathFromInstRoot, "");
									if (instanceName.equalsIgnoreCase("cfusion") && filePath.contains(File.separator+"jetty"+File.separator) && jettyPathServerConfigured!=null && jettyPathServerConfigured.length()>0 && new File(jettyPathServerConfigured).exists())
									{
										destinationPath = destinationPath.replace(currentInstRoot+File.separator+"jetty",jettyPathServerConfigured);										
									}
									
									// Paths listed in $DO_NOT_UNINSTALL_FILES$ are not restored,
									// but their backup copy is still deleted below.
									if(!doNotUninstallFilesList.contains(destinationPath.replace("\\", "/")))
										{
									CopyUtils.copyFile(filePath, destinationPath , uninstallerProxy);
										}
									CopyUtils.deleteFile(filePath, uninstallerProxy);
								}	  

							} catch (Exception e) {
								throw new InstallException(e.toString());
							}	
		   				}
				}

				// delete the files present in the backup folders
				CopyUtils.deleteDir(destBackupHotFix, uninstallerProxy);
				
				      } catch (FileNotFoundException FE){
				          }
				      catch(Exception e){
				         throw new InstallException(e.toString());
				         }

			}
		}
		// The API manager revert runs once, after all instances, under the same two-variable check
		// as install.
		if (installerProxy.substitute("$HOTFIX_APIMANAGER$").equals("true") && installerProxy.substitute("$APIMANAGER_EXISTS$").equals("true")) {	    
			try {
				String apiManagerBackUpPathHome = installerProxy.substitute("$APIMANAGER_BACKUP_PATH$");
				apiManagerBackUpPathHome = new File(apiManagerBackUpPathHome).getCanonicalPath();
				String apiMangerHome = installerProxy.substitute("$APIMANAGER_PATH$");
				// Both homes are made canonical so that appended relative names and the folder
				// copy use resolved paths; an IOException here is printed and skips the whole
				// revert.
				apiMangerHome = new File(apiMangerHome).getCanonicalPath();
				File startingDirectory = new File(apiManagerBackUpPathHome);
				List<File> files = null;
				// Delete files
				String filesForDelListAPI = installerProxy.substitute("$UNINSTALL_ADDED_FILES_LIB_APIM$"); 
			    StringTokenizer filesForDelAPI = new StringTokenizer(filesForDelListAPI, ",");
			    while(filesForDelAPI.hasMoreElements()){  
					 	String file = filesForDelAPI.nextToken().trim();
					 	// Each listed name is appended directly to the canonical home with no
					 	// separator added.
					 	CopyUtils.deleteFile(apiMangerHome.replace(apiMangerHome, apiMangerHome)+file, uninstallerProxy); 
				}
				// Delete files in the update hotfix folders
				CopyUtils.cleanUpOnlyFilesInDir(apiMangerHome + "/lib/updates", uninstallerProxy);
				CopyUtils.cleanUpOnlyFilesInDir(apiMangerHome + "/lib/updates/hotfix", uninstallerProxy);
				// List the backup folder
				try {
                    // A missing backup folder prints the trace and leaves files null, so nothing
                    // is copied back.
                    files = CopyUtils.getFileListing(startingDirectory);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// Copy files from backup folder to apimanager folder
				if (files != null) {
					for (File file : files) {
						String filePath = file.toString();
						if (file.isDirectory() == true)
						{
							// The whole backup tree is copied to the API manager home whenever the
							// listing contains a directory.
							CopyUtils.copyFolder(apiManagerBackUpPathHome, apiMangerHome, uninstallerProxy);
						}
						}
				}

			} catch (IOException e) {

				e.printStackTrace();
			}
	}
}
}
