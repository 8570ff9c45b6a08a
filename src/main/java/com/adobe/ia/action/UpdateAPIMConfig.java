/*
 * Prepares API Manager configuration during install. It resolves the install root from
 * $APIMANAGER_PATH$ and copies conf/config.xml and conf/default_conf.xml into the conf folder
 * under $APIMANAGER_BACKUP_PATH$. Only after both copies does it pass each file to
 * CopyUtils.updateFile: two calls target the proxy and portal server elements of config.xml and a
 * third targets default_conf.xml. Uninstall does nothing.
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.IOException;

public class UpdateAPIMConfig extends CustomCodeAction
{
    @Override
    public String getInstallStatusMessage()
    {
        return null;
    }

    @Override
    public String getUninstallStatusMessage()
    {
        return null;
    }

    @Override
    public void install(final InstallerProxy installerProxy) throws InstallException
    {
	    try
	    {
	    	String apimHome = installerProxy.substitute("$APIMANAGER_PATH$");
	    	
	    	// With a null or empty root the method returns before any backup or edit, so the step
	    	// does nothing when the variable is unset.
	    	if(apimHome == null || apimHome.equals("")) {
	    		return;
	    	}
	    	
	    	// Replacement block for the proxy server element: HTTPS disabled on port 9400;
	    	// ${sys:apim.home} stays literal text because Java does not interpolate it.
	    	String replaceStrPr = "<server name=\"proxy\">\n"+
			"\t\t\t<https enabled=\"false\">\n"+
			"\t\t\t <port>9400</port>\n"+
			"\t\t\t <ssl ref=\"${sys:apim.home}/conf/proxysslconfig.xml\"/>\n"+
			"\t\t\t </https>";
			
	    	String replaceStrPo = "<server name=\"portal\">\n"+
			"\t\t\t <https enabled=\"false\">\n"+
			"\t\t\t <port>9500</port> <ssl ref=\"${sys:apim.home}/conf/portalsslconfig.xml\"/> </https>";
	    	
			// The root is joined with File.separator while the rest keeps '/', and
			// getCanonicalPath can throw the IOException handled below.
			File apiConfXMLFile = new File(apimHome+File.separator+"conf/config.xml");
			File apidefConfXMLFile = new File(apimHome+File.separator+"conf/default_conf.xml");
			
			String apimConfigCanonical = apiConfXMLFile.getCanonicalPath();
			String apimdefConfigCanonical=apidefConfXMLFile.getCanonicalPath();
			String defaultInstName = "";
			String currentInstanceName = "";
	        String ConfBackUp= installerProxy.substitute("$APIMANAGER_BACKUP_PATH$");
	        String ConfBackUpDir = ConfBackUp + File.separator + "conf";
			// Both backups are taken before any updateFile call, so the copies hold the files as
			// they were before this step.
			CopyUtils.copyFileToFolder(apimConfigCanonical,ConfBackUpDir,installerProxy);
			CopyUtils.copyFileToFolder(apimdefConfigCanonical,ConfBackUpDir,installerProxy);
			String replaceStr="<passwordResetCodeTimeout>1800</passwordResetCodeTimeout>\n"+
			"\t\t\t<invalidLoginAttempts>5</invalidLoginAttempts>\n"+
			"\t\t\t<accountLockoutDuration>1800</accountLockoutDuration>";
			String defaultInstName1 = "";
			String currentInstanceName1 = "";
			// Each call passes an anchor tag, its replacement block, a second string naming
			// content from that block, two false flags and the empty instance names declared
			// above.
			CopyUtils.updateFile(apimConfigCanonical, "<server name=\"proxy\">", replaceStrPr, "proxysslconfig.xml",false, false, defaultInstName, currentInstanceName);
			CopyUtils.updateFile(apimConfigCanonical, "<server name=\"portal\">", replaceStrPo, "portalsslconfig.xml", false, false, defaultInstName, currentInstanceName);			
			// The anchor here is the entityBaseURL line for localhost:9100, and the replacement
			// carries the reset-timeout, login-attempt and lockout values.
			CopyUtils.updateFile(apimdefConfigCanonical, "<entityBaseURL><![CDATA[http://localhost:9100/]]></entityBaseURL>", replaceStr, "invalidLoginAttempts", false, false, defaultInstName1, currentInstanceName1);
		}
		catch (IOException e)
		{
			// An IOException skips any remaining updates and is reported to the installer as a
			// failure of this step.
			e.printStackTrace();
			throw new InstallException(e.toString());
		}
    }

    @Override
    public void uninstall(final UninstallerProxy uninstallerProxy) throws InstallException
    {
    }
}
