package com.adobe.amp.spi.userstore.federation.saml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What the metadata of an identity provider says about it, shown to the admin before the
 * provider is added.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SAMLIdpMetadata {
}
