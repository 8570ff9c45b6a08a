/*
 * Files-only install: moves the three payload folders into $FILES_ONLY_DIR$ instead of applying
 * them to server instances, placing lib data at the root, updates under cfusion/lib and doc root
 * content under cfusion. Uninstall does nothing.
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.GUIAccess;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class InstallFiles extends CustomCodeAction

{

    private GUIAccess gui;

    public String getInstallStatusMessage()
    {
        return null;
    }

    public String getUninstallStatusMessage()
    {
        return null;
    }

    public void install(InstallerProxy installerProxy) throws InstallException
    {

    

        String destinationPath     = installerProxy.substitute("$FILES_ONLY_DIR$");
        String srcCfusionDataDir   = installerProxy.substitute("$CFUSION_DATA_DIR$");
        String srcUpdatesDataDir   = installerProxy.substitute("$UPDATES_DATA_DIR$");
        String srcDocDataDir       = installerProxy.substitute("$DOC_DATA_DIR$");
        
        // Folders are moved rather than copied, so the source data folders are consumed; the last
        // two targets sit under destinationPath/cfusion.
        CopyUtils.moveFolderToFolder(srcCfusionDataDir, destinationPath, installerProxy);
        CopyUtils.moveFolderToFolder(srcUpdatesDataDir, destinationPath+"/cfusion"+"/lib", installerProxy);
        CopyUtils.moveFolderToFolder(srcDocDataDir, destinationPath+"/cfusion", installerProxy);
    
        // Prints to standard output only; the install is not stopped here.
        System.out.println("Moved all abort now:");
    }

    public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException
    {

    }

}
