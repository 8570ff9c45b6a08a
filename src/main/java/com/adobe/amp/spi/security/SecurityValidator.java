package com.adobe.amp.spi.security;

import com.adobe.amp.spi.core.ResolvedResourceMetadata;

/**
 * Interface to validate credentials against resource metadata.
 *
 */
public interface SecurityValidator {
	
    /**
     * @throws SecurityException
     */
    void validate(Credentials credentials, ResolvedResourceMetadata environment) throws SecurityException;

    CredentialSource getCredentialSource(ResolvedResourceMetadata metaData);

    /**
     * ApplicationId source.
     *
     * @param metaData the meta data
     * @return the application id source
     */
    default CredentialSource getApplicationIdSource(ResolvedResourceMetadata metaData) {
        // The default yields null, so callers must null-check the result unless the implementation
        // overrides this method.
        return null;
    }

    /**
     * @return the auth identifier
     */
    String getAuthIdentifier();

}
