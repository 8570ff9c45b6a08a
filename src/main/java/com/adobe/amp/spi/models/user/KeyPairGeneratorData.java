package com.adobe.amp.spi.models.user;

/**
 * How to generate a key pair and its self-signed certificate: an RSA key of 2048 bits, signed with
 * SHA256withRSA, valid for a year.
 */
public class KeyPairGeneratorData {

	private String algorithm = "RSA";
	private int keySize = 2048;
	private String signatureAlgorithm = "SHA256withRSA";
	private String subjectDN = "CN=SAML Service Provider";
	/**
	 * In days.
	 */
	private long validityPeriod = 365;

	public String getAlgorithm() {
		return algorithm;
	}

	public int getKeySize() {
		return keySize;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public String getSubjectDN() {
		return subjectDN;
	}

	public long getValidityPeriod() {
		return validityPeriod;
	}
}
