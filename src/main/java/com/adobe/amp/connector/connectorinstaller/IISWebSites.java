/*
 * Lists IIS sites and splits them by whether wsconfig.properties holds a connector entry for each.
 * The site list and the IIS version come from Win32Handler and are cached in static fields on
 * first success, so every instance in the process shares them. Each instance sorts that shared
 * list into configured and unconfigured against the PropertyFileEditor it was given. The static
 * lookups translate between a site's metabase key and its display name, with "0" mapped to the
 * all-sites tag.
 */
package com.adobe.amp.connector.connectorinstaller;

import com.adobe.amp.connector.util.RB;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The IIS web sites (Windows only), sorted by whether wsconfig.properties holds an entry for them.
 * Site "0" stands for all sites (the global level); a site without its own entry is covered by a
 * global entry when one exists. The native library writes the site list to %TEMP%\IISSites, one
 * appcmd line a site: SITE "name" (id:1,bindings:...,state:...).
 */
public class IISWebSites
{
    /**
     * Group 1 is the quoted name and group 2 the numeric id, used as metabase key. For example,
     * SITE "Shop" (id:3,bindings:...) gives key "3" and name "Shop". A name containing a quote
     * does not match.
     */
    private static final Pattern SITE_LINE = Pattern.compile("SITE \"([^\"]+)\" \\(id:(\\d+)");

    /**
     * Filled together with versionStr on the first successful getVersion; index 0 is the major and
     * index 1 the minor version.
     */
    private static byte[] version;
    private static String versionStr;
    private static ArrayList<WebSite> iisSites;

    /**
     * When includeGlobal is set, the global entry is first, ahead of the sites in file order.
     */
    private ArrayList<WebSite> allSites = new ArrayList<WebSite>();
    private ArrayList<WebSite> configured = new ArrayList<WebSite>();
    private ArrayList<WebSite> unconfigured = new ArrayList<WebSite>();
    /**
     * True when an entry exists for key "0", the all-sites level.
     */
    private boolean globalConfigured;

    public IISWebSites(boolean includeGlobal) throws ConnectorInstallerException, IOException
    {
        this(new PropertyFileEditor(), includeGlobal);
    }

    public IISWebSites(PropertyFileEditor propEditor, boolean includeGlobal) throws ConnectorInstallerException
    {
        globalConfigured = propEditor.findEntry("IIS", "0") != null;
        if (includeGlobal) {
            allSites.add(new WebSite("0", RB.getString(this, "CI.IISAllSitesGuiTag")));
        }
        allSites.addAll(getIISSites());
        // A site with an entry goes to configured, and one without goes to unconfigured. The
        // exception is the global site without an entry, which sits in neither list;
        // getConfigurable offers it again.
        for (WebSite site : allSites) {
            if (propEditor.findEntry("IIS", site.getMetabaseKey()) != null) {
                configured.add(site);
            } else if (!site.isGlobalSite()) {
                unconfigured.add(site);
            }
        }
    }

    public static int getIISMajorVer() throws ConnectorInstallerException
    {
        return getVersion()[0];
    }

    public static int getIISMinorVer() throws ConnectorInstallerException
    {
        return getVersion()[1];
    }

    public static String getIISVersionStr() throws ConnectorInstallerException
    {
        // Called only so that versionStr is loaded; it throws if the native lookup fails.
        getVersion();
        return versionStr;
    }

    public static boolean isIIS6() throws ConnectorInstallerException
    {
        return getIISMajorVer() == 6;
    }

    public static String getSiteName(String key) throws ConnectorInstallerException
    {
        if (key.equals("0")) {
            return RB.getString(IISWebSites.class, "CI.IISAllSitesGuiTag");
        }
        for (WebSite site : getIISSites()) {
            if (site.getMetabaseKey().equals(key)) {
                return site.getSiteName();
            }
        }
        // Keys match exactly and the first match wins; an unknown key throws rather than returning
        // null.
        throw new ConnectorInstallerException(RB.getString(IISWebSites.class, "CI.IISWebSiteNotFound", key));
    }

    public static String getSiteMetabaseKey(String name) throws ConnectorInstallerException
    {
        // The all-sites tag is compared case-sensitively, site names are not; of two names
        // differing only by case, the first listed wins.
        if (name.equals(RB.getString(IISWebSites.class, "CI.IISAllSitesGuiTag"))) {
            return "0";
        }
        for (WebSite site : getIISSites()) {
            if (site.getSiteName().equalsIgnoreCase(name)) {
                return site.getMetabaseKey();
            }
        }
        throw new ConnectorInstallerException(RB.getString(IISWebSites.class, "CI.IISWebSiteNotFound", name));
    }

    /**
     * The sites without an entry, and the global level when it has none.
     */
    public ArrayList<WebSite> getConfigurable()
    {
        ArrayList<WebSite> list = new ArrayList<WebSite>(unconfigured);
        // The list is a copy, so putting the global site first here leaves unconfigured unchanged.
        if (!globalConfigured && !allSites.isEmpty() && allSites.get(0).isGlobalSite()) {
            list.add(0, allSites.get(0));
        }
        return list;
    }

    public ArrayList<WebSite> getConfigured()
    {
        // The field itself is returned, not a copy, so a caller's changes show in this object.
        return configured;
    }

    public ArrayList<WebSite> getUnconfigured()
    {
        return unconfigured;
    }

    /**
     * This installer tells no site apart as unconfigurable: every listed site takes a connector.
     */
    public ArrayList<WebSite> getUnconfigurable()
    {
        return new ArrayList<WebSite>();
    }

    /**
     * The sites the global entry covers.
     */
    public ArrayList<WebSite> getGlobalLevelConfigured()
    {
        // With a global entry, every site lacking its own entry is covered, so the unconfigured
        // list itself is returned.
        return globalConfigured ? unconfigured : new ArrayList<WebSite>();
    }

    public ArrayList<WebSite> getAllSites()
    {
        return allSites;
    }

    public boolean isConfiguredUnderGlobal(WebSite site)
    {
        return isConfiguredUnderGlobal(site.getMetabaseKey());
    }

    public boolean isConfiguredUnderGlobal(String key)
    {
        for (WebSite site : getGlobalLevelConfigured()) {
            if (site.getMetabaseKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    public boolean isGlobalSiteConfigured()
    {
        return globalConfigured;
    }

    private static synchronized byte[] getVersion() throws ConnectorInstallerException
    {
        if (version == null) {
            try {
                Win32Handler handler = new Win32Handler();
                version = handler.getIISVersion();
                versionStr = handler.getIISVersionStr();
            } catch (IOException e) {
                // version stays null, so a later call tries the native lookup again.
                throw new ConnectorInstallerException(e.getLocalizedMessage());
            }
        }
        return version;
    }

    private static synchronized ArrayList<WebSite> getIISSites() throws ConnectorInstallerException
    {
        if (iisSites == null) {
            // The native call writes this file; it is read only after that call reports success.
            File list = new File(System.getProperty("java.io.tmpdir"), "IISSites");
            try {
                if (!new Win32Handler().getIISWebSites()) {
                    throw new ConnectorInstallerException(RB.getString(IISWebSites.class, "CI.IISWebSitesErr"));
                }
                ArrayList<WebSite> sites = new ArrayList<WebSite>();
                for (String line : Files.readAllLines(list.toPath())) {
                    Matcher m = SITE_LINE.matcher(line);
                    // Lines not in SITE form are skipped.
                    if (m.find()) {
                        sites.add(new WebSite(m.group(2), m.group(1)));
                    }
                }
                // Cached only after the whole file has been parsed, so a failure leaves the next
                // call to retry.
                iisSites = sites;
            } catch (IOException e) {
                throw new ConnectorInstallerException(RB.getString(IISWebSites.class, "CI.IISWebSitesErr"));
            }
        }
        return iisSites;
    }
}
