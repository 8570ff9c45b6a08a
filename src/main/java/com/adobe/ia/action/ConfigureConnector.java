/*
 * Runs the connector upgrade for each instance the user selected. install maps instance names to
 * their root directories from the server instances XML. It then walks the comma-separated
 * $INSTANCE_LIST$ and runs wsconfig.jar -upgrade from each known instance's runtime/lib folder.
 * Any text the command returns is logged as an installer error.
 */
package com.adobe.ia.action;

import com.adobe.utils.Executes;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.Map;
import java.util.StringTokenizer;

public class ConfigureConnector extends CustomCodeAction {

	/**
	 * Path of the server instances XML, resolved from the installer variable when the action
	 * object is created, before install runs.
	 */
	String servInstXML=installerProxy.substitute("$SERVER_INST_XML$");
    
	@Override
    public void install(InstallerProxy installerProxy) throws InstallException {


		Map instMap=null;
		instMap= InstanceList.getInst(servInstXML);

		String instList=installerProxy.substitute("$INSTANCE_LIST$");
		StringTokenizer instTokens = new StringTokenizer(instList,",");
		while(instTokens.hasMoreTokens()){
			String instanceName=instTokens.nextToken().trim();
			String currentInstRoot = (String)instMap.get(instanceName);
			// Names not found in the instance map are skipped instead of stopping the loop, so the
			// other instances are still upgraded.
			if(currentInstRoot==null){
				continue;
			}
			String command="java -jar " + currentInstRoot + "/runtime/lib/wsconfig.jar -upgrade";
			String connectorMsg=Executes.exec(command,true,installerProxy);
			
			// Only non-empty output is logged, with the Connector.Upgrade resource text as its
			// description.
			if(connectorMsg!=null && !connectorMsg.equals("")){
				CustomError customMsg=(CustomError)installerProxy.getService(CustomError.class);
				customMsg.setLogDescription(installerProxy.getValue("Connector.Upgrade"));
				customMsg.appendMessage(connectorMsg);
				customMsg.log();
			}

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
    
    public static void main(String[] args){}

}
