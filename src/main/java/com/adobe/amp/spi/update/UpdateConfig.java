/*
 * Reads the update-check settings from a configuration node once, in the constructor, into final
 * fields that the getters return unchanged. Missing boolean settings become false and a missing
 * check interval becomes 0. String settings are kept exactly as the node gives them, which may be
 * null.
 */
package com.adobe.amp.spi.update;

import com.adobe.amp.spi.config.ConfigurationNode;

/**
 * The update check settings, the root node of lib/update.xml:
 *
 * <pre>
 * &lt;update autocheck="true" checkperiodically="false" checkinterval="10" sendupdate="false"&gt;
 *     &lt;url/&gt; &lt;emaillist/&gt; &lt;fromemail/&gt;
 *     &lt;proxyenabled&gt;false&lt;/proxyenabled&gt; &lt;proxyhost/&gt; &lt;proxyport/&gt; &lt;proxyuser/&gt; &lt;proxypswd/&gt;
 * &lt;/update&gt;
 * </pre>
 *
 * checkinterval is in days; emaillist holds the recipients of update mails, separated by commas
 * or semicolons.
 */
public class UpdateConfig {

    private final boolean autocheck;
    private final boolean checkperiodically;
    private final int checkinterval;
    private final boolean sendupdate;
    private final String url;
    private final String toEmail;
    private final String fromEmail;
    private final boolean proxyenabled;
    private final String proxyhost;
    private final String proxyport;
    private final String proxyuser;
    private final String proxypswd;

    public UpdateConfig(ConfigurationNode updateNode) {
        // Boolean.TRUE.equals turns both a null result and false into false.
        autocheck = Boolean.TRUE.equals(updateNode.getBooleanAttribute("autocheck"));
        checkperiodically = Boolean.TRUE.equals(updateNode.getBooleanAttribute("checkperiodically"));
        // Read as an Integer so that an absent attribute becomes 0 days instead of failing with a
        // NullPointerException on unboxing.
        Integer interval = updateNode.getIntegerAttribute("checkinterval");
        checkinterval = interval == null ? 0 : interval;
        sendupdate = Boolean.TRUE.equals(updateNode.getBooleanAttribute("sendupdate"));
        url = updateNode.getString("url");
        // The recipient list is kept as one unsplit string, separators included.
        toEmail = updateNode.getString("emaillist");
        fromEmail = updateNode.getString("fromemail");
        // proxyenabled is a child element, unlike the attributes above, so it is read with
        // getBoolean rather than getBooleanAttribute.
        proxyenabled = Boolean.TRUE.equals(updateNode.getBoolean("proxyenabled"));
        proxyhost = updateNode.getString("proxyhost");
        // The port stays the string as read and is not parsed into a number.
        proxyport = updateNode.getString("proxyport");
        proxyuser = updateNode.getString("proxyuser");
        proxypswd = updateNode.getString("proxypswd");
    }

    public boolean getAutocheck() {
        return autocheck;
    }

    public boolean getCheckperiodically() {
        return checkperiodically;
    }

    public int getCheckinterval() {
        return checkinterval;
    }

    public boolean getSendupdate() {
        return sendupdate;
    }

    public String getUrl() {
        return url;
    }

    public String getToEmail() {
        return toEmail;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public boolean getProxyenabled() {
        return proxyenabled;
    }

    public String getProxyhost() {
        return proxyhost;
    }

    public String getProxyport() {
        return proxyport;
    }

    public String getProxyuser() {
        return proxyuser;
    }

    public String getProxypswd() {
        return proxypswd;
    }
}
