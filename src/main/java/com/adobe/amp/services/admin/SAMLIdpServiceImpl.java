/*
 * REST endpoints under /fed/saml/idp manage SAML identity providers through the federation
 * provider service. They read IdP metadata from a remote description or from raw text, and add,
 * update, read, list, delete or make a provider the default. Add and update stamp the caller's
 * organization on the configuration. Provider names share a namespace with user store logon
 * identifiers, so adding refuses a name already used by a store, mirroring the check in
 * PortalUserStoreServiceImpl.
 */
package com.adobe.amp.services.admin;

import com.adobe.amp.AbstractRestService;
import com.adobe.amp.spi.portal.SAMLIdpService;
import com.adobe.amp.spi.portal.exception.PortalException;
import com.adobe.amp.spi.userstore.ReadOnlyUserStore;
import com.adobe.amp.spi.userstore.federation.saml.InvalidSAMLMetadataException;
import com.adobe.amp.spi.userstore.federation.saml.SAMLIdpConfiguration;
import com.adobe.amp.spi.userstore.federation.saml.SAMLIdpMetadata;
import com.adobe.amp.spi.userstore.federation.saml.SAMLInvalidConfigException;
import com.adobe.amp.spi.userstore.federation.saml.SAMLRemoteMetaData;

import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("/fed/saml/idp")
public class SAMLIdpServiceImpl extends AbstractRestService implements SAMLIdpService {

    @Override
    public Response fetchMetadata(@NotNull SAMLRemoteMetaData metadatda) throws InvalidSAMLMetadataException {
        // Metadata parsing errors propagate as InvalidSAMLMetadataException rather than being
        // turned into a response here.
        SAMLIdpMetadata samlIdpMetadata = getFederationProviderService().fetchSAMLIdpMetadata(metadatda);
        return Response.ok().entity(samlIdpMetadata).build();
    }

    @Override
    public Response fetchMetadata(@NotNull String rawMetadata) throws InvalidSAMLMetadataException {
        SAMLIdpMetadata samlIdpMetadata = getFederationProviderService().fetchSAMLIdpMetadata(rawMetadata);
        return Response.ok().entity(samlIdpMetadata).build();
    }

    @Override
    public Response addSAMLIdentityProvider(@NotNull SAMLIdpConfiguration idpConfiguration) throws SAMLInvalidConfigException {
        // A user store in the same organization whose logon identifier equals the new provider's
        // name blocks the add with 400.
        ReadOnlyUserStore userStore = getSecurityService().getUserStoreByLogonIdentifier(getUserOrganization(), idpConfiguration.getName());
        if(userStore != null) {
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new PortalException(Messages.getString("SAMLIdpServiceImpl.NameUserStoreConflict",
                            idpConfiguration.getName()), "error")).build();
        }
        idpConfiguration.setOrganization(getUserOrganization());
        getFederationProviderService().addSAMLIdentityProvider(idpConfiguration);
        // Success answers 201 with no body.
        return Response.status(Response.Status.CREATED).build();
    }

    @Override
    public Response updateSAMLIdentityProvider(@NotNull SAMLIdpConfiguration idpConfiguration) throws SAMLInvalidConfigException {
        // Update does not repeat the name conflict check done on add.
        idpConfiguration.setOrganization(getUserOrganization());
        getFederationProviderService().updateSAMLIdentityProvider(idpConfiguration);
        return Response.ok().build();
    }

    @Override
    public Response getSAMLIdentityProvider(String name) {
        SAMLIdpConfiguration idpConfiguration = getFederationProviderService().getSAMLidentityProvider(name);
        if(idpConfiguration == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok().entity(idpConfiguration).build();
    }


    @Override
    public Response getAllSAMLIdentityProviders() {
        Map<String, SAMLIdpConfiguration> allSAMLIdentityProviders = getFederationProviderService().getAllSAMLIdentityProviders();
        return Response.ok().entity(allSAMLIdentityProviders).build();
    }

    @Override
    public Response deleteSAMLIdentityProvider(String name) {
        // The service returns the removed configuration, or null when no provider had that name,
        // which becomes 404.
        SAMLIdpConfiguration idpConfiguration = getFederationProviderService().deleteSAMLIdentityProvider(name);
        if(idpConfiguration == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok().entity(idpConfiguration).build();
    }

    @Override
    public Response setDefaultIdentityProvider(String name) {
        // Only an existing, enabled provider can become the default: unknown names give 404 and
        // disabled ones give 400.
        SAMLIdpConfiguration idpConfiguration = getFederationProviderService().getSAMLidentityProvider(name);
        if(idpConfiguration == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        if(!idpConfiguration.isEnabled()){
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new PortalException(
                            "Disabled provider can not be set as Default Identity Provider", "error")).build();
        }
        getFederationProviderService().setDefaultIdentityProvider(name);
        return Response.ok().build();
    }
}
