/*
 * Builds, for one application, a Spring Security SAML MetadataManager that holds two entities. One
 * is the identity provider, read from the application's raw metadata or its URL; the other is a
 * service provider generated for the gateway, with the client id as its alias and entity id
 * suffix. The manager comes back fully initialized, or null when there is no metadata or no client
 * id.
 */
package com.adobe.amp.oauth2.auth.saml.metadata;

import com.adobe.amp.spi.models.user.ApiUserApplication;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Timer;

import org.apache.commons.httpclient.HttpClient;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.AbstractMetadataProvider;
import org.opensaml.saml2.metadata.provider.DOMMetadataProvider;
import org.opensaml.saml2.metadata.provider.HTTPMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.ParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.springframework.security.saml.key.KeyManager;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import org.springframework.security.saml.metadata.MetadataGenerator;
import org.springframework.security.saml.metadata.MetadataManager;
import org.springframework.security.saml.metadata.MetadataMemoryProvider;

/**
 * The SAML metadata of an application that signs its users in through an identity provider: the
 * provider's metadata, given as a document or a URL, and the gateway's service provider for the
 * application, with the client id as its alias.
 */
public class SAMLMetadataLoader {

    private final KeyManager keyManager;
    private final ParserPool parserPool;
    private final String entityBaseURL;
    /**
     * One daemon timer for all the URL providers this loader makes, so their refresh tasks don't
     * keep the JVM running.
     */
    private final Timer timer = new Timer("SAML metadata", true);

    /**
     * @param entityBaseURL where the OAuth2 server is reached, e.g. "http://host:9000/oauth2"
     */
    public SAMLMetadataLoader(KeyManager keyManager, ParserPool parserPool, String entityBaseURL) {
        this.keyManager = keyManager;
        this.parserPool = parserPool;
        this.entityBaseURL = entityBaseURL;
    }

    /**
     * Null for an application without identity provider metadata.
     */
    public MetadataManager getMetadataManager(ApiUserApplication application) throws MetadataProviderException {
        AbstractMetadataProvider idp = getIdpProvider(application);
        // The service provider's alias and entity id need the client id, so without one there is
        // no manager either.
        if (idp == null || application.getClientId() == null) {
            return null;
        }
        // The parser pool must be set before initialize, which parses the document or, for a URL,
        // fetches it.
        idp.setParserPool(parserPool);
        idp.initialize();
        ExtendedMetadataDelegate idpDelegate = new ExtendedMetadataDelegate(idp, new ExtendedMetadata());
        idpDelegate.setMetadataTrustCheck(false);

        MetadataGenerator generator = new MetadataGenerator();
        generator.setEntityBaseURL(entityBaseURL);
        generator.setEntityId(entityBaseURL + "/saml/metadata/alias/" + application.getClientId());
        generator.setKeyManager(keyManager);
        // requests are signed only with a key to sign them
        generator.setRequestSigned(keyManager.getDefaultCredentialName() != null);
        ExtendedMetadata spExtended = new ExtendedMetadata();
        spExtended.setAlias(application.getClientId());
        // Local marks this entity as the gateway's own service provider rather than a remote one.
        spExtended.setLocal(true);
        generator.setExtendedMetadata(spExtended);
        EntityDescriptor sp = generator.generateMetadata();
        MetadataMemoryProvider spProvider = new MetadataMemoryProvider(sp);
        spProvider.initialize();

        // The service provider's delegate carries the extended metadata the generator made,
        // including its alias.
        MetadataManager manager = new MetadataManager(Arrays.asList(
                new ExtendedMetadataDelegate(spProvider, generator.generateExtendedMetadata()), idpDelegate));
        manager.setKeyManager(keyManager);
        // Makes the generated entity the hosted service provider that the SAML filters act as.
        manager.setHostedSPName(sp.getEntityID());
        // A negative interval turns off the manager's own periodic refresh of its providers.
        manager.setRefreshCheckInterval(-1);
        // Loads the providers; it must run after all the setters above.
        manager.afterPropertiesSet();
        return manager;
    }

    private AbstractMetadataProvider getIdpProvider(ApiUserApplication application) throws MetadataProviderException {
        // Raw metadata is tried first, so a URL is ignored when both are set; blank text counts as
        // unset.
        if (application.getMetadataraw() != null && !application.getMetadataraw().trim().isEmpty()) {
            try {
                return new DOMMetadataProvider(parserPool.parse(new ByteArrayInputStream(
                        application.getMetadataraw().getBytes(StandardCharsets.UTF_8))).getDocumentElement());
            } catch (XMLParserException e) {
                throw new MetadataProviderException(e);
            }
        }
        if (application.getMetadataurl() != null && !application.getMetadataurl().trim().isEmpty()) {
            return new HTTPMetadataProvider(timer, new HttpClient(), application.getMetadataurl());
        }
        return null;
    }
}
