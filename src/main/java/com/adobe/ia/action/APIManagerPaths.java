/*
 * Detects an existing API Manager installation and records what it finds in installer variables.
 * install reads the API Manager home from apim.config under the instance root. It then checks
 * jvm.config for whether API Manager runs in the same JVM, and probes the home for the core jar,
 * datastore and analytics binaries. When a hotfix of API Manager is requested and the core jar
 * exists, it publishes the home, a backup path under it and the backup directory name. The
 * uninstall and status methods do nothing.
 */
package com.adobe.ia.action;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class APIManagerPaths extends CustomCodeAction {
    @Override
    public void install(InstallerProxy arg0) throws InstallException {
        
        // initialize variables to false
        installerProxy.setVariable("$APIMANAGER_EXISTS$", "false");
        installerProxy.setVariable("$ANALYTICS_EXISTS$", "false");
        installerProxy.setVariable("$DATASTORE_EXISTS$", "false");
        
        String apiManagerRootPath = "";
        try {

            // Get apim root path from cf. Any change in location where CF stores APIM path need to be changed here.
            String cfRootPath = installerProxy.substitute("$CF_INSTANCE_ROOT$");
            String apiManagerConfigPath = cfRootPath + "/bin/apim.config";
            String apimEntryinCfJvm = cfRootPath + "/bin/jvm.config";
            
            // Canonicalizing resolves relative parts such as .. before the existence test and the
            // read.
            apiManagerConfigPath = new File( apiManagerConfigPath ).getCanonicalPath();
            FileInputStream in = null;
            Properties properties = new Properties();
            // A missing apim.config leaves the properties empty, so apim.home comes back null and
            // the component probes below are skipped.
            if ( new File(apiManagerConfigPath).exists() ) {
                in = new FileInputStream(apiManagerConfigPath);
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            }
            apiManagerRootPath = properties.getProperty("apim.home");
            if (apiManagerRootPath != null) {
                apiManagerRootPath = new File(apiManagerRootPath).getCanonicalPath();
            }
            
            BufferedReader br = new BufferedReader(new FileReader(new File(apimEntryinCfJvm)));
            String line = "";
            while ((line = br.readLine()) != null ) {
                // Every java.args line overwrites the flag, so the last one wins; for example
                // "java.args=-Xmx512m -Dapim.home=/opt/apim" sets it to true.
                if(line.trim().startsWith("java.args")) {
                    if(line.contains("-Dapim.home=")) { 
                        installerProxy.setVariable("$APIMANAGER_INVM$", "true");
                    } else {
                        installerProxy.setVariable("$APIMANAGER_INVM$", "false");
                    }
                }
            }
            br.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            installerProxy.setVariable("$APIMANAGER_INVM$", "false");
            e.printStackTrace();
        }
        
        if(apiManagerRootPath!=null) {
            boolean apiManagerExists = new File(apiManagerRootPath + "/lib/core.jar" ).exists();
            boolean datastoreExists = new File(apiManagerRootPath + "/database/datastore/redis-cli" ).exists();
            
            boolean analyticsExists = new File ( apiManagerRootPath +"/database/analytics/bin/elasticsearch" ).exists();

            if (apiManagerExists) {
                installerProxy.setVariable("$APIMANAGER_EXISTS$", apiManagerExists);
            }
            if (analyticsExists) {
                installerProxy.setVariable("$ANALYTICS_EXISTS$", analyticsExists);
            }
            if (datastoreExists) {
                installerProxy.setVariable("$DATASTORE_EXISTS$", datastoreExists);
            }
        }

        String backupDirName = installerProxy.substitute("$HOTFIX_NAME$");
        
        // Backup variables are set only when both conditions hold; with home /opt/apim and hotfix
        // name hf1 the backup path becomes /opt/apim/hf-backups/hf1.
        if((installerProxy.substitute ("$HOTFIX_APIMANAGER$").equals("true")) && (installerProxy.substitute ("$APIMANAGER_EXISTS$").equals("true"))) {
            installerProxy.setVariable("$APIMANAGER_PATH$", apiManagerRootPath);
            installerProxy.setVariable("$APIMANAGER_BACKUP_PATH$", apiManagerRootPath + "/hf-backups/" + backupDirName);
            installerProxy.setVariable("$APIMANAGER_BACKUP_DIRNAME$", backupDirName);
        }

    }

    @Override
    public void uninstall(UninstallerProxy arg0) throws InstallException {
		
    }

    @Override
    public String getInstallStatusMessage() {
		
        return null;
    }

    @Override
    public String getUninstallStatusMessage() {

        return null;
    }
}
