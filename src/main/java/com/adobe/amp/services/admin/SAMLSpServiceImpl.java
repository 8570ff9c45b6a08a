/*
 * REST endpoints under /fed/saml/sp manage SAML service provider configurations by passing each
 * request straight to the federation provider service. Besides add, update, read, list and delete,
 * the endpoints can generate a metadata key pair, or generate and register a default service
 * provider, both from two fresh KeyPairGeneratorData objects. Setting a default provider requires
 * that the provider exists and is enabled.
 */
package com.adobe.amp.services.admin;

import com.adobe.amp.AbstractRestService;
import com.adobe.amp.spi.models.user.KeyPairGeneratorData;
import com.adobe.amp.spi.portal.SAMLSpService;
import com.adobe.amp.spi.portal.exception.PortalException;
import com.adobe.amp.spi.userstore.federation.saml.SAMLInvalidConfigException;
import com.adobe.amp.spi.userstore.federation.saml.SAMLSpConfiguration;

import java.util.Map;

import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("/fed/saml/sp")
public class SAMLSpServiceImpl extends AbstractRestService implements SAMLSpService {

    @Override
    public Response generateSAMLMetadataKeyPair() throws Exception {
        // Returns the generated key material as a string map, exactly as the service produced it.
        Map<String, String> keyPairInfo = getFederationProviderService().generateSAMLSPMetadataKeyPair(
                new KeyPairGeneratorData(), new KeyPairGeneratorData());
        return Response.ok().entity(keyPairInfo).build();
    }

    @Override
    public Response generateAndRegisterDefaultSPMetadata() throws Exception {
        // The registered default configuration is returned in the body.
        SAMLSpConfiguration spConfiguration = getFederationProviderService().registerDefaultSAMLServiceProvider(
                new KeyPairGeneratorData(), new KeyPairGeneratorData());
        return Response.ok().entity(spConfiguration).build();
    }

    @Override
    public Response addSAMLServiceProvider(SAMLSpConfiguration spConfiguration) throws SAMLInvalidConfigException {
        getFederationProviderService().addSAMLServiceProvider(spConfiguration);
        // Add answers 201 with no body; invalid configurations propagate as
        // SAMLInvalidConfigException.
        return Response.status(Response.Status.CREATED).build();
    }

    @Override
    public Response updateSAMLServiceProvider(SAMLSpConfiguration spConfiguration) throws SAMLInvalidConfigException {
        getFederationProviderService().updateSAMLServiceProvider(spConfiguration);
        return Response.ok().build();
    }

    @Override
    public Response getSAMLServiceProvider(String name) {
        SAMLSpConfiguration serviceProvider = getFederationProviderService().getSAMLServiceProvider(name);
        // The body is whatever the service returned, with status 200 in every case.
        return Response.ok().entity(serviceProvider).build();
    }

    @Override
    public Response getAllSAMLServiceProviders() {
        Map<String, SAMLSpConfiguration> serviceProviders = getFederationProviderService().getAllSAMLServiceProviders();
        return Response.ok().entity(serviceProviders).build();
    }

    @Override
    public Response deleteSAMLServiceProvider(String name) {
        // A null result means no provider had that name and becomes 404; otherwise the removed
        // configuration is returned.
        SAMLSpConfiguration spConfig = getFederationProviderService().deleteSAMLServiceProvider(name);
        if(spConfig == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok().entity(spConfig).build();
    }

    @Override
    public Response setDefaultServiceProvider(String name) {
        // Unknown names give 404 and disabled providers give 400 before the default is changed.
        SAMLSpConfiguration spConfiguration = getFederationProviderService().getSAMLServiceProvider(name);
        if(spConfiguration == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        if(!spConfiguration.isEnabled()){
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new PortalException(
                            "Disabled provider can not be set as Default Service Provider", "error")).build();
        }
        getFederationProviderService().setDefaultSAMLServiceProvider(name);
        return Response.ok().build();
    }
}
