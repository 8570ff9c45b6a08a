/*
 * Acts as a Spring SAML MetadataManager that hands its work to one MetadataManager per OAuth2
 * client, chosen by the client id read from the injected HTTP request. The constructor uses
 * SAMLMetadataLoader to build a manager for every application that ResourceConfigService returns,
 * then subscribes to APPLICATION events so that adds, updates and deletes replace or destroy
 * entries in the client-to-manager map. After construction, nearly every inherited operation goes
 * to the manager of the current request's client, or to a new empty manager when the request names
 * no known client. Before the initCompleted flag is set, the guarded setters and getters act on
 * this object's own inherited state.
 */
package com.adobe.amp.oauth2.auth.saml.metadata;

import com.adobe.amp.saml.SAMLUtils;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.events.ResourceConfigEvent;
import com.adobe.amp.spi.listeners.ResourceConfigListener;
import com.adobe.amp.spi.models.user.ApiUserApplication;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.RoleDescriptor;
import org.opensaml.saml2.metadata.provider.MetadataFilter;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.saml2.metadata.provider.ObservableMetadataProvider;
import org.opensaml.xml.XMLObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import org.springframework.security.saml.metadata.MetadataManager;
import org.springframework.security.saml.trust.httpclient.TLSProtocolConfigurer;

public class SAMLMetadataManager extends MetadataManager implements
        ResourceConfigListener {

    /**
     * Maps client id to that client's manager. It is concurrent because request threads read it
     * while event notifications add, replace and remove entries.
     */
    private Map<String, MetadataManager> appVsMetadataManagers = new ConcurrentHashMap<String, MetadataManager>();

    private SAMLMetadataLoader metadataLoader;

    /**
     * False until the constructor finishes. While false, setProviders, setRequireValidMetadata,
     * getObservers, isRefreshRequired, setRefreshRequired and setRefreshCheckInterval act on this
     * object's inherited state instead of a per-client manager.
     */
    private boolean initCompleted;

    /**
     * Supplies the client id for each forwarded call; getMetadataManager() reads it on every call,
     * not once.
     */
    @Autowired
    private HttpServletRequest request;

    public SAMLMetadataManager(ResourceConfigService configService,
            SAMLMetadataLoader metadataLoader) throws MetadataProviderException {
        // The inherited manager is built with a null provider list; the metadata itself lives in
        // the per-client managers.
        super(null);
        this.metadataLoader = metadataLoader;
        init(configService);
        // Set only after init, so the setters init calls reach the inherited state rather than
        // getMetadataManager().
        this.initCompleted = true;
    }

    private void init(ResourceConfigService configService) {
        // These run while initCompleted is still false, so they configure this object itself, not
        // a client's manager.
        setRefreshCheckInterval(-1);
        setRefreshRequired(false);
        loadMetadata(configService);
        // Registered only after the initial load, so change events reach this listener only from
        // then on.
        configService.registerListener(this, new ResourceConfigEvent(
                ResourceConfigEvent.ResourceType.APPLICATION));
    }

    /**
     * Returns null when the client has no manager, for example when loading its metadata failed or
     * the client was deleted.
     */
    public MetadataManager getMetadataManager(String clientId) {
        return appVsMetadataManagers.get(clientId);
    }

    private void loadMetadata(ResourceConfigService configService) {
        Set<ApiUserApplication> allApplications = configService
                .getAllApplications();
        for (ApiUserApplication application : allApplications) {
            // Each application is handled on its own; one that fails to load gets no entry and
            // does not stop the rest.
            addApplicationMetadata(application);
        }
    }

    /**
     * DELETE drops and destroys the client's manager. UPDATE rebuilds from getOldEventData. Any
     * other event type rebuilds from getEventData.
     */
    public void notify(ResourceConfigEvent event) {
        // Events of any other resource type are ignored.
        if (event.getResourceType() == ResourceConfigEvent.ResourceType.APPLICATION) {
            if (event.getEventType() == ResourceConfigEvent.ResourceEventType.DELETE) {
                // The deleted application's client id is the key for the removal, and its manager
                // is destroyed once it is out of the map.
                MetadataManager removed = appVsMetadataManagers.remove(((ApiUserApplication) event
                        .getEventData()).getClientId());
                if (removed != null) {
                    removed.destroy();
                }
            } else if (event.getEventType() == ResourceConfigEvent.ResourceEventType.UPDATE) {
                addApplicationMetadata((ApiUserApplication) event
                        .getOldEventData());
            } else {
                addApplicationMetadata((ApiUserApplication) event
                        .getEventData());
            }
        }
    }

    private void addApplicationMetadata(ApiUserApplication application) {
        // If the loader throws or returns null, the map stays as it was, so any earlier manager
        // for this client remains in use.
        MetadataManager metadataManager = null;
        try {
            metadataManager = metadataLoader.getMetadataManager(application);
        } catch (MetadataProviderException e) {
        }

        if (metadataManager != null) {
            MetadataManager existing = appVsMetadataManagers.put(application.getClientId(),
                    metadataManager);
            // The replaced manager is destroyed after the new one is stored, so each client has
            // at most one live manager.
            if (existing != null) {
                existing.destroy();
            }
        }
    }

    /**
     * Destroys each stored manager but leaves the entries in the map; super.destroy() is not
     * called.
     */
    public void destroy() {
        Collection<MetadataManager> values = appVsMetadataManagers.values();
        Iterator<MetadataManager> iterator = values.iterator();
        while (iterator.hasNext()) {
            MetadataManager manager = iterator.next();
            manager.destroy();
        }
    }

    /**
     * Like equals and toString, this delegates to the current request's manager, so the result
     * depends on which client the request names.
     */
    public int hashCode() {
        return getMetadataManager().hashCode();
    }

    public boolean requireValidMetadata() {
        return getMetadataManager().requireValidMetadata();
    }

    public boolean equals(Object obj) {
        return getMetadataManager().equals(obj);
    }

    /**
     * Before initCompleted, providers go to this object. Afterwards they go to the current
     * client's manager, or to a new empty one when the request names no known client.
     */
    public void setProviders(List<MetadataProvider> newProviders)
            throws MetadataProviderException {
        if (!initCompleted) {
            super.setProviders(newProviders);
        } else {
            getMetadataManager().setProviders(newProviders);
        }
    }

    /**
     * Does nothing: no refresh runs on this object or on any per-client manager.
     */
    public void refreshMetadata() {
    }

    public void setRequireValidMetadata(boolean requireValidMetadata) {
        if (!initCompleted) {
            super.setRequireValidMetadata(requireValidMetadata);
        } else {
            getMetadataManager().setRequireValidMetadata(requireValidMetadata);
        }
    }

    public MetadataFilter getMetadataFilter() {
        return getMetadataManager().getMetadataFilter();
    }

    public void setMetadataFilter(MetadataFilter newFilter)
            throws MetadataProviderException {
        // Not guarded by initCompleted; it always goes to the current request's manager.
        getMetadataManager().setMetadataFilter(newFilter);
    }

    /**
     * Metadata reads return whatever the current client's manager holds; with no known client they
     * come from an empty manager.
     */
    public XMLObject getMetadata() throws MetadataProviderException {
        return getMetadataManager().getMetadata();
    }

    public EntitiesDescriptor getEntitiesDescriptor(String name)
            throws MetadataProviderException {
        return getMetadataManager().getEntitiesDescriptor(name);
    }

    public String toString() {
        return getMetadataManager().toString();
    }

    public EntityDescriptor getEntityDescriptor(String entityID)
            throws MetadataProviderException {
        return getMetadataManager().getEntityDescriptor(entityID);
    }

    public void addMetadataProvider(MetadataProvider newProvider)
            throws MetadataProviderException {
        getMetadataManager().addMetadataProvider(newProvider);
    }

    public List<RoleDescriptor> getRole(String entityID, QName roleName)
            throws MetadataProviderException {
        return getMetadataManager().getRole(entityID, roleName);
    }

    public void removeMetadataProvider(MetadataProvider provider) {
        getMetadataManager().removeMetadataProvider(provider);
    }

    public List<MetadataProvider> getProviders() {
        return getMetadataManager().getProviders();
    }

    public RoleDescriptor getRole(String entityID, QName roleName,
            String supportedProtocol) throws MetadataProviderException {
        return getMetadataManager().getRole(entityID, roleName,
                supportedProtocol);
    }

    public List<ExtendedMetadataDelegate> getAvailableProviders() {
        return getMetadataManager().getAvailableProviders();
    }

    @Override
    public List<ObservableMetadataProvider.Observer> getObservers() {
        if (!initCompleted) {
            return super.getObservers();
        }
        return getMetadataManager().getObservers();
    }

    public Set<String> getIDPEntityNames() {
        return getMetadataManager().getIDPEntityNames();
    }

    public Set<String> getSPEntityNames() {
        return getMetadataManager().getSPEntityNames();
    }

    public boolean isIDPValid(String idpID) {
        return getMetadataManager().isIDPValid(idpID);
    }

    public boolean isSPValid(String spID) {
        return getMetadataManager().isSPValid(spID);
    }

    public String getHostedSPName() {
        return getMetadataManager().getHostedSPName();
    }

    public void setHostedSPName(String hostedSPName) {
        getMetadataManager().setHostedSPName(hostedSPName);
    }

    public String getDefaultIDP() throws MetadataProviderException {
        return getMetadataManager().getDefaultIDP();
    }

    public void setDefaultIDP(String defaultIDP) {
        getMetadataManager().setDefaultIDP(defaultIDP);
    }

    public ExtendedMetadata getExtendedMetadata(String entityID)
            throws MetadataProviderException {
        return getMetadataManager().getExtendedMetadata(entityID);
    }

    public EntityDescriptor getEntityDescriptor(byte[] hash)
            throws MetadataProviderException {
        return getMetadataManager().getEntityDescriptor(hash);
    }

    public String getEntityIdForAlias(String entityAlias)
            throws MetadataProviderException {
        return getMetadataManager().getEntityIdForAlias(entityAlias);
    }

    public ExtendedMetadata getDefaultExtendedMetadata() {
        return getMetadataManager().getDefaultExtendedMetadata();
    }

    public void setDefaultExtendedMetadata(
            ExtendedMetadata defaultExtendedMetadata) {
        getMetadataManager()
                .setDefaultExtendedMetadata(defaultExtendedMetadata);
    }

    public boolean isRefreshRequired() {
        if (!initCompleted) {
            return super.isRefreshRequired();
        }
        return getMetadataManager().isRefreshRequired();
    }

    public void setRefreshRequired(boolean refreshRequired) {
        if (!initCompleted) {
            super.setRefreshRequired(refreshRequired);
        } else {
            getMetadataManager().setRefreshRequired(refreshRequired);
        }
    }

    public void setRefreshCheckInterval(long refreshCheckInterval) {
        if (!initCompleted) {
            super.setRefreshCheckInterval(refreshCheckInterval);
        } else {
            getMetadataManager().setRefreshCheckInterval(refreshCheckInterval);
        }
    }

    public void setTLSConfigurer(TLSProtocolConfigurer configurer) {
        getMetadataManager().setTLSConfigurer(configurer);
    }

    // Picks the metadata manager of the client in the current request, or an empty one.
    private MetadataManager getMetadataManager() {
        // A null client id, or one with no stored manager, falls through to the empty manager
        // below.
        String clientId = SAMLUtils.getClientId(request);
        MetadataManager currentManager;
        if (clientId != null) {
            currentManager = getMetadataManager(clientId);
            if (currentManager != null) {
                return currentManager;
            }
        }
        // A new empty manager is built on every such call, so a setter applied to it, such as
        // setHostedSPName, does not carry over to the next call.
        try {
            return new MetadataManager(null);
        } catch (MetadataProviderException e) {
            return null;
        }
    }
}
