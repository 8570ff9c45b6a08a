/*
 * Reads, edits and rewrites the wsconfig.properties file in the JRun directory, where each web
 * server connection is a dot-free key whose comma-separated value holds the web server type, its
 * directory and type-specific settings, paired with a key + ".srv" entry holding host and server
 * name. The constructor loads the file, and nextEntry walks the keys through one shared
 * enumeration, turning each valid entry into a WebServerInfo and dropping malformed ones from the
 * in-memory properties. updateEntry writes values in the same token order that nextEntry reads
 * them, and every find method restarts the shared enumeration before scanning. Changes reach disk
 * only when writePropertyFile is called.
 */
package com.adobe.amp.connector.connectorinstaller;

import com.adobe.amp.connector.util.FileUtils;
import com.adobe.amp.connector.util.OrderedProperties;
import com.adobe.amp.connector.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

public final class PropertyFileEditor {
    /**
     * In-memory copy of the file; every read and edit goes here until writePropertyFile stores it.
     */
    OrderedProperties properties = new OrderedProperties();
    /**
     * Key of the entry nextEntry last looked at; nextFullEntry reads it to locate the matching
     * .srv value.
     */
    String curKey;
    /**
     * Cursor shared by nextEntry and all find methods, so calling a find method restarts any
     * iteration already in progress.
     */
    Enumeration enumNames;

    /**
     * A missing file leaves the properties empty, so a first install starts with no entries; other
     * I/O errors propagate to the caller.
     */
    public PropertyFileEditor() throws IOException, ConnectorInstallerException {
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(getPropertyFile());
            properties.load(inStream);
            inStream.close();
        } catch (FileNotFoundException fnf) {
            // No big deal
        }
        // nextEntry dereferences the enumeration directly, so it must exist before the first call.
        resetEnumerator();
    }

    public void writePropertyFile() throws IOException {
        // rid ourselves of that lovely comment
        properties.clearComments();

        // Overwrites the whole file with the current properties, including any entries that
        // nextEntry or removeEntry deleted in memory.
        FileOutputStream outStream = new FileOutputStream(getPropertyFile());
        properties.store(outStream, "ColdFusion Web Server Configuration File");
        outStream.close();

        CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.WriteFile",
                getPropertyFile()));
    }

    public void resetEnumerator() {
        curKey = null;
        enumNames = properties.propertyNames();
    }

    /**
     * Returns {WebServerInfo, host, server}, with host and server taken unquoted from the first
     * two comma tokens of the .srv value; either stays an empty string when the .srv key or its
     * tokens are absent, and null means the enumeration is exhausted.
     */
    public Object[] nextFullEntry() {
        WebServerInfo wsInfo = nextEntry();
        
        if (wsInfo == null) {
            return null;
        }
        else {
            String host = "";
            String server = "";
            
            if ((curKey != null) && !curKey.endsWith(".srv")) {
                String key = curKey + ".srv";
                String value = properties.getProperty(key);
                
                if (value != null) {
                    StringTokenizer tok = new StringTokenizer(value, ",");
                    if (tok.hasMoreTokens()) {
                        host = CIUtil.unquoteString(tok.nextToken());
                    }

                    if (tok.hasMoreTokens()) {
                        server = CIUtil.unquoteString(tok.nextToken());
                    }
                }
            }
            
            return new Object[] {wsInfo, host, server}; 
        }
    }
    
    /**
     * Advances the shared enumeration to the next key without a dot, so .srv and other dotted keys
     * are skipped, and returns null once the keys run out.
     */
    public WebServerInfo nextEntry() {
        while (enumNames.hasMoreElements()) {
            curKey = (String) enumNames.nextElement();
            if (curKey.indexOf('.') == -1) {
                String value = properties.getProperty(curKey);
                if (value != null) {
                    WebServerInfo wsInfo = null;
                    StringTokenizer tok = new StringTokenizer(value, ",");
                    
                    // we expect at least 2 arguments for a webserver entry i.e. ws,dir
                    if (tok.countTokens() < 2) {
                    	// An entry with fewer than two tokens, e.g. "IIS", is deleted from the
                    	// properties and the search continues with the next key.
                    	removeEntry(curKey);
                        return nextEntry();
                    }
                    
                    String ws = tok.nextToken();
                    String dir = tok.nextToken();

                    try {
                        wsInfo = new WebServerInfo(ws, dir);
                    } catch (ConnectorInstallerException ex) {
                        // Likewise, an entry is deleted and skipped when the WebServerInfo
                        // constructor throws for its type or directory.
                        removeEntry(curKey);
                        return nextEntry();
                    }

                    // four remaining tokens mean cluster/instance arguments are present
                    if (ws.equalsIgnoreCase("IIS")) {
                        if (tok.hasMoreTokens()) {
                            wsInfo.setUseIISFilter(new Boolean((String) tok
                                    .nextElement()));
                        }
                        
                        // updateEntry writes IIS values as
                        // ws,dir,filter,apimgr,cluster,instance,bitness, so after the filter
                        // exactly four tokens remain when the cluster fields are present; e.g.
                        // "IIS,d,true,a,c,i,64" yields a, c and i and leaves 64 for the bitness,
                        // while "IIS,d,true,64" skips this block.
                        if(tok.countTokens()==4){
	                        if(tok.hasMoreTokens()){
	                        	wsInfo.setAPIManagerClusterName(tok.nextToken());
	                        }
	                        if(tok.hasMoreTokens()){
	                        	wsInfo.setCfClustername(tok.nextToken());
	                        }
	                        if(tok.hasMoreTokens()){
	                            wsInfo.setCfInstanceName((tok.nextToken()));
	                        }
                        }
                    } else if (ws.equalsIgnoreCase("Apache")) {
                        try {
                            // Apache tokens follow updateEntry's order: virtual host, NT service
                            // name, bin path, script path, apxs flag, then the cluster and
                            // instance names; an exception from one of the first four setters is
                            // swallowed so that value alone is lost, not the entry.
                            if (tok.hasMoreTokens()) {
                                String name = CIUtil.unquoteString(tok.nextToken());
                                if (name.length() > 0) {
                                    wsInfo.setApacheVirtualHost(name);
                                }
                            }
                        } catch (Exception e) {
                        }

                        try {
                            if (tok.hasMoreTokens()) {
                                String name = tok.nextToken();
                                if (name.length() > 0) {
                                    wsInfo.setApacheNTServiceName(name);
                                }
                            }
                        } catch (Exception e) {
                        }

                        try {
                            if (tok.hasMoreTokens()) {
                                wsInfo.setApacheBinPath((tok.nextToken()));
                            }
                        } catch (Exception e) {
                        }
                        
                        try {
                            if (tok.hasMoreTokens()) {
                                wsInfo.setApacheScriptPath((tok.nextToken()));
                            }
                        } catch (ConnectorInstallerException e) {
                        }

                        // A missing apxs token means false, and Boolean.valueOf also gives false
                        // for any token other than a case-insensitive "true".
                        if (tok.hasMoreTokens()) {
                            wsInfo.setApacheApxs(Boolean.valueOf(tok.nextToken()));
                        } else {
                            wsInfo.setApacheApxs(false);
                        }
                        
                        if(tok.hasMoreTokens()){
                        	wsInfo.setAPIManagerClusterName(tok.nextToken());
                        }
                        if(tok.hasMoreTokens()){
                        	wsInfo.setCfClustername(tok.nextToken());
                        }
                        if(tok.hasMoreTokens()){
                            wsInfo.setCfInstanceName((tok.nextToken()));
                        }
                    } 
                    
                    // Each entry gets its own directory under the JRun directory, named after the
                    // entry key.
                    wsInfo.setAppServerWebServerDir(new File(CIUtil.getJRunDir(), curKey));
                    
                    // Whatever token follows the type-specific ones is taken as the bitness value.
                    if (tok.hasMoreTokens()) {
	                    wsInfo.setBitnessValue((tok.nextToken()));
                    }
                    // Determine presence of ColdFusion
                    String key = curKey + ".srv";
                    String val = properties.getProperty(key);
                    
                    // A "+" anywhere in the .srv value marks ColdFusion as enabled.
                    if ((val != null) && (val.indexOf("+") > -1)) {
                        wsInfo.setCfEnabled(true);
                        File cfscriptspathmtx= new File(CIUtil.getJarDir());
                        // Climbs three levels above the jar directory and appends the instance
                        // name, wwwroot and cf_scripts; e.g. jar dir /opt/x/cfusion/runtime/lib
                        // gives /opt/x/ + instance + /wwwroot/cf_scripts.
                        String cfscriptspath=cfscriptspathmtx.getParentFile().getParentFile().getParent()+File.separator+wsInfo.getCfInstanceName()+File.separator+"wwwroot"+File.separator+"cf_scripts";
                    	wsInfo.setCfscriptsPath(cfscriptspath);
                    }

                    return wsInfo;
                }
            }
        }

        return null;
    }

    /**
     * Replaces both properties of an entry: the main value in the token order nextEntry parses,
     * and the .srv value as host,servername. Empty fields are written as a pair of double quotes
     * because StringTokenizer skips empty tokens, so "a,,b" would yield two tokens and shift every
     * later field.
     */
    public void updateEntry(String key, WebServerInfo wsInfo,
            CIJndi jrunInfo) throws ConnectorInstallerException {
        String value = null;
        
        // First the webserver info
        value = wsInfo.getWebServer() + ',' + wsInfo.getWebServerDir();
        // Type matching here is case-sensitive, unlike nextEntry, so only exactly "IIS" or
        // "Apache" get their extra fields written.
        if (wsInfo.getWebServer().equals("IIS")) {
            value += "," + String.valueOf(wsInfo.getUseIISFilter());
        } else if (wsInfo.getWebServer().equals("Apache")) {
            value += ","
                    + (wsInfo.getApacheVirtualHost().length() > 0 ? wsInfo
                            .getApacheVirtualHost() : "\"\"")
                    + ","
                    + (wsInfo.getApacheNTServiceName().length() > 0 ? wsInfo
                            .getApacheNTServiceName() : "\"\"")
                    + ","
                    + (wsInfo.getApacheBinPath().length() > 0 ? wsInfo
                            .getApacheBinPath() : "\"\"")
                    + ","
                    + (wsInfo.getApacheScriptPath().length() > 0 ? wsInfo.getApacheScriptPath() : "\"\"")
                    + "," + wsInfo.getApacheApxs();
        }
        value += ",";
        value += (wsInfo.getAPIManagerClusterName().length() > 0 ? wsInfo.getAPIManagerClusterName() : "\"\"");
        value += ",";
        // Cluster and instance names are kept only when ColdFusion is enabled; otherwise a quoted
        // empty placeholder holds their positions.
        value += (wsInfo.isCfEnabled() && wsInfo.getCfClustername().length() > 0? wsInfo.getCfClustername() : "\"\"");
        value += ",";
        value += (wsInfo.isCfEnabled() && wsInfo.getCfInstanceName().length() > 0? wsInfo.getCfInstanceName() : "\"\"");
        value += "," + wsInfo.getBitnessValue();
        properties.setProperty(key, value);

        // Now the jrun info, stored under "key.srv"
        value = jrunInfo.getHost() + ',' + jrunInfo.getServername();
        properties.setProperty(key + ".srv", value);
    }

    /**
     * Removes both the main key and its .srv companion.
     */
    public void removeEntry(String key) {
        properties.remove(key);
        properties.remove(key + ".srv");
    }

    /**
     * Returns the first entry whose type matches ignoring case; because it drives nextEntry, it
     * may also delete malformed entries it passes.
     */
    public WebServerInfo findEntry(String webServer) {
        // ASSUMPTION: There is only one entry per webserver
        resetEnumerator();
        WebServerInfo curWsInfo;
        while ((curWsInfo = nextEntry()) != null) {
            if (curWsInfo.getWebServer().equalsIgnoreCase(webServer)) {
                return curWsInfo;
            }
        }
        return null;
    }

    public WebServerInfo findEntry(WebServerInfo wsInfo) {
        return findEntry(wsInfo.getWebServer(), wsInfo.getWebServerDir(), wsInfo.getApacheVirtualHost());
    }
    
    public WebServerInfo findEntry(String webServer, String webServerDir) {
        return findEntry(webServer, webServerDir, "");
    }
    
    /**
     * Matches type ignoring case, directory after separator normalization and File path
     * comparison, and virtual host exactly; the two-argument form passes an empty host, so it
     * finds only entries whose virtual host getter returns an empty string.
     */
    public WebServerInfo findEntry(String webServer, String webServerDir, String apacheVHost) {
        resetEnumerator();
        WebServerInfo curWsInfo;
        while ((curWsInfo = nextEntry()) != null) {
            if (curWsInfo.getWebServer().equalsIgnoreCase(webServer)) {
                String wsDir1 = FileUtils.normalizeSeparator(curWsInfo.getWebServerDir());
                String wsDir2 = FileUtils.normalizeSeparator(webServerDir);
                
                if (new File(wsDir1).getPath().equals(new File(wsDir2).getPath())) {
                    if (curWsInfo.getApacheVirtualHost().equals(apacheVHost)) {
                        return curWsInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects every entry matching type and directory regardless of virtual host; returns null,
     * not an empty list, when nothing matches.
     */
    public ArrayList<WebServerInfo> findAll(WebServerInfo wsInfo) {
        ArrayList<WebServerInfo> wsInfoList = null;
        String webServer = wsInfo.getWebServer();
        String webServerDir = wsInfo.getWebServerDir();
        
        resetEnumerator();
        WebServerInfo curWsInfo;
        while ((curWsInfo = nextEntry()) != null) {
            if (curWsInfo.getWebServer().equalsIgnoreCase(webServer)) {
                String wsDir1 = FileUtils.normalizeSeparator(curWsInfo.getWebServerDir());
                String wsDir2 = FileUtils.normalizeSeparator(webServerDir);

                if (new File(wsDir1).getPath().equals(new File(wsDir2).getPath())) {
                    if (wsInfoList == null) {
                        wsInfoList = new ArrayList<WebServerInfo>();
                    }
                    
                    wsInfoList.add(curWsInfo);
                }
            }
        }
            
        return wsInfoList;
    }

    private File getPropertyFile() {
        // Loading and writing both resolve to this same file directly inside the JRun directory.
        return new File(CIUtil.getJRunDir(), "wsconfig.properties");
    }

    /**
     * Prints every key and value to standard error, including .srv and other dotted keys.
     */
    private void dumpEntries() {
        Enumeration e = properties.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = properties.getProperty(key);

            System.err.println(key + " : " + value);
        }
    }
}
