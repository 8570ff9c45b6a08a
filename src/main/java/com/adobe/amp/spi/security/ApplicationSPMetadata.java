package com.adobe.amp.spi.security;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The SAML service-provider metadata of an application, stored with the application.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApplicationSPMetadata {
}
