/*
 * Writes "_hf" copies of the API Manager Unix start scripts with the switch to the runtime user
 * removed, so the commands run as the invoking user. The main apimanager script is always
 * processed; the analytics and datastore scripts are processed only when their existence flags
 * contain "true". Each script goes through the same pipeline: read it whole, apply literal string
 * replacements, and write the result next to the source. Failures are printed and swallowed per
 * script, so one missing file never stops the others or the install.
 */
package com.adobe.ia.action;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.commons.io.FileUtils;

public class UpdateAPIMScriptUnix extends CustomCodeAction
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
    public void install(final InstallerProxy proxy) throws InstallException
    {
    	// uses the proxy inherited from CustomCodeAction
    	String apimRoot = installerProxy.substitute("$APIMANAGER_PATH$");
    	// The flags are tested with a case-sensitive contains, so "true" enables a block and
    	// "True" does not.
    	String asExists  = installerProxy.substitute("$ANALYTICS_EXISTS$");
    	String dsExists  = installerProxy.substitute("$DATASTORE_EXISTS$");
        // Paths are built with '/', matching the Unix layout these scripts belong to.
        String apimsrc = apimRoot + "/bin/apimanager";
        String apimhf = apimRoot + "/bin/apimanager_hf";
        String apimASsrc = apimRoot + "/database/analytics/bin/apimanalytics";
        String apimAShf = apimRoot + "/database/analytics/bin/apimanalytics_hf";
        String apimDSsrc = apimRoot + "/database/datastore/apimdatastore";
        String apimDShf = apimRoot + "/database/datastore/apimdatastore_hf";
        
        // Only these "_hf" files are written; the source scripts are read but left unchanged.
        File apimhfscript = new File(apimhf);
        File apimAShfscript = new File(apimAShf);
        File apimDShfscript = new File(apimDShf);
    	 try
        {
			FileReader confReader = null;
			BufferedReader confbuff = null;
	
			// read exisitn script file using FileReader and BufferReader.
			confReader = new FileReader(apimsrc);
			confbuff = new BufferedReader(confReader);
			StringBuffer confsb = new StringBuffer();
			String line;
			try {
				// readLine drops line terminators and "\n" is re-added, so CRLF endings become LF
				// and a final line lacking a newline gains one.
				while ((line = confbuff.readLine()) != null) {
					confsb.append(line + "\n");
				}
			} finally {
				confbuff.close();
			}
			String configUpdated = confsb.toString();
			// The su prefix ends in an opening quote, and the closing quote is stripped
			// separately; for example `su $RUNTIME_USER -c "... .GrootServer &"` becomes `...
			// .GrootServer &`.
			configUpdated = configUpdated.replace("$SUCMDFILE -s /bin/sh $RUNTIME_USER -c \"","");
			configUpdated = configUpdated.replace("su $RUNTIME_USER -c \"","");
			configUpdated = configUpdated.replace(".GrootServer &\"",".GrootServer &");
			configUpdated = configUpdated.replace(".ShutdownAction\"",".ShutdownAction");
			// The root check is removed only if it matches exactly, with eight-space indentation
			// and "\n" breaks; any other whitespace leaves it in place.
			configUpdated = configUpdated.replace("elif [ ! $ID -eq 0 ]; then\n        echo \"You must be root to start $SERVER.\"\n        exit 1","");
			// writeStringToFile creates or overwrites the file using the platform default charset;
			// no permissions are changed here.
			FileUtils.writeStringToFile(apimhfscript, configUpdated);
			
        }
        catch (Exception e)
        {
            // The exception is only printed, so a missing source script (FileNotFoundException)
            // just means no "_hf" file for it and processing continues.
            e.printStackTrace();
        }
    	 // The analytics script gets the same prefix and root-check removal, with its closing
    	 // quote after "elasticsearch -d".
    	 if(asExists.contains("true")){
         	try
            {
    			FileReader confReader = null;
    			BufferedReader confbuff = null;
    	
    			// read exisitn script file using FileReader and BufferReader.
    			confReader = new FileReader(apimASsrc);
    			confbuff = new BufferedReader(confReader);
    			StringBuffer confsb = new StringBuffer();
    			String line;
    			try {
    				while ((line = confbuff.readLine()) != null) {
    					confsb.append(line + "\n");
    				}
    			} finally {
    				confbuff.close();
    			}
    			String configUpdated = confsb.toString();
    			configUpdated = configUpdated.replace("$SUCMDFILE -s /bin/sh $RUNTIME_USER -c \"","");
    			configUpdated = configUpdated.replace("su $RUNTIME_USER -c \"","");
    			configUpdated = configUpdated.replace("elasticsearch -d\"","elasticsearch -d");
    			configUpdated = configUpdated.replace("elif [ ! $ID -eq 0 ]; then\n        echo \"You must be root to start $SERVER.\"\n        exit 1","");
    			FileUtils.writeStringToFile(apimAShfscript, configUpdated);
    			
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
         }
    	 // The datastore script's closing quote follows ".properties &"; otherwise the edits match
    	 // the blocks above.
    	 if(dsExists.contains("true")){
         	try
            {
    			FileReader confReader = null;
    			BufferedReader confbuff = null;
    	
    			// read exisitn script file using FileReader and BufferReader.
    			confReader = new FileReader(apimDSsrc);
    			confbuff = new BufferedReader(confReader);
    			StringBuffer confsb = new StringBuffer();
    			String line;
    			try {
    				while ((line = confbuff.readLine()) != null) {
    					confsb.append(line + "\n");
    				}
    			} finally {
    				confbuff.close();
    			}
    			String configUpdated = confsb.toString();
    			configUpdated = configUpdated.replace("$SUCMDFILE -s /bin/sh $RUNTIME_USER -c \"","");
    			configUpdated = configUpdated.replace("su $RUNTIME_USER -c \"","");
    			configUpdated = configUpdated.replace(".properties &\"",".properties &");
    			configUpdated = configUpdated.replace("elif [ ! $ID -eq 0 ]; then\n        echo \"You must be root to start $SERVER.\"\n        exit 1","");
    			FileUtils.writeStringToFile(apimDShfscript, configUpdated);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
         }
    }

    @Override
    public void uninstall(final UninstallerProxy uninstallerProxy) throws InstallException
    {
    }
}
