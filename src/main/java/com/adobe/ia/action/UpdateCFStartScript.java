/*
 * Produces "_hf" copies of ColdFusion and Jetty start scripts that no longer switch to the runtime
 * user. For non-J2EE installs it looks up each name in $INSTANCE_LIST$ in the map built from
 * $SERVER_INST_XML$, rewrites that instance's bin/coldfusion, and records the user it names in
 * $SERVER_RUNTIME_USER$. For the cfusion instance it also reads lib/neo-solr.xml to find the Jetty
 * directory and stores it in $JETTY_PATH$. After the loop it picks the first existing cfjetty
 * script from several candidate locations, copies it to cfjetty_hf, then overwrites that copy with
 * an edited version and records $JETTY_RUNTIME_USER$ and $JETTY_SCRIPT_PATH$.
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateCFStartScript extends CustomCodeAction{

    // resolved through the proxy inherited from CustomCodeAction
    String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");

    public String getInstallStatusMessage(){
        return null;
    }

    public String getUninstallStatusMessage(){
        return null;
    }

    public void install(final InstallerProxy installerProxy)throws InstallException{

        Map instMap = null;
        File fXmlFile;
        DocumentBuilderFactory dbFactory;
        DocumentBuilder dBuilder;
        Document doc;
        NodeList nList;

        String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
        String j2eeConst     = installerProxy.substitute("$J2EE_CONST$");

        installerProxy.substitute("$CF_DEF_INST_NAME$");
        String cfInstRoot    = installerProxy.substitute("$CF_INSTANCE_ROOT$");

        String jeeConst      = installerProxy.substitute("$J2EE_CONST$");
        String installType   = installerProxy.substitute("$INSTALLER_TYPE_1$");

        // The instance loop runs only when the installer type is not the J2EE constant; the Jetty
        // section after it runs in both cases.
        if (!j2eeConst.equals(installerType)){
            instMap = InstanceList.getInst(servInstXML);
            String instList = installerProxy.substitute("$INSTANCE_LIST$");
            StringTokenizer instTokens = new StringTokenizer(instList, ",");
            while (instTokens.hasMoreTokens()) {
                // Names are comma-separated and trimmed, and a name with no entry in the map is
                // skipped.
                String instanceName = instTokens.nextToken().trim();
                String currentInstRoot = (String)instMap.get(instanceName);
                if (currentInstRoot == null) {
                    continue;
                }
                FileReader confReader = null;
                BufferedReader confbuff = null;
                String srcUnixServerStartScript = cfInstRoot + "/bin/coldfusion";
                String newUnixServerHFStartScript = cfInstRoot + "/bin/coldfusion_hf";

                // The default instance root is swapped for this instance's root; for example,
                // "/opt/cf/cfusion/bin/coldfusion" becomes "/opt/cf/inst2/bin/coldfusion" when
                // inst2 lives at /opt/cf/inst2.
                srcUnixServerStartScript = srcUnixServerStartScript.replace(cfInstRoot,currentInstRoot);
                newUnixServerHFStartScript = newUnixServerHFStartScript.replace(cfInstRoot,currentInstRoot);
                File unixServerHFStartScriptFile = new File(newUnixServerHFStartScript);

                // This if has no braces, so its body is only the try statement, which runs when
                // the path separator is '/'.
                if (File.separatorChar == '/' && !jeeConst.equals(installType))
                    try {
                        // read exisitn script file using FileReader and BufferReader.
                        confReader = new FileReader(srcUnixServerStartScript);
                        confbuff = new BufferedReader(confReader);
                        StringBuffer confsb = new StringBuffer();
                        String line;
                        while ((line = confbuff.readLine()) != null) {
                            // Any line containing RUNTIME_USER= gives the user name with the key
                            // and every double quote stripped, so RUNTIME_USER="nobody" yields
                            // nobody; if several lines match, the last one wins.
                            if (line.contains("RUNTIME_USER=")){
                                String runtimeUser = line;
                                runtimeUser = runtimeUser.replace("RUNTIME_USER=","");
                                runtimeUser = runtimeUser.replace("\"","");
                                // The variable is set per instance, so after the loop it holds the
                                // value from the last instance whose script was read.
                                installerProxy.setVariable("$SERVER_RUNTIME_USER$", runtimeUser);

                            }
                            confsb.append(line + "\n");
                        }
                        String configUpdated = confsb.toString();
                        // These edits drop the su prefix with its opening quote and the closing
                        // quotes after the -start &, -stop and -status commands.
                        configUpdated = configUpdated.replace("$SUCMDFILE -s /bin/sh $RUNTIME_USER -c \"","");
                        configUpdated = configUpdated.replace("su $RUNTIME_USER -c \"","");
                        configUpdated = configUpdated.replace("-start &\"","-start &");
                        configUpdated = configUpdated.replace("-stop\"","-stop");
                        configUpdated = configUpdated.replace("-status\"","-status");
                        // This root check is matched with tab indentation and the ColdFusion
                        // message, unlike the other scripts.
                        configUpdated = configUpdated.replace("elif [ ! $ID -eq 0 ]; then\n\techo \"You must be root to start ColdFusion.\"\n\texit 1","");
 
                        FileUtils.writeStringToFile(unixServerHFStartScriptFile, configUpdated);
                        // setExecutable(true, false) grants execute permission to every user, not
                        // just the owner.
                        unixServerHFStartScriptFile.setExecutable(true, false);
                    } catch (Exception e) {
                        // Errors are printed and the loop moves on to the next instance.
                        System.err.println("Error: " + e.getMessage());
                    } finally {
                        try {
                            if (confReader != null) confReader.close();
                            if (confbuff != null) confbuff.close();
                        } catch (IOException e) {
                            System.err.println("Error: " + e.getMessage());
                        }
                    }
                String jettyPathServerConfigured = "";
                // Only the instance named cfusion (any case) is searched for the Jetty location.
                if(instanceName.equalsIgnoreCase("cfusion")){
                    String neoSolrXmlPath = currentInstRoot + "/lib/neo-solr.xml";
                    try {
                        fXmlFile = new File(neoSolrXmlPath);
                        dbFactory = DocumentBuilderFactory.newInstance();
                        dBuilder = dbFactory.newDocumentBuilder();
                        doc = dBuilder.parse(fXmlFile);
                        doc.getDocumentElement().normalize();
                        // Every string element is checked in document order, and the first whose
                        // text contains "multicore" supplies the path.
                        nList = doc.getElementsByTagName("string");

                        if (nList.getLength() >= 1) {
                            for (int temp = 0; temp < nList.getLength(); temp++) {
                                Node nNode = nList.item(temp);
                                String nodeContent = nNode.getTextContent();
                                if (nodeContent != null && nodeContent.contains("multicore")){
                                    File file = new File(nodeContent);
                                    // The parent directory is taken, so "/opt/cf/jetty/multicore"
                                    // gives "/opt/cf/jetty"; a bare name has no parent, and the
                                    // search then continues.
                                    jettyPathServerConfigured = file.getParent();

                                    if (jettyPathServerConfigured != null){
                                        installerProxy.setVariable("$JETTY_PATH$", jettyPathServerConfigured);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        String jettyFolderNameWinMac = "ColdFusionAdd-onServices";
        String jettyFolderNameUnix   = "coldfusionaddonservices";

        String jeeOrStandaloneMacPath   = installerProxy.substitute("$PROGRAMS_DIR$") + "/" + jettyFolderNameWinMac;
        String jeeOrStandaloneWinPath   = installerProxy.substitute("$SYSTEM_DRIVE_ROOT$") + "/" + jettyFolderNameWinMac;
        String defaultLnxPath = "/opt/" + jettyFolderNameUnix;

        String srcUnixServerStartScript   = cfInstRoot + "/jetty/cfjetty";
        String newUnixServerHFStartScript = cfInstRoot + "/jetty/cfjetty_hf";
        String jettyScriptPath = "";
        String newJettyScriptPath = "";
        
        // This reads back $JETTY_PATH$, which may have been set in the loop above or earlier in
        // the install.
        String jettyPathServerConfigured = installerProxy.substitute("$JETTY_PATH$");

        // Candidates are tried in order: the configured Jetty path, the instance's jetty folder,
        // the programs-directory folder, then /opt. The first one holding cfjetty is copied to
        // cfjetty_hf, so the existence check before writing succeeds.
        if (jettyPathServerConfigured != null && jettyPathServerConfigured.length() > 0 && new File(jettyPathServerConfigured + "/cfjetty").exists()) {
            CopyUtils.copyFile(jettyPathServerConfigured + "/cfjetty", jettyPathServerConfigured + "/cfjetty_hf", installerProxy);
            jettyScriptPath    = jettyPathServerConfigured + "/cfjetty";
            newJettyScriptPath = jettyPathServerConfigured + "/cfjetty_hf";
        } else if (new File(srcUnixServerStartScript).exists()){
            CopyUtils.copyFile(srcUnixServerStartScript, newUnixServerHFStartScript, installerProxy);
            jettyScriptPath    = srcUnixServerStartScript;
            newJettyScriptPath = newUnixServerHFStartScript;
        } else if (new File(jeeOrStandaloneMacPath + "/cfjetty").exists()) {
            CopyUtils.copyFile(jeeOrStandaloneMacPath + "/cfjetty", jeeOrStandaloneMacPath + "/cfjetty_hf", installerProxy);
            jettyScriptPath    = jeeOrStandaloneMacPath + "/cfjetty";
            newJettyScriptPath = jeeOrStandaloneMacPath + "/cfjetty_hf";
        } else if (new File(defaultLnxPath +  "/cfjetty").exists()) {
            CopyUtils.copyFile(defaultLnxPath + "/cfjetty", defaultLnxPath + "/cfjetty_hf", installerProxy);
            jettyScriptPath    = defaultLnxPath + "/cfjetty";
            newJettyScriptPath = defaultLnxPath + "/cfjetty_hf";
        }
        // When no candidate matched, the path stays empty and the exists test below fails, so no
        // Jetty script is rewritten.
        File jettyScriptPathF = new File(jettyScriptPath);

        if (jettyScriptPathF.exists()) {
            FileReader confReader = null;
            BufferedReader confbuff = null;
            try {
                confReader = new FileReader(jettyScriptPath);
                confbuff = new BufferedReader(confReader);
                StringBuffer confsb = new StringBuffer();
                String line;

                while ((line = confbuff.readLine()) != null) {
                    // The Jetty runtime user is taken the same way as the server's and stored in
                    // its own variable.
                    if (line.contains("RUNTIME_USER=")){
                        String jettyRuntimeUser = line;
                        jettyRuntimeUser = jettyRuntimeUser.replace("RUNTIME_USER=","");
                        jettyRuntimeUser = jettyRuntimeUser.replace("\"","");
                        installerProxy.setVariable("$JETTY_RUNTIME_USER$", jettyRuntimeUser);
                    }
                    confsb.append(line + "\n");
                }
               
                String configUpdated = confsb.toString();
                // Jetty scripts use the runuser and su -s forms, with the opening quote before
                // $SOLR_JVM and the closing quote after 2>&1.
                configUpdated = configUpdated.replace("/sbin/runuser -s /bin/sh $RUNTIME_USER -c \"","");
                configUpdated = configUpdated.replace("su -s /bin/sh $RUNTIME_USER -c \"","");
                configUpdated = configUpdated.replace("\"$SOLR_JVM","$SOLR_JVM");
                configUpdated = configUpdated.replace("2>&1\"","2>&1");
                // "exit 1" is commented out only if no "#exit 1" is present yet, so a second run
                // does not produce "##exit 1"; being a plain substring replace, it would also turn
                // "exit 10" into "#exit 10".
                if (!configUpdated.contains("#exit 1")){
                    configUpdated = configUpdated.replace("exit 1","#exit 1");
                }
                File newJettyScriptPathF = new File(newJettyScriptPath);
                // The edited text overwrites the copy made above, and the variable receives the
                // File object, not a string.
                if (newJettyScriptPathF.exists()){
                    installerProxy.setVariable("$JETTY_SCRIPT_PATH$", newJettyScriptPathF);
                    FileUtils.writeStringToFile(newJettyScriptPathF, configUpdated);
                    newJettyScriptPathF.setExecutable(true, false);
                }
                
            } catch (Exception e) {
                // Failures are printed and not thrown, so the install continues without an edited
                // Jetty script.
                System.err.println("Error: " + e.getMessage());
            } finally {
                try {
                    if (confReader != null) confReader.close();
                    if (confbuff != null) confbuff.close();
                } catch (IOException e) {
                    System.err.println("Error: " + e.getMessage());
                }
            }
        }
    }
    public void uninstall(final UninstallerProxy uninstallerProxy) throws InstallException{
    }
}
