/*
 * Serves Spring SAML's metadata and key lookups for each HTTP request, for the organization named
 * in that request's path. The first lookup in a request calls build. It assembles a new
 * MetadataManager from a generated hosted service provider and the metadata of the organization's
 * active identity providers, and pairs it with a key manager, storing both as request attributes
 * that later lookups in the same request reuse. Every overridden metadata method and every
 * KeyManager method forwards to these per-request objects. When no request is bound, they fall
 * back to the superclass state and an EmptyKeyManager instead.
 */
package com.adobe.amp.userstore.saml;

import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.models.user.KeystoreData;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.userstore.federation.FederationProviderSevice;
import com.adobe.amp.spi.userstore.federation.saml.InvalidSAMLMetadataException;
import com.adobe.amp.spi.userstore.federation.saml.SAMLIdpConfiguration;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.RoleDescriptor;
import org.opensaml.saml2.metadata.provider.DOMMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.ParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.SecurityException;
import org.opensaml.xml.security.credential.Credential;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.saml.SAMLConstants;
import org.springframework.security.saml.key.EmptyKeyManager;
import org.springframework.security.saml.key.JKSKeyManager;
import org.springframework.security.saml.key.KeyManager;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import org.springframework.security.saml.metadata.MetadataGenerator;
import org.springframework.security.saml.metadata.MetadataManager;
import org.springframework.security.saml.metadata.MetadataMemoryProvider;

/**
 * The SAML metadata and keys of the organization a portal SAML request is for, whose path names
 * it (".../saml/login/&lt;organization&gt;" or ".../alias/&lt;organization&gt;"). They are built
 * for the request from the organization's federation settings: its service provider, with the
 * signing and encryption keys of its "samlsp" key store, and its active identity providers. A
 * sign-in goes to the identity provider its parameter "idp" names.
 */
public class OrganizationFederationMetadata extends MetadataManager implements KeyManager {

    /**
     * Request attribute names for the per-request MetadataManager and KeyManager; the class-name
     * prefix keeps them apart from other request attributes.
     */
    private static final String METADATA = OrganizationFederationMetadata.class.getName() + ".metadata";
    private static final String KEYS = OrganizationFederationMetadata.class.getName() + ".keys";
    /**
     * Name of the organization key store that holds the service provider keys; SIGNING and
     * ENCRYPTION are both aliases in that store and keys of its password map.
     */
    private static final String SP_KEYSTORE = "samlsp";
    private static final String SIGNING = "signing";
    private static final String ENCRYPTION = "encryption";

    /**
     * Injected once but read on every call, so the attributes it reads and writes are those of
     * whichever request is current; one instance serves all requests.
     */
    @Autowired
    private HttpServletRequest request;

    @Autowired
    private SecurityService securityService;

    @Autowired
    private ResourceConfigService resourceConfigService;

    /**
     * The pool parses identity provider metadata XML; entityBaseURL prefixes the generated service
     * provider's entity ID and endpoints.
     */
    private final ParserPool parserPool;
    private final String entityBaseURL;

    /**
     * @param entityBaseURL where the portal's SAML paths begin, e.g. "http://host:9100/amp"
     */
    public OrganizationFederationMetadata(ParserPool parserPool, String entityBaseURL) throws MetadataProviderException {
        // Constructed with a null provider list; these superclass lookups are only the fallback
        // used outside a request.
        super(null);
        this.parserPool = parserPool;
        this.entityBaseURL = entityBaseURL;
        // A non-positive interval turns off the background refresh check, since the real metadata
        // is rebuilt for each request anyway.
        setRefreshCheckInterval(-1);
    }

    /**
     * The organization in a portal SAML path; null when it names none.
     */
    public static String getOrganization(String uri) {
        // "/alias/" is tried before "/saml/login/", and the segment after the first marker found
        // is returned: "/amp/saml/login/acme/x" yields "acme". A URI ending at the marker yields
        // "" rather than null.
        for (String marker : new String[] { "/alias/", "/saml/login/" }) {
            int index = uri.indexOf(marker);
            if (index >= 0) {
                return uri.substring(index + marker.length()).split("/")[0];
            }
        }
        return null;
    }

    /**
     * Built once a request; empty outside a request (the injected request then has none to stand
     * for).
     */
    private MetadataManager metadata() {
        try {
            // A missing attribute means this is the first lookup in the request; a null or empty
            // organization still stores an empty manager, so it is not rebuilt.
            if (request.getAttribute(METADATA) == null) {
                build(getOrganization(request.getRequestURI()));
            }
            return (MetadataManager) request.getAttribute(METADATA);
        } catch (IllegalStateException e) {
            // Reading the request throws IllegalStateException when no request is bound, as an
            // injected request proxy does; this instance then stands in.
            return this;
        } catch (MetadataProviderException | XMLParserException | InvalidSAMLMetadataException e) {
            // Thrown from a catch block, this IllegalStateException reaches the caller rather than
            // the fallback above.
            throw new IllegalStateException(e);
        }
    }

    private KeyManager keys() {
        // The identity check mirrors metadata()'s fallback; otherwise metadata() has just ensured
        // build stored KEYS.
        return metadata() == this ? new EmptyKeyManager() : (KeyManager) request.getAttribute(KEYS);
    }

    private void build(String organization) throws MetadataProviderException, XMLParserException, InvalidSAMLMetadataException {
        // These defaults stand when no organization is named: no providers, no keys and no hosted
        // service provider.
        List<MetadataProvider> providers = new LinkedList<>();
        KeyManager keys = new EmptyKeyManager();
        String hostedSP = null;
        if (organization != null && !organization.isEmpty()) {
            ExtendedMetadata spExtended = new ExtendedMetadata();
            spExtended.setAlias(organization);
            // Local marks this entity as the hosted service provider, with the organization as its
            // alias.
            spExtended.setLocal(true);
            KeystoreData keyStore = resourceConfigService.getOrganizationKeyManager(organization).getKeyStore(SP_KEYSTORE);
            // Without the key store the service provider is still generated, but with the
            // EmptyKeyManager and no signing or encryption key set.
            if (keyStore != null) {
                Map<String, String> passwords = new HashMap<>();
                passwords.put(SIGNING, keyStore.getKeyStorePassword());
                passwords.put(ENCRYPTION, keyStore.getKeyStorePassword());
                // Both aliases use the store's one password, and the signing key is the default
                // credential.
                keys = new JKSKeyManager(keyStore.getKeyStore(), passwords, SIGNING);
                spExtended.setSigningKey(SIGNING);
                spExtended.setEncryptionKey(ENCRYPTION);
            }
            MetadataGenerator generator = new MetadataGenerator();
            generator.setEntityBaseURL(entityBaseURL);
            generator.setEntityId(entityBaseURL + "/saml/metadata/alias/" + organization);
            // The generator gets the same key manager that the metadata manager gets below.
            generator.setKeyManager(keys);
            generator.setExtendedMetadata(spExtended);
            EntityDescriptor sp = generator.generateMetadata();
            hostedSP = sp.getEntityID();
            MetadataMemoryProvider spProvider = new MetadataMemoryProvider(sp);
            spProvider.initialize();
            // The extended metadata carries the alias, local flag and key names set on spExtended.
            providers.add(new ExtendedMetadataDelegate(spProvider, generator.generateExtendedMetadata()));

            FederationProviderSevice federation = securityService.getFederationProviderService(organization);
            for (SAMLIdpConfiguration idp : federation.getActiveSAMLIdentityProviders().values()) {
                // Only active identity providers that have metadata are added; the others are
                // skipped.
                if (idp.getMetadata() != null) {
                    // Metadata text is parsed as UTF-8; a parse failure surfaces from metadata()
                    // as IllegalStateException and fails every lookup in the request.
                    DOMMetadataProvider idpProvider = new DOMMetadataProvider(parserPool.parse(new ByteArrayInputStream(
                            idp.getMetadata().getBytes(StandardCharsets.UTF_8))).getDocumentElement());
                    idpProvider.setParserPool(parserPool);
                    idpProvider.initialize();
                    ExtendedMetadataDelegate idpDelegate = new ExtendedMetadataDelegate(idpProvider, new ExtendedMetadata());
                    // Identity provider metadata is taken without checking it against trusted
                    // signing keys.
                    idpDelegate.setMetadataTrustCheck(false);
                    providers.add(idpDelegate);
                    // The exact "idp" parameter picks the sign-in target: its entity ID goes into
                    // the request attribute Spring SAML names for the peer entity. If several
                    // providers share the name, the last one wins.
                    if (idp.getName().equals(request.getParameter("idp"))) {
                        request.setAttribute(SAMLConstants.PEER_ENTITY_ID, federation.fetchSAMLIdpMetadata(idp.getMetadata()).getEntityId());
                    }
                }
            }
        }
        MetadataManager metadata = new MetadataManager(providers);
        metadata.setKeyManager(keys);
        metadata.setHostedSPName(hostedSP);
        metadata.setRefreshCheckInterval(-1);
        // Initializes the assembled manager; its refresh check is also off.
        metadata.afterPropertiesSet();
        // Request attributes live only for this request, so the next request builds from current
        // settings.
        request.setAttribute(METADATA, metadata);
        request.setAttribute(KEYS, keys);
    }

    /**
     * Same pattern in each override: when metadata() returns this, the superclass lookup runs,
     * because calling metadata.getEntityDescriptor would re-enter this method without end.
     */
    @Override
    public EntityDescriptor getEntityDescriptor(String entityID) throws MetadataProviderException {
        MetadataManager metadata = metadata();
        return metadata == this ? super.getEntityDescriptor(entityID) : metadata.getEntityDescriptor(entityID);
    }

    @Override
    public EntityDescriptor getEntityDescriptor(byte[] hash) throws MetadataProviderException {
        MetadataManager metadata = metadata();
        return metadata == this ? super.getEntityDescriptor(hash) : metadata.getEntityDescriptor(hash);
    }

    @Override
    public List<RoleDescriptor> getRole(String entityID, QName roleName) throws MetadataProviderException {
        MetadataManager metadata = metadata();
        return metadata == this ? super.getRole(entityID, roleName) : metadata.getRole(entityID, roleName);
    }

    @Override
    public RoleDescriptor getRole(String entityID, QName roleName, String protocol) throws MetadataProviderException {
        MetadataManager metadata = metadata();
        return metadata == this ? super.getRole(entityID, roleName, protocol) : metadata.getRole(entityID, roleName, protocol);
    }

    @Override
    public ExtendedMetadata getExtendedMetadata(String entityID) throws MetadataProviderException {
        MetadataManager metadata = metadata();
        return metadata == this ? super.getExtendedMetadata(entityID) : metadata.getExtendedMetadata(entityID);
    }

    @Override
    public String getHostedSPName() {
        // Null when the request names no organization, since build then sets no hosted service
        // provider.
        MetadataManager metadata = metadata();
        return metadata == this ? super.getHostedSPName() : metadata.getHostedSPName();
    }

    @Override
    public String getDefaultIDP() throws MetadataProviderException {
        MetadataManager metadata = metadata();
        return metadata == this ? super.getDefaultIDP() : metadata.getDefaultIDP();
    }

    @Override
    public boolean isIDPValid(String idpID) {
        MetadataManager metadata = metadata();
        return metadata == this ? super.isIDPValid(idpID) : metadata.isIDPValid(idpID);
    }

    @Override
    public String getEntityIdForAlias(String entityAlias) throws MetadataProviderException {
        MetadataManager metadata = metadata();
        return metadata == this ? super.getEntityIdForAlias(entityAlias) : metadata.getEntityIdForAlias(entityAlias);
    }

    @Override
    public Iterable<Credential> resolve(CriteriaSet criteria) throws SecurityException {
        // Each KeyManager method resolves against this request's keys, which are the
        // organization's "samlsp" store or none.
        return keys().resolve(criteria);
    }

    @Override
    public Credential resolveSingle(CriteriaSet criteria) throws SecurityException {
        return keys().resolveSingle(criteria);
    }

    @Override
    public Credential getCredential(String keyName) {
        return keys().getCredential(keyName);
    }

    @Override
    public Credential getDefaultCredential() {
        return keys().getDefaultCredential();
    }

    @Override
    public String getDefaultCredentialName() {
        return keys().getDefaultCredentialName();
    }

    @Override
    public Set<String> getAvailableCredentials() {
        return keys().getAvailableCredentials();
    }

    @Override
    public X509Certificate getCertificate(String alias) {
        return keys().getCertificate(alias);
    }
}
