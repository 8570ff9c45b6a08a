package com.adobe.amp.spi.userstore.federation;

import com.adobe.amp.spi.models.user.KeyPairGeneratorData;
import com.adobe.amp.spi.userstore.federation.saml.InvalidSAMLMetadataException;
import com.adobe.amp.spi.userstore.federation.saml.SAMLIdpConfiguration;
import com.adobe.amp.spi.userstore.federation.saml.SAMLIdpMetadata;
import com.adobe.amp.spi.userstore.federation.saml.SAMLInvalidConfigException;
import com.adobe.amp.spi.userstore.federation.saml.SAMLRemoteMetaData;
import com.adobe.amp.spi.userstore.federation.saml.SAMLSpConfiguration;

import java.util.List;
import java.util.Map;

/**
 * The SAML identity providers and service providers of one organization, by name.
 */
public interface FederationProviderSevice {

	SAMLIdpMetadata fetchSAMLIdpMetadata(SAMLRemoteMetaData remoteMetaData) throws InvalidSAMLMetadataException;

	SAMLIdpMetadata fetchSAMLIdpMetadata(String rawMetadata) throws InvalidSAMLMetadataException;

	void addSAMLIdentityProvider(SAMLIdpConfiguration idpConfiguration) throws SAMLInvalidConfigException;

	void updateSAMLIdentityProvider(SAMLIdpConfiguration idpConfiguration) throws SAMLInvalidConfigException;

	/**
	 * Null when there is none by that name.
	 */
	SAMLIdpConfiguration getSAMLidentityProvider(String name);

	Map<String, SAMLIdpConfiguration> getAllSAMLIdentityProviders();

	Map<String, SAMLIdpConfiguration> getActiveSAMLIdentityProviders();

	List<String> getActiveSAMLIdentityProviderNames();

	/**
	 * @return the removed provider, or null when there was none by that name
	 */
	SAMLIdpConfiguration deleteSAMLIdentityProvider(String name);

	void setDefaultIdentityProvider(String name);

	/**
	 * Generates the signing and the encryption key pair of a service provider.
	 */
	Map<String, String> generateSAMLSPMetadataKeyPair(KeyPairGeneratorData signingKeyPairData,
			KeyPairGeneratorData encryptionKeyPairData) throws Exception;

	SAMLSpConfiguration registerDefaultSAMLServiceProvider(KeyPairGeneratorData signingKeyPairData,
			KeyPairGeneratorData encryptionKeyPairData) throws Exception;

	void addSAMLServiceProvider(SAMLSpConfiguration spConfiguration) throws SAMLInvalidConfigException;

	void updateSAMLServiceProvider(SAMLSpConfiguration spConfiguration) throws SAMLInvalidConfigException;

	/**
	 * Null when there is none by that name.
	 */
	SAMLSpConfiguration getSAMLServiceProvider(String name);

	Map<String, SAMLSpConfiguration> getAllSAMLServiceProviders();

	/**
	 * @return the removed provider, or null when there was none by that name
	 */
	SAMLSpConfiguration deleteSAMLServiceProvider(String name);

	void setDefaultSAMLServiceProvider(String name);
}
