package com.adobe.amp.connector.connectorinstaller;

/**
 * Which fields are set depends on the constructor: the two-argument form sets only the metabase
 * key and name, while the four-argument form sets file, line and main flag and leaves the key
 * null.
 */
public class WebSite {

    private String metabaseKey; // IIS6/win32
    private String siteName;
    private String hostName = "";
    private String conffile; // apache/unix
    private int conflineno; // apache / unix;
    private boolean isMainSite = false;

    /**
     * WebSite param constructor for each web site created using Win32Handler
     *
     * @param key -
     *            metabaseKey
     * @param name -
     *            sitename (the friendly name, i.e. 'Default Web Site')
     */
    public WebSite(String key, String name) {
        metabaseKey = key;
        siteName = name;
    }

    /**
     * WebSite param constructor for each web site created using UnixHandler
     *
     * @param name -
     *            sitename (a host name, or < Directory ./some/path/ or < Location /some/path / for root server context
     * @param filelocation -
     *            fully qualified path to file like '/etc/httpd/conf/httpd.conf'
     * @param filelineno -
     *            line number near the found name
     * @param ismain -
     *            identifies the main web server config section
     *
     */
    public WebSite(String name, String filelocation, int filelineno, boolean ismain) {
        siteName = name;
        conffile = filelocation;
        conflineno = filelineno;
        isMainSite = ismain;
    }

    public String getMetabaseKey() {
        return metabaseKey;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getConfFile() {
        return conffile;
    }

    public int getConfLineNo() {
        return conflineno;
    }

    public boolean isGlobalSite() {
        // The literal comes first so a null key, as in sites built by the four-argument
        // constructor, gives false instead of throwing.
        return "0".equals(metabaseKey);
    }

    public boolean isMainSite() {
        return isMainSite;
    }
}
