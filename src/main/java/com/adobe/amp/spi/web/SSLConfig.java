/*
 * Holds the key store, trust store, client-auth, protocol, cipher-suite and revocation settings
 * for SSL, filled from a configuration node and read back through getters. The node constructor
 * delegates to loadConfig, while the no-argument constructor leaves every field null or false.
 * loadConfig reads the keystore, truststore and ciphersuites child nodes only when they are
 * present, and it turns list-valued children into string lists through loadArray.
 * getMaxCertPathLength is the only getter that supplies a default.
 */
package com.adobe.amp.spi.web;

import com.adobe.amp.spi.config.ConfigurationNode;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SSLConfig
{
    private String keyStorePath;

    private String keyStorePassword;

    private String keyStoreAlias;

    private String keyStoreAliasPassword;

    private String keyStoreType;

    private String trustStorePath;

    private String trustStorePassword;

    private String trustStoreType;

    private boolean requireClientAuth;

    /**
     * Boxed so that an unset value stays null, which lets getMaxCertPathLength tell it apart from
     * a configured number and fall back to the default.
     */
    private Integer maxCertPathLength;

    private boolean enableCertRevocation;
    
    /**
     * Stays null when no truststore node was loaded; a truststore without crls gives an empty list
     * instead.
     */
    private List<String> revocationList;

    private List<String> enabledProtocols;

    private List<String> includedCipherSuites;

    private List<String> excludedCipherSuites;
    
    private String keyStoreProvider;

    private String trustStoreProvider;
    
    private static final String ALIAS = "alias";
    private static final String ALIASPASSWORD = "keypassword";
    private static final String PROTOCOLS = "protocols";
    private static final String CLIENTAUTH = "clientauth";
    private static final String TRUSTSTORE = "truststore";
    private static final String PASSWORD = "password";
    private static final String PATH = "path";
    private static final String KEYSTORE = "keystore";
    private static final String TYPE = "type";
    private static final String PROVIDER = "provider";
    private static final String MAX_CERT_PATH_LENGTH = "maxcertpathlength";
    private static final String CIPHERSUITES = "ciphersuites";
    private static final String CIPHERSUITES_INCLUDED = "included";
    private static final String CIPHERSUITES_EXCLUDED = "excluded";
    private static final String REVOCATION = "revocation";
    private static final String CRLS = "crls";
    
    /**
     * Returned by getMaxCertPathLength whenever maxCertPathLength is null, for example when the
     * configuration had no truststore node.
     */
    private static final int DEFAULT_MAX_CERT_PATH_LENGTH = 5;

    public SSLConfig(ConfigurationNode sslNode)
    {
        loadConfig(sslNode);
    }

    public SSLConfig()
    {
    }

    public String getKeyStorePath()
    {
        return keyStorePath;
    }

    public String getKeyStorePassword()
    {
        return keyStorePassword;
    }

    public String getKeyStoreAlias()
    {
        return keyStoreAlias;
    }

    public String getKeyStoreAliasPassword()
    {
        return keyStoreAliasPassword;
    }

    public String getTrustStorePath()
    {
        return trustStorePath;
    }

    public String getTrustStorePassword()
    {
        return trustStorePassword;
    }

    public boolean isRequireClientAuth()
    {
        return requireClientAuth;
    }

    public String getKeyStoreType()
    {
        return keyStoreType;
    }

    public String getTrustStoreType()
    {
        return trustStoreType;
    }

    public String getKeyStoreProvider()
    {
        return keyStoreProvider;
    }

    public String getTrustStoreProvider()
    {
        return trustStoreProvider;
    }

    
    public Integer getMaxCertPathLength()
    {
        return maxCertPathLength == null ? DEFAULT_MAX_CERT_PATH_LENGTH : maxCertPathLength;
    }

    public List<String> getEnabledProtocols()
    {
        // Null if loadConfig never ran with a non-null node; otherwise a list, empty when the
        // protocols child or its values are missing.
        return enabledProtocols;
    }

    /**
     * A null node leaves every field at its current value. Absent keystore, truststore or
     * ciphersuites sections are skipped, so their fields keep whatever they held before, while
     * requireClientAuth and enabledProtocols are reassigned for any non-null node.
     */
    protected void loadConfig(ConfigurationNode sslNode)
    {
        if (sslNode != null)
        {
            ConfigurationNode keyStoreNode = sslNode.get(KEYSTORE);
            if (keyStoreNode != null)
            {
                keyStorePath = keyStoreNode.getString(PATH);
                keyStorePassword = keyStoreNode.getString(PASSWORD);
                keyStoreAlias = keyStoreNode.getString(ALIAS);
                keyStoreAliasPassword = keyStoreNode.getString(ALIASPASSWORD);
                keyStoreType = keyStoreNode.getString(TYPE);
                keyStoreProvider = keyStoreNode.getString(PROVIDER);
            }

            ConfigurationNode trustStoreNode = sslNode.get(TRUSTSTORE);
            if (trustStoreNode != null)
            {
                trustStorePath = trustStoreNode.getString(PATH);
                trustStorePassword = trustStoreNode.getString(PASSWORD);
                trustStoreType = trustStoreNode.getString(TYPE);
                trustStoreProvider = trustStoreNode.getString(PROVIDER);
                maxCertPathLength = trustStoreNode.getInteger(MAX_CERT_PATH_LENGTH);
                // Boolean.valueOf(String) is true only for the text true in any case, so a missing
                // or different value turns revocation checking off.
                enableCertRevocation = Boolean.valueOf(trustStoreNode.getString(REVOCATION));
                revocationList = loadArray(trustStoreNode.get(CRLS));
            }

            requireClientAuth = sslNode.getBoolean(CLIENTAUTH);

            enabledProtocols = loadArray(sslNode.get(PROTOCOLS));

            ConfigurationNode cipherSuitesNode = sslNode.get(CIPHERSUITES);
            if (cipherSuitesNode != null)
            {
                includedCipherSuites = loadArray(cipherSuitesNode.get(CIPHERSUITES_INCLUDED));
                excludedCipherSuites = loadArray(cipherSuitesNode.get(CIPHERSUITES_EXCLUDED));
            }
        }

    }

    /**
     * Reads the value children of the given node and casts each child's value to String, so each
     * value must be a String or the cast throws. A null node, a null list or an empty list gives
     * the immutable Collections.emptyList(); otherwise a new LinkedList keeps the children's
     * order. For example, two values TLSv1.2 and TLSv1.3 yield a two-element list in that order.
     */
    protected List<String> loadArray(ConfigurationNode protocolNode)
    {
        if (protocolNode != null)
        {
            List<ConfigurationNode> nodes = protocolNode.getList("value");
            if (nodes != null && nodes.size() > 0)
            {
                List<String> list = new LinkedList<String>();
                for (int i = 0; i < nodes.size(); i++)
                {
                    list.add((String) nodes.get(i).getValue());
                }
                return list;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Null unless a ciphersuites child was present at load time; then a list, possibly empty.
     */
    public List<String> getIncludedCipherSuites()
    {
        return includedCipherSuites;
    }

    public List<String> getExcludedCipherSuites()
    {
        return excludedCipherSuites;
    }

    public boolean isEnableCertRevocation()
    {
        return enableCertRevocation;
    }

    /**
     * Null when no truststore section was loaded.
     */
    public List<String> getRevocationList()
    {
        return revocationList;
    }

}
