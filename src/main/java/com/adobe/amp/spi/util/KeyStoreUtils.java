/*
 * Loads, converts and inspects Java key stores, all through static methods that keep no state of
 * their own. Stores come from a file path, a native Windows store, a byte array or a stream, and
 * getKeystore(String) is the shared factory that sends PKCS12 to the BC provider and every other
 * type to the default lookup. Other methods copy entries between stores, remove key entries in
 * place, build new PKCS12 stores from chosen aliases, and turn certificates into KeyStoreEntry
 * summaries with validity, SHA-1 thumbprint and key length. Callers own the KeyStore objects
 * passed in, and some of these methods change them.
 */
package com.adobe.amp.spi.util;

import com.adobe.amp.spi.models.user.KeystoreData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KeyStoreUtils {

	/**
	 * Store type names for KeyStore.getInstance; the comparisons against them ignore case.
	 */
	private static final String JKS = "JKS";
	private static final String PKCS12 = "PKCS12";
	private static final String X_509 = "X.509";

	/**
	 * Picks the source from the inputs. A non-blank path loads that file. With no path, a type of
	 * Windows-MY or Windows-ROOT, in any case, opens the native store. Anything else returns null,
	 * which the SSLUtils manager builders read as no store configured.
	 */
	public static KeyStore getKeyStore(String keyStoreFilePath, String type, String password, String provider) throws Exception {
		if (keyStoreFilePath != null && keyStoreFilePath.trim().length() > 0) {
			return loadKeyStore(keyStoreFilePath, type, password, provider);
		} else if ("Windows-MY".equalsIgnoreCase(type) || "Windows-ROOT".equalsIgnoreCase(type)) {
			return getWindowsNativeKeyStore(type);
		} else {
			return null;
		}
	}

	private static KeyStore loadKeyStore(String keyStoreFilePath, String type, String password, String provider) throws Exception {
		// A null password stays null instead of becoming an empty array.
		char[] keyStorePassword = password == null ? null : password.toCharArray();
		try {
			KeyStore keyStore = _getKeyStore(type, provider);
			try (FileInputStream in = new FileInputStream(keyStoreFilePath)) {
				keyStore.load(in, keyStorePassword);
			}
			return keyStore;
		} catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException | NoSuchProviderException e) {
			// Retries only when no type was given. The first attempt used the jks default, so a
			// file that fails as JKS is tried once more as pkcs12. The retry has an explicit type,
			// so a second failure is thrown instead of recursing again.
			if (type == null || type.trim().isEmpty()) {
				return loadKeyStore(keyStoreFilePath, "pkcs12", password, provider);
            } else {
				throw e;
            }
        }
	}

	/**
	 * Native stores have no file, so load gets a null stream and a null password.
	 */
	private static KeyStore getWindowsNativeKeyStore(String type) throws Exception{
		try {
			KeyStore keyStore = KeyStore.getInstance(type);
			keyStore.load(null, null);
			return keyStore;
		} catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException e) {
			throw e;
        }
	}

	/**
	 * Uses the named provider only when it is non-blank and registered in Security. An unknown
	 * provider name falls back to the default lookup instead of failing, and a null or blank type
	 * becomes jks.
	 */
	private static KeyStore _getKeyStore(String type, String provider) throws KeyStoreException, NoSuchProviderException {
    	if (provider != null && !provider.trim().isEmpty() && Security.getProvider(provider) != null) {
			return KeyStore.getInstance((type != null && !type.trim().isEmpty()) ? type : "jks", provider);
    	} 
    	return KeyStore.getInstance((type != null && !type.trim().isEmpty()) ? type : "jks");
	}

	/**
	 * 
	 * @param keyStore
	 * @param keyStorePassword
	 *            - can be null if key store has no password
	 * @return - byte array representing key store
	 * @throws KeyStoreException
	 */
	public static byte[] getBytes(KeyStore keyStore, char[] keyStorePassword) throws KeyStoreException {
		// A null store gives an empty array, not null. Checked store failures are rethrown as
		// KeyStoreException carrying only the original message.
		if (keyStore != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				keyStore.store(out, keyStorePassword);
				return out.toByteArray();
			} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
				throw new KeyStoreException(e.getMessage());
			}
		}
		return new byte[0];
	}

	/**
	 * 
	 * @param keyStoreBytes
	 * @param keyStorePassword
	 * @throws KeyStoreException
	 * @throws NoSuchProviderException 
	 */
	public static KeyStore getKeyStore(byte[] keyStoreBytes, char[] keyStorePassword, String type)
			throws KeyStoreException, NoSuchProviderException {
		// Null bytes give a null stream, so load creates an empty store of the given type.
		ByteArrayInputStream stream = keyStoreBytes != null ? new ByteArrayInputStream(keyStoreBytes) : null;
		try {
			KeyStore keyStore = getKeystore(type);
			keyStore.load(stream, keyStorePassword);
			return keyStore;
		} catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException e) {
			throw new KeyStoreException(e.getMessage());
		}
	}

	/**
	 * Keeps the requested alias unless it is blank or already used. Otherwise it builds one from
	 * the lowercased subject DN and appends (1), (2) and so on until the name is free. Example:
	 * subject CN=Api, O=Org, with "cn=api, o=org" and "cn=api, o=org(1)" present, gives "cn=api,
	 * o=org(2)".
	 */
	public static String getAlias(KeyStore keyStore, X509Certificate certificate, String alias) throws KeyStoreException {
		if (alias == null || alias.trim().isEmpty() || keyStore.containsAlias(alias)) {
			String cn = certificate.getSubjectDN().toString().toLowerCase();
			String temp = cn;
			int i = 1;
			while (keyStore.containsAlias(temp)) {
				temp = cn + "(" + i++ + ")";
			}
			alias = temp;
		}
		return alias;
	}

	public static Certificate getCertificate(InputStream stream) throws CertificateException {
		CertificateFactory certFactory = CertificateFactory.getInstance(X_509);
		return certFactory.generateCertificate(stream);
	}

	/**
	 * Reads the whole stream into memory because the fallback must parse the same bytes a second
	 * time. PKCS12 is tried first. A missing algorithm or provider, or an IOException such as a
	 * format mismatch, triggers a retry as JKS on a fresh copy. UnrecoverableKeyException and
	 * KeyStoreException are not caught, so a wrong password ends the call instead of falling back.
	 */
	public static KeyStore getKeystore(InputStream stream, String password)
			throws KeyStoreException, NoSuchAlgorithmException, IOException, GeneralSecurityException {
		byte[] data = stream == null ? null : stream.readAllBytes();
		try {
			return getKeystore(data == null ? null : new ByteArrayInputStream(data), password, PKCS12);
		} catch (NoSuchAlgorithmException | NoSuchProviderException | IOException e) {
			return getKeystore(data == null ? null : new ByteArrayInputStream(data), password, JKS);
		}
	}

	public static KeyStore getKeystore(InputStream stream, String password, String type) throws KeyStoreException,
			NoSuchAlgorithmException, IOException, UnrecoverableKeyException, GeneralSecurityException {
		KeyStore instance = getKeystore(type);
		try {
			// password must be non-null because toCharArray is called on it; a null stream creates
			// an empty store.
			instance.load(stream, password.toCharArray());
			return instance;
		} catch (IOException e) {
			if (e.getCause() instanceof UnrecoverableKeyException) {
				throw (UnrecoverableKeyException) e.getCause();
			}
			throw e;
		}
	}

	/**
	 * For types other than PKCS12, type must be non-null, because KeyStore.getInstance rejects
	 * null. If BC is not registered, PKCS12 fails with NoSuchProviderException.
	 */
	public static KeyStore getKeystore(String type) throws KeyStoreException, NoSuchProviderException {
		KeyStore instance = null;
		// PKCS12 key stores are created with the "BC" provider
		if (PKCS12.equalsIgnoreCase(type)) {
			instance = KeyStore.getInstance(type, "BC");
		} else {
			instance = KeyStore.getInstance(type);
		}
		return instance;
	}

	/**
	 * Copies trusted-certificate entries only and skips key entries. Any alias already in the
	 * destination is left untouched, so nothing is overwritten. If either store is null, nothing
	 * happens.
	 */
	public static void importAllCerts(KeyStore source, KeyStore destination) throws KeyStoreException {
		if (source != null && destination != null) {
			Enumeration<String> aliases = source.aliases();
			while (aliases.hasMoreElements()) {
				String currentAlias = aliases.nextElement();
				if (source.isCertificateEntry(currentAlias) && !destination.containsAlias(currentAlias)) {
					destination.setCertificateEntry(currentAlias, source.getCertificate(currentAlias));
				}
			}
		}
	}

	/**
	 * Deletes every key entry from the store itself and keeps trusted certificates, turning the
	 * store into one that holds only certificates. A null store is ignored.
	 */
	public static void keepCertificateEntriesOnly(KeyStore keyStore) throws KeyStoreException {
		if (keyStore != null) {
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String currentAlias = aliases.nextElement();
				if (keyStore.isKeyEntry(currentAlias)) {
					keyStore.deleteEntry(currentAlias);
				}
			}
		}
	}

	/**
	 * Builds a new in-memory PKCS12 store from the BC provider, protected by keyStorePassword, and
	 * copies the listed aliases into it. For key entries, a PKCS12 source reuses the store
	 * password, while other sources take the next keyPasswords value. So keyPasswords needs one
	 * password per key alias, in keyAliases order; certificate aliases use none. Example:
	 * keyAliases [certA, key1, key2] from a JKS source reads keyPasswords[0] for key1 and
	 * keyPasswords[1] for key2. Each key is stored under the password it was read with.
	 */
	public static KeyStore importKeystore(String keyStoreName, String keyStorePassword, KeyStore sourceKeystore,
			List<String> keyAliases, List<String> keyPasswords) throws GeneralSecurityException, IOException {
		KeyStore newKeyStore = KeyStore.getInstance(PKCS12, "BC");
		newKeyStore.load(null, keyStorePassword.toCharArray());
		Iterator<String> passwordsIterator = keyPasswords.iterator();
		for (int i = 0; i < keyAliases.size(); i++) {
			String alias = keyAliases.get(i);
			if (sourceKeystore.isCertificateEntry(alias)) {
				newKeyStore.setCertificateEntry(alias, sourceKeystore.getCertificate(alias));
			} else if (sourceKeystore.isKeyEntry(alias)) {
				char[] password = isPKCS12(sourceKeystore) ? keyStorePassword.toCharArray()
						: passwordsIterator.next().toCharArray();
				newKeyStore.setKeyEntry(alias, sourceKeystore.getKey(alias, password), password,
						sourceKeystore.getCertificateChain(alias));
			}
		}
		return newKeyStore;
	}

	public static Set<String> getKeyAliases(KeystoreData data) throws KeyStoreException {
		KeyStore keyStore = data.getKeyStore();
		Enumeration<String> aliases = keyStore.aliases();
		Set<String> keyAliases = new HashSet<>();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				keyAliases.add(alias);
			}
		}
		return keyAliases;
	}
	
	public static Set<String> getAliases(KeyStore keyStore) throws KeyStoreException {
		return new HashSet<>(Collections.list(keyStore.aliases()));
	}

	/**
	 * Maps every alias to the array from getKeyStoreEntry, one element per certificate in its
	 * chain.
	 */
	public static Map<String, KeyStoreEntry[]> getKeyStoreMap(KeystoreData data)
			throws GeneralSecurityException, IOException {
		KeyStore keyStore = data.getKeyStore();
		Enumeration<String> aliases = keyStore.aliases();
		Map<String, KeyStoreEntry[]> keyStoreMap = new HashMap<>();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			KeyStoreEntry[] entries = getKeyStoreEntry(keyStore, alias);
			keyStoreMap.put(alias, entries);
		}
		return keyStoreMap;
	}

	/**
	 * Uses the stored chain, which is present for key entries. With no chain, as for a trusted
	 * certificate, it falls back to the single certificate in a one-element array. Only element 0
	 * gets the key-entry flag. Example: a key entry whose chain holds leaf, intermediate and root
	 * gives three entries, and only the leaf is marked.
	 */
	public static KeyStoreEntry[] getKeyStoreEntry(KeyStore keyStore, String alias)
			throws GeneralSecurityException {
		Certificate[] certificates = keyStore.getCertificateChain(alias);
		if (certificates == null || certificates.length == 0) {
			certificates = new X509Certificate[] { (X509Certificate) keyStore.getCertificate(alias) };
		}
		KeyStoreEntry[] entries = new KeyStoreEntry[certificates.length];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = entryToDetailed((X509Certificate) certificates[i]);
		}
		entries[0].setKeyEntry(keyStore.isKeyEntry(alias));
		return entries;
	}

	/**
	 * Copies one key entry into a new in-memory PKCS12 store from the default provider. The same
	 * password unlocks the entry in the source and protects it in the copy; storePassword only
	 * initialises the new store. Returns null when the store is null or the alias is not a key
	 * entry.
	 */
	public static KeyStore getKeystoreFromKeyEntry(KeyStore keyStore, String alias, char[] storePassword,
			char[] password) throws KeyStoreException {
		if (keyStore != null && keyStore.isKeyEntry(alias)) {
			try {
				KeyStore newKeyStore = KeyStore.getInstance(PKCS12);
				newKeyStore.load(null, storePassword);
				KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(password);
				KeyStore.Entry entry = keyStore.getEntry(alias, passwordProtection);
				newKeyStore.setEntry(alias, entry, passwordProtection);
				return newKeyStore;
			} catch (NoSuchAlgorithmException | UnrecoverableEntryException | CertificateException | IOException e) {
				throw new KeyStoreException(e);
			}
		}
		return null;
	}

	/**
	 * Fills the fields directly and adds derived validity, thumbprint and key length. The
	 * key-entry flag stays false until getKeyStoreEntry sets it.
	 */
	public static KeyStoreEntry entryToDetailed(X509Certificate cert) throws CertificateException {
		KeyStoreEntry entry = new KeyStoreEntry();
		entry.issuerDN = cert.getIssuerDN().getName();
		entry.subjectDN = cert.getSubjectDN().getName();
		entry.serialNumber = cert.getSerialNumber();
		entry.notBefore = cert.getNotBefore();
		entry.notAfter = cert.getNotAfter();
		entry.sigAlgoName = cert.getSigAlgName();
		entry.validity = getValidity(cert);
		entry.thumbPrint = getThumbPrint(cert);
		PublicKey publicKey = cert.getPublicKey();
		if (publicKey != null) {
			entry.publicKeyAlgoName = publicKey.getAlgorithm();
			entry.publicKeyLength = getKeyLength(publicKey);
		}
		return entry;
	}

	/**
	 * Checks against the current time. Example: a certificate whose notAfter has passed gives
	 * Expired.
	 */
	public static String getValidity(X509Certificate cert) {
		try {
			cert.checkValidity();
			return "Active";
		} catch (CertificateExpiredException e) {
			return "Expired";
		} catch (CertificateNotYetValidException e) {
			return "NotYetValid";
		}
	}

	/**
	 * Gives the bit length of the RSA modulus or the DSA prime P, so a 2048-bit RSA key gives
	 * 2048. Other key types, such as EC, give -1.
	 */
	public static int getKeyLength(PublicKey key) {
		if (key instanceof RSAPublicKey) {
			return ((RSAPublicKey) key).getModulus().bitLength();
		} else if (key instanceof DSAPublicKey) {
			return ((DSAPublicKey) key).getParams().getP().bitLength();
		}
		return -1;
	}

	/**
	 * Hashes the DER encoding with SHA-1, which makes a 20-byte digest, and passes it to
	 * Hex.bytesToHex. Digest and encoding failures are rethrown as CertificateException.
	 */
	public static String getThumbPrint(X509Certificate cert) throws CertificateException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			digest.update(cert.getEncoded());
			byte[] bytes = digest.digest();
			return Hex.bytesToHex(bytes);
		} catch (NoSuchAlgorithmException | CertificateEncodingException e) {
			throw new CertificateException(e);
		}
	}

	public static boolean isPKCS12(KeyStore keyStore) {
		return PKCS12.equalsIgnoreCase(keyStore.getType());
	}

	/**
	 * Holds one certificate's details for display. isKeyEntry is set only on the first element of
	 * a key entry's array.
	 */
	public static class KeyStoreEntry {

		private boolean isKeyEntry;

		private Date notBefore;
		private Date notAfter;
		private String sigAlgoName;
		private String subjectDN;
		private String issuerDN;
		private BigInteger serialNumber;
		private String validity;
		private String thumbPrint;

		private String publicKeyAlgoName;
		/**
		 * Holds getKeyLength's result. It stays 0 when the certificate has no public key.
		 */
		private int publicKeyLength;
		
		public boolean isKeyEntry() {
			return isKeyEntry;
		}

		public void setKeyEntry(boolean isKeyEntry) {
			this.isKeyEntry = isKeyEntry;
		}

		public Date getNotBefore() {
			return notBefore;
		}

		public void setNotBefore(Date notBefore) {
			this.notBefore = notBefore;
		}

		public Date getNotAfter() {
			return notAfter;
		}

		public void setNotAfter(Date notAfter) {
			this.notAfter = notAfter;
		}

		public String getSigAlgoName() {
			return sigAlgoName;
		}

		public void setSigAlgoName(String sigAlgoName) {
			this.sigAlgoName = sigAlgoName;
		}

		public String getSubjectDN() {
			return subjectDN;
		}

		public void setSubjectDN(String subjectDN) {
			this.subjectDN = subjectDN;
		}

		public String getIssuerDN() {
			return issuerDN;
		}

		public void setIssuerDN(String issuerDN) {
			this.issuerDN = issuerDN;
		}

		public BigInteger getSerialNumber() {
			return serialNumber;
		}

		public void setSerialNumber(BigInteger serialNumber) {
			this.serialNumber = serialNumber;
		}

		public String getValidity() {
			return validity;
		}

		public void setValidity(String validity) {
			this.validity = validity;
		}

		public String getThumbPrint() {
			return thumbPrint;
		}

		public void setThumbPrint(String thumbPrint) {
			this.thumbPrint = thumbPrint;
		}

		public String getPublicKeyAlgoName() {
			return publicKeyAlgoName;
		}

		public void setPublicKeyAlgoName(String publicKeyAlgoName) {
			this.publicKeyAlgoName = publicKeyAlgoName;
		}

		public int getPublicKeyLength() {
			return publicKeyLength;
		}

		public void setPublicKeyLength(int publicKeyLength) {
			this.publicKeyLength = publicKeyLength;
		}
		
	}

}
