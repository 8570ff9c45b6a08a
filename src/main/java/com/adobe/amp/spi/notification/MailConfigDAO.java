/*
 * Mail server settings of one organization: host, port, protocol, timeout, credentials, TLS and
 * default sender. MailConfig stores these per organization as JSON in a Redis hash and keeps a
 * copy in memory. The @Encrypted marks on the class and on the password field select what is
 * encrypted when stored. clone gives a shallow copy, which is enough because every field is a
 * string or a primitive.
 */
package com.adobe.amp.spi.notification;

import com.adobe.amp.spi.security.Encrypted;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The mail server settings of one organization; also the JSON body of the admin mail settings.
 * The password is stored encrypted.
 */
@Encrypted
@JsonIgnoreProperties(ignoreUnknown = true)
public class MailConfigDAO implements Cloneable {

    /**
     * MailConfig saves the record under this value as both the hash field and the in-memory map
     * key, so it must be set before save.
     */
    private String organization;
    private String server;
    /**
     * Defaults used when the JSON leaves these out: port 25, protocol smtp, and TLS off.
     */
    private int port = 25;
    private String protocol = "smtp";
    /** In seconds; -1 leaves the mail timeouts unset. */
    private int timeout = -1;
    private String userName;
    /**
     * Marks the one field that is stored encrypted; MailConfig.resave writes every record again so
     * this value is encrypted with the current key.
     */
    @Encrypted
    private String password;
    private boolean useTLS;
    private String defaultFromEmailAddress;

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isUseTLS() {
        return useTLS;
    }

    public void setUseTLS(boolean useTLS) {
        this.useTLS = useTLS;
    }

    public String getDefaultFromEmailAddress() {
        return defaultFromEmailAddress;
    }

    public void setDefaultFromEmailAddress(String defaultFromEmailAddress) {
        this.defaultFromEmailAddress = defaultFromEmailAddress;
    }

    @Override
    public MailConfigDAO clone() {
        try {
            return (MailConfigDAO) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot occur because the class implements Cloneable; the rethrow is unchecked, so
            // callers of clone need no try block.
            throw new IllegalStateException(e);
        }
    }
}
