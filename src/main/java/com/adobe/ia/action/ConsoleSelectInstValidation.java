/*
 * Checks that every instance the user typed at the console is in the updatable set. install loads
 * $UPDABLE_INSTANCES$ into a map used as a set, then walks $INSTANCE_LIST$. At the first name not
 * found, it records that name in $INVALID_INST$ and sets $IS_VALID_LIST$ to false; it never sets
 * that flag to true.
 */
package com.adobe.ia.action;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class ConsoleSelectInstValidation extends CustomCodeAction {

    public ConsoleSelectInstValidation() {
    }

    @Override
    public void install(InstallerProxy arg0) throws InstallException {
        String userSelInstList= installerProxy.substitute("$INSTANCE_LIST$");
        String updatableInstList= installerProxy.substitute("$UPDABLE_INSTANCES$");

        StringTokenizer instSelTokens = new StringTokenizer(userSelInstList,",");
        StringTokenizer instUpdatableTokens = new StringTokenizer(updatableInstList,",");

        // Key and value are the same trimmed name, so duplicates collapse and an entry like " b"
        // matches "b".
        Map<String,String> updatableListMap = new HashMap<String, String>();

        while (instUpdatableTokens.hasMoreElements()){
            String updToken = instUpdatableTokens.nextToken();
            updToken = updToken.trim();
            updatableListMap.put(updToken, updToken);
        }

        // An empty selection gives zero tokens, so nothing is checked and no variable is set; for
        // a selection "a, c" against updatable "a,b", c is recorded as invalid.
        int selCount = instSelTokens.countTokens();
        String[] selInsAr= new String[selCount];
        for(int i=0;i<selInsAr.length;i++){
            String instToken=(String) instSelTokens.nextElement();
            instToken = instToken.trim();
            if(!updatableListMap.containsKey(instToken)){
                installerProxy.setVariable("$INVALID_INST$", instToken);
                installerProxy.setVariable("$IS_VALID_LIST$", false);
                break;
            }
        }
    }

    @Override
    public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {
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
