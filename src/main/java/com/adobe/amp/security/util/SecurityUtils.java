/*
 * Static helpers that produce random identifiers and hex digests and that build keystores holding
 * self-signed key pairs. Key material flows from generateKeyPair through generateCertificate into
 * saveKeyPairToKeyStore. generateKeyStore first creates an empty store through getNewKeystore, and
 * generateSAMLSPMetadataKeyPairs builds a PKCS12 store with a "signing" entry and then adds an
 * "encryption" entry. Key generation and certificate creation both refuse to run when
 * isPolicyFilesInstalled reports a limited AES key length. The "BC" provider is requested by name
 * for key pair generation and PKCS12 stores, so it must be registered before these calls.
 */
package com.adobe.amp.security.util;

import com.adobe.amp.spi.models.user.KeyPairGeneratorData;
import com.adobe.amp.spi.util.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class SecurityUtils {

    /**
     * Removing the hyphens from a random UUID leaves 32 lowercase hex characters.
     */
    public static String generateRandom() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The input is encoded as US-ASCII, so any non-ASCII character becomes a '?' byte before
     * hashing. The digest is returned as uppercase hex from stringify, for example 64 characters
     * for "SHA-256", or null after printing the trace if the algorithm is unknown.
     */
    public static String hash(String input, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(input.getBytes(StandardCharsets.US_ASCII));
            byte[] appKeyBytes = digest.digest();
            return stringify(appKeyBytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. The masks undo sign
     * extension: byte 0xFF widens to -1, & 0xf0 gives 0xF0, >> 4 gives 15, so the output is "FF";
     * byte 0x0A gives "0A".
     */
    public static String stringify(byte[] buf) {
        StringBuffer sb = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            int h = (((int) buf[i]) & 0xf0) >> 4;
            int l = ((int) buf[i]) & 0xf;
            sb.append((char) (h > 9 ? 'A' + h - 10 : '0' + h));
            sb.append((char) (l > 9 ? 'A' + l - 10 : '0' + l));
        }
        return sb.toString();
    }

    public static boolean isPolicyFilesInstalled() {
        try {
            // Integer.MAX_VALUE means AES key length is unrestricted; any finite maximum returns
            // false, as does AES being unavailable.
            int keyLength = Cipher.getMaxAllowedKeyLength("AES");
            if (keyLength != Integer.MAX_VALUE) {
                return false;
            }
        } catch (NoSuchAlgorithmException e) {
			return false;
		}
        return true;
    }

	/**
	 * The same password protects both key entries and the keystore itself.
	 */
	public static KeyStore generateSAMLSPMetadataKeyPairs(KeyPairGeneratorData signingKeyPairGeneratorData, KeyPairGeneratorData encryptionKeyPairGeneratorData, String keyStorePassword) throws Exception {
		// Create keystore 
        KeyStore keyStore = generateKeyStore(signingKeyPairGeneratorData,keyStorePassword,"signing","pkcs12");
        // Add second keypair to keystore
	    generateKeyPair(encryptionKeyPairGeneratorData, keyStorePassword, "encryption", keyStore);
        return keyStore;
	}
	
	/**
	 * setKeyEntry overwrites any entry already stored under the same name in the given keystore.
	 */
	public static void generateKeyPair(KeyPairGeneratorData keyPairGeneratorData, String password, String keyEntryName, KeyStore keyStore) throws Exception {
		KeyPair keyPair = generateKeyPair(keyPairGeneratorData);
        saveKeyPairToKeyStore(keyStore, keyEntryName, password, keyPair, keyPairGeneratorData);
	}
	
	public static KeyStore generateKeyStore(KeyPairGeneratorData keyPairGeneratorData, String password, String keyEntryName, String type) throws Exception {
		KeyPair keyPair = generateKeyPair(keyPairGeneratorData);
        KeyStore keyStore = getNewKeystore(type, password);
        saveKeyPairToKeyStore(keyStore, keyEntryName, password, keyPair, keyPairGeneratorData);
        return keyStore;
	}
	
	public static void saveKeyPairToKeyStore(KeyStore keyStore, String keyEntryName, String password,
								KeyPair keyPair, KeyPairGeneratorData keyPairGeneratorData) throws GeneralSecurityException, IOException {
		// The chain holds only the self-signed certificate built for this key pair.
		keyStore.setKeyEntry(keyEntryName, keyPair.getPrivate(), password.toCharArray(), new Certificate[] { generateCertificate(keyPair,keyPairGeneratorData)});
	}
	
	public static KeyPair generateKeyPair(KeyPairGeneratorData keyPairGeneratorData) throws GeneralSecurityException {
		// Under a restricted policy, any key size above 128 is refused before a generator is
		// created, so a request for 2048 throws here.
		if(!isPolicyFilesInstalled() && keyPairGeneratorData.getKeySize() > 128){
            throw new GeneralSecurityException("Unable to Generate Certificate for Key Pair Size greater than 128. Please install "
                    + "Unlimited Strength Jurisdiction Policy Files.");
        }
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(keyPairGeneratorData.getAlgorithm(), "BC");
        keyPairGenerator.initialize(keyPairGeneratorData.getKeySize(), new SecureRandom());
        return keyPairGenerator.generateKeyPair();
	}
	
	public static KeyStore getNewKeystore(String type,String password) throws GeneralSecurityException, IOException 
	{
        KeyStore instance = null;
        if("pkcs12".equalsIgnoreCase(type))
        	instance = KeyStore.getInstance(type, "BC");
        else
        	instance = KeyStore.getInstance(type);
        // Loading with a null stream initializes an empty keystore, which must happen before
        // entries can be added.
        instance.load(null, password.toCharArray());
        return instance;
	}
	
    public static X509Certificate generateCertificate(KeyPair keyPair, KeyPairGeneratorData keyPairData)
                                                                                          throws GeneralSecurityException {
        // This check compares the byte length of the encoded public key, not the key size in bits,
        // against 128.
        if(!isPolicyFilesInstalled() && keyPair.getPublic().getEncoded().length > 128){
            throw new GeneralSecurityException("Unable to Generate Certificate for a Key Pair. Please install "
                                                   + "Unlimited Strength Jurisdiction Policy Files.");
        }
        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
        // Subject and issuer share this DN, and the certificate is signed with the pair's own
        // private key, making it self-signed.
        X500Principal dnName = new X500Principal(keyPairData.getSubjectDN());
        // The serial number is the absolute value of a random int.
        certGen.setSerialNumber(BigInteger.valueOf(Math.abs( new Random().nextInt())));  
        certGen.setSubjectDN(dnName);
        certGen.setIssuerDN(dnName); // use the same
        certGen.setNotBefore(new java.util.Date(System.currentTimeMillis()));
        // The validity period is in days; 365 days adds 365 × 86,400,000 = 31,536,000,000 ms to
        // the current time.
        certGen.setNotAfter(new java.util.Date(System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(keyPairData.getValidityPeriod(), TimeUnit.DAYS)));
        certGen.setPublicKey(keyPair.getPublic());
        certGen.setSignatureAlgorithm(keyPairData.getSignatureAlgorithm());
        // The extension allows digital signatures and data encipherment and is marked
        // non-critical.
        KeyUsage usage = new KeyUsage( KeyUsage.digitalSignature | KeyUsage.dataEncipherment);
        certGen.addExtension(X509Extensions.KeyUsage, false, usage);
        return certGen.generate(keyPair.getPrivate());
    }

    //AES128 - key size 16 byte = 128bit, key size 8 byte = 64bit, AES192 - key size 24 byte = 192bit, AES256 - key size 32 byte = 256bit
    //generateKey( "AES", 128 ), generateKey( "AES", 256 ) etc.
    public static String generateKey(String algorithm, int size) throws NoSuchAlgorithmException {
        // The size is given in bits, so init(128) for AES yields a 16-byte key whose raw encoded
        // bytes are converted to hex.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
        keyGenerator.init(size);
        byte[] key = keyGenerator.generateKey().getEncoded();
        return com.adobe.amp.spi.util.Hex.bytesToHex(key);
    }
}
