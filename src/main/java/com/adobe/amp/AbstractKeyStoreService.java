/*
 * Implements the keystore REST operations on top of a KeyManager that a subclass supplies through
 * getKeyManager, and turns each outcome into a JAX-RS Response instead of throwing. Each operation
 * fetches the KeyManager first; when it is null most operations answer 404 with no body, but
 * getKeyStores answers 200 with an empty set. Certificate and keystore uploads are wrapped in a
 * BoundedInputStream sized by FILE_SIZE_LIMIT, and they are refused with 500 unless
 * isPolicyFilesInstalled reports an unlimited AES key length. Deletions ask the
 * ResourceConfigService, using the inherited user and organization accessors, whether the keystore
 * or alias is still in use, and answer 409 if it is. Exports write the keystore or entry lazily
 * through StreamingOutput and name the download with attachmentDisposition.
 */
package com.adobe.amp;

import com.adobe.amp.spi.models.user.KeyManager;
import com.adobe.amp.spi.models.user.KeystoreData;
import com.adobe.amp.spi.portal.KeyStoreService;
import com.adobe.amp.spi.portal.exception.PortalException;
import com.adobe.amp.spi.util.KeyStoreUtils;
import com.adobe.amp.util.BoundedInputStream;
import com.adobe.amp.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.lang.StringEscapeUtils;

public abstract class AbstractKeyStoreService extends AbstractRestService implements KeyStoreService {
    /**
     * Limit handed to BoundedInputStream for every uploaded certificate or keystore stream, shared
     * by importCertificate and importKeystore.
     */
    public static final int FILE_SIZE_LIMIT = 2000000;

    @Override
    public Response createKeystore(String keystoreName, String keyStorePassword) {
        Response response;
        KeyManager keyManager = getKeyManager();
        if (keyManager != null) {
            if (!keyManager.isKeystoreExists(keystoreName)) {
                try {
                    boolean result = keyManager.addKeystore(keystoreName, keyStorePassword);
                    if (result) {
                        response = Response.ok().build();
                    } else {
                        response = Response.status(Response.Status.NOT_FOUND).build();
                    }
                } catch (Exception e) {
                    response = Response.status(Response.Status.BAD_REQUEST)
                            .entity(new PortalException("error", e.getMessage(), "error")).build();
                }
            } else {
                response = Response.status(Response.Status.BAD_REQUEST)
                        .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.ksexists"), "error")).build();
            }
        } else {
            response = Response.status(Response.Status.NOT_FOUND).build();
        }
        return response;
    }

    @Override
    public Response importCertificate(InputStream stream,
                                      String keystoreName,
                                      String alias) {
        Response response;
        if (stream == null) {
            response = Response.status(Response.Status.BAD_REQUEST)
                    .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.importcertrequired"), "error")).build();
            return response;
        }

        if (!isPolicyFilesInstalled()) {
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.installjcefiles"), "error")).build();
            return response;
        }

        KeyManager keyManager = getKeyManager();
        if (keyManager != null) {
            if (keyManager.isKeystoreExists(keystoreName)) {
                try {
                    if (alias != null && keyManager.isAliasExists(keystoreName, alias)) {
                        response = Response.status(Response.Status.BAD_REQUEST)
                                .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.ksaliasexists"), "error")).build();
                    } else {
                        Certificate certificate = KeyStoreUtils.getCertificate(new BoundedInputStream(stream, FILE_SIZE_LIMIT));
                        // Only X.509 certificates are stored; a null result or any other
                        // certificate type gets the same notacert 400 as a parse failure.
                        if (certificate != null && certificate instanceof X509Certificate) {
                            keyManager.importCertificate(keystoreName, (X509Certificate) certificate, alias);
                            response = Response.ok().build();
                        } else {
                            response = Response.status(Response.Status.BAD_REQUEST)
                                    .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.notacert"), "error")).build();
                        }
                    }
                } catch (CertificateException e) {
                    // CertificateException must be caught before the general Exception so that
                    // malformed certificate data maps to the localized notacert message rather
                    // than the raw exception text.
                    response = Response.status(Response.Status.BAD_REQUEST)
                            .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.notacert"), "error")).build();
                } catch (Exception e) {
                    response = Response.status(Response.Status.BAD_REQUEST)
                            .entity(new PortalException("error", e.getMessage(), "error")).build();
                }
            } else {
                response = Response.status(Response.Status.BAD_REQUEST)
                        .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.ksnotexists"), "error")).build();
            }
        } else {
            response = Response.status(Response.Status.NOT_FOUND).build();
        }
        return response;
    }

    @Override
    public Response importKeystore(InputStream stream,
                                   String keystoreName,
                                   String keyStorePassword,
                                   List<String> keyAliases, List<String> keyPasswords,
                                   String type) {
        Response response;

        if (stream == null) {
            response = Response.status(Response.Status.BAD_REQUEST)
                    .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.importksrequired"), "error")).build();
            return response;
        }

        if (!isPolicyFilesInstalled()) {
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.installjcefiles"), "error")).build();
            return response;
        }

        KeyManager keyManager = getKeyManager();
        if (keyManager != null) {
            if (!keyManager.isKeystoreExists(keystoreName)) {

                // The blank-password check runs after the name check, so a duplicate name reports
                // ksexists even when no password was given. It also runs before the stream is
                // read.
                if (Utils.isBlank(keyStorePassword)) {
                    return Response.status(Response.Status.BAD_REQUEST)
                            .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.kspasswdrequired"), "error")).build();
                }
                try {
                    KeyStore keystore = KeyStoreUtils.getKeystore(new BoundedInputStream(stream, FILE_SIZE_LIMIT), keyStorePassword, type);
                    keyManager.importKeystore(keystoreName, keyStorePassword, keystore, keyAliases, keyPasswords);
                    response = Response.ok().build();
                } catch (UnrecoverableKeyException e) {
                    response = Response.status(Response.Status.BAD_REQUEST)
                            .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.wrongkspassword"), "error")).build();
                } catch (Exception e) {
                    response = Response.status(Response.Status.BAD_REQUEST)
                            .entity(new PortalException("error", e.getMessage(), "error")).build();
                }
            } else {
                response = Response.status(Response.Status.BAD_REQUEST)
                        .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.ksexists"), "error")).build();
            }
        } else {
            response = Response.status(Response.Status.NOT_FOUND).build();
        }
        return response;
    }

    @Override
    public Response deleteKeystore(String keystoreName) {
        Response response;
        KeyManager keyManager = getKeyManager();
        if (keyManager != null) {
            if (!keyManager.isKeystoreExists(keystoreName)) {
                response = Response.status(Response.Status.NOT_FOUND)
                        .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.ksnotexists"), "error")).build();
            } else {
                if (getResourceConfigService().isKeyStoreInUse(getUserOrganization(), getUser(), keystoreName)) {
                    response = Response.status(Response.Status.CONFLICT)
                            .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.cantdeletekeystore"), "error")).build();
                } else {
                    boolean result = keyManager.remove(keystoreName);
                    if (result) {
                        response = Response.ok().build();
                    } else {
                        response = Response.serverError()
                                .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.kserrordelete"), "error")).build();
                    }
                }
            }
        } else {
            response = Response.status(Response.Status.NOT_FOUND).build();
        }
        return response;
    }

    @Override
    public Response deleteKeystoreAlias(String keystoreName, String alias) {
        Response response;
        KeyManager keyManager = getKeyManager();
        if (keyManager != null) {
            if (!keyManager.isKeystoreExists(keystoreName)) {
                response = Response.status(Response.Status.NOT_FOUND)
                        .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.ksnotexists"), "error")).build();
            } else {
                if (!keyManager.isAliasExists(keystoreName, alias)) {
                    response = Response.status(Response.Status.NOT_FOUND)
                            .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.invalidalias"), "error")).build();
                } else {
                    if (getResourceConfigService().isKeyStoreAliasInUse(getUserOrganization(), getUser(), keystoreName, alias)) {
                        response = Response.status(Response.Status.CONFLICT)
                                .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.cantdeletekeystorealias"), "error")).build();
                    } else {
                        try {
                            boolean result = keyManager.remove(keystoreName, alias);
                            if (result) {
                                response = Response.ok().build();
                            } else {
                                response = Response.serverError()
                                        .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.ksaliaserrordelete"), "error")).build();
                            }
                        } catch (Exception e) {
                            // There is some server error here
                            response = Response.serverError()
                                    .entity(new PortalException("error", "", "error")).build();
                        }
                    }
                }
            }
        } else {
            response = Response.status(Response.Status.NOT_FOUND).build();
        }
        return response;
    }

    @Override
    public Response getKeyStores() {
        Response response;
        KeyManager keyManager = getKeyManager();
        if (keyManager != null) {
            response = Response.ok().entity(keyManager.getKeystoreNames()).build();
        } else {
            response = Response.ok().entity(Collections.emptySet()).build();
        }
        return response;
    }

    @Override
    public Response getKeyStore(String keyStoreName) {
        Response response;
        KeyManager keyManager = getKeyManager();
        if (keyManager != null && keyManager.isKeystoreExists(keyStoreName)) {
            try {
                response = Response.ok().entity(KeyStoreUtils.getKeyStoreMap(keyManager.getKeyStore(keyStoreName)))
                        .build();
            } catch (Exception e) {
                response = Response.serverError().entity(new PortalException("error", e.getMessage(), "error")).build();
            }
        } else {
            response = Response.status(Response.Status.NOT_FOUND)
                    .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.ksnotexists"), "error")).build();
        }
        return response;
    }

    @Override
    public Response getKeyStoreAlias(String keyStoreName, String alias) {
        Response response;
        KeyManager keyManager = getKeyManager();
        if (keyManager != null && keyManager.isAliasExists(keyStoreName, alias)) {
            try {
                KeystoreData keyStore = keyManager.getKeyStore(keyStoreName);
                response = Response.ok().entity(KeyStoreUtils.getKeyStoreEntry(keyStore.getKeyStore(), alias))
                        .build();
            } catch (Exception e) {
                response = Response.serverError().entity(new PortalException("error", e.getMessage(), "error")).build();
            }
        } else {
            response = Response.status(Response.Status.NOT_FOUND).build();
        }
        return response;
    }

    @Override
    public Response exportKeyStore(String keyStoreName) {
        Response response;
        final KeyManager keyManager = getKeyManager();
        if (keyManager != null && keyManager.isKeystoreExists(keyStoreName)) {
            StreamingOutput output = new StreamingOutput() {

                @Override
                public void write(OutputStream output) throws IOException, WebApplicationException {
                    KeystoreData data = keyManager.getKeyStore(keyStoreName);
                    if (data != null) {
                        try {
                            // The file is saved with the keystore's stored password, so it opens
                            // with the same password that getKeyStorePassword returns.
                            data.getKeyStore().store(output, data.getKeyStorePassword().toCharArray());
                        } catch (Exception e) {
                            throw new WebApplicationException(e, Response.serverError()
                                    .entity(new PortalException("error", e.getMessage(), "error")).build());
                        }
                    }

                }
            };
            // For a keystore named ks the header becomes attachment; filename="ks.p12".
            response = Response.ok(output, "application/x-pkcs12")
                    .header("content-disposition", attachmentDisposition(keyStoreName + ".p12"))
                    .build();
        } else {
            response = Response.status(Response.Status.NOT_FOUND)
                    .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.ksnotexists"), "error")).type(MediaType.APPLICATION_JSON).build();
        }
        return response;
    }

    @Override
    public Response exportKeyStoreAlias(String keyStoreName, String alias) {
        return _exportKeyStoreAlias(keyStoreName, alias, true);
    }

    @Override
    public Response exportKeyStoreAliasPlain(String keyStoreName, String alias) {
        return _exportKeyStoreAlias(keyStoreName, alias, false);
    }

    /**
     * Shared by the two alias exports. With download true, a key entry is streamed as a PKCS#12
     * store and a certificate entry as its encoded bytes, each with a matching media type and a
     * .p12 or .cer file name. With download false, the alias's encoded certificate goes straight
     * into the body, and an encoding or keystore failure gives a bare 500. An unknown alias or a
     * null KeystoreData gives 404 ksaliasnotexists.
     */
    public Response _exportKeyStoreAlias(String keyStoreName, String alias, boolean download) {
        Response response;
        final KeyManager keyManager = getKeyManager();
        if (keyManager != null && keyManager.isAliasExists(keyStoreName, alias)) {
            KeystoreData data = keyManager.getKeyStore(keyStoreName);
            if (data != null) {
                KeyStore keyStore = data.getKeyStore();
                // The keystore password is reused for the exported entry: it is passed twice to
                // getKeystoreFromKeyEntry and then used to store the result.
                char[] password = data.getKeyStorePassword().toCharArray();
                // isKey only picks the media type and file suffix. The file is named after the
                // keystore, not the alias: for keystore ks a key entry downloads as ks.p12 and a
                // certificate as ks.cer. The streaming output checks the entry type again when it
                // writes.
                boolean isKey = keyManager.isKeyEntry(keyStoreName, alias);
                if (download) {
                    StreamingOutput output = new KeyStoreAliasStreamingOutput(keyStore, alias, password);
                    response = Response.ok(output, isKey ? "application/x-pkcs12" : "application/pkix-cert")
                            .header("content-disposition",
                                    attachmentDisposition(keyStoreName + (isKey ? ".p12" : ".cer")))
                            .build();
                } else {
                    try {
                        // KeyStore.getCertificate returns the first certificate of the chain for a
                        // key entry, so the inline form always sends a certificate, never key
                        // material; for X.509 getEncoded gives DER bytes.
                        response = Response.ok().entity(keyStore.getCertificate(alias).getEncoded()).build();
                    } catch (CertificateEncodingException | KeyStoreException e) {
                        response = Response.serverError().build();
                    }
                }
            } else {
                response = Response.status(Response.Status.NOT_FOUND)
                        .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.ksaliasnotexists"), "error")).type(MediaType.APPLICATION_JSON).build();
            }
        } else {
            response = Response.status(Response.Status.NOT_FOUND)
                    .entity(new PortalException("error", PortalMessages.getString("UserLoginServiceImpl.ksaliasnotexists"), "error")).type(MediaType.APPLICATION_JSON).build();
        }
        return response;
    }

    @Override
    public Response getAliases(String keyStoreName, String type) {
        Response response;
        KeyManager keyManager = getKeyManager();
        if (keyManager != null && keyManager.isKeystoreExists(keyStoreName)) {
            try {
                Set<String> aliases = "key".equalsIgnoreCase(type)
                        ? keyManager.getKeyAliases(keyStoreName)
                        : keyManager.getAliases(keyStoreName);
                response = Response.ok().entity(aliases).build();
            } catch (Exception e) {
                // There is some server error here
                response = Response.serverError().entity(new PortalException("error", e.getMessage(), "error")).build();
            }
        } else {
            response = Response.status(Response.Status.NOT_FOUND).build();
        }
        return response;
    }

    @Override
    public Response getKeyStorePassword(String keyStoreName) {
        Response response;
        KeyManager keyManager = getKeyManager();
        if (keyManager != null && keyManager.isKeystoreExists(keyStoreName)) {
            response = Response.ok().entity("{\"password\": \"" + StringEscapeUtils.escapeJava(keyManager.getKeyStore(keyStoreName).getKeyStorePassword()) + "\"}").build();
        } else {
            response = Response.status(Response.Status.NOT_FOUND).build();
        }
        return response;
    }

    /**
     * Writes one alias when the response body is sent. A key entry is turned into a store by
     * KeyStoreUtils.getKeystoreFromKeyEntry and saved with the given password; any other entry is
     * written as its encoded certificate and flushed. Every failure is rethrown as a
     * WebApplicationException carrying a 500 response.
     */
    private static class KeyStoreAliasStreamingOutput implements StreamingOutput {
        private KeyStore keyStore;
        private String alias;
        private char[] password;

        public KeyStoreAliasStreamingOutput(KeyStore keyStore, String alias, char[] password) {
            this.keyStore = keyStore;
            this.alias = alias;
            this.password = password;
        }

        @Override
        public void write(OutputStream output) throws IOException, WebApplicationException {
            try {
                if (keyStore.isKeyEntry(alias)) {
                    KeyStore store = KeyStoreUtils.getKeystoreFromKeyEntry(keyStore, alias, password, password);
                    store.store(output, password);
                } else {
                    output.write(keyStore.getCertificate(alias).getEncoded());
                    output.flush();
                }
            } catch (Exception e) {
                throw new WebApplicationException(e, Response.serverError()
                        .entity(new PortalException("error", e.getMessage(), "error")).build());
            }
        }
    }

    /**
     * Reports the JCE policy as unlimited only when getMaxAllowedKeyLength for AES equals
     * Integer.MAX_VALUE, so a finite cap such as 128 returns false. If the runtime does not know
     * AES at all, it returns true and the import methods go ahead.
     */
    public static boolean isPolicyFilesInstalled() {
        try {
            int keyLength = Cipher.getMaxAllowedKeyLength("AES");
            if (keyLength != Integer.MAX_VALUE) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            return true;
        }
    }

    /**
     * Builds a quoted filename parameter. Control characters below 0x20 and DEL become
     * underscores, and quotes and backslashes get a backslash in front. For example, a, tab, b,
     * quote, c.p12 becomes attachment; filename="a_b\"c.p12", so the keystore name cannot break
     * the header.
     */
    private static String attachmentDisposition(String fileName) {
        StringBuilder value = new StringBuilder("attachment; filename=\"");
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            if (c < 0x20 || c == 0x7f) {
                value.append('_');
                continue;
            }
            if (c == '"' || c == '\\') {
                value.append('\\');
            }
            value.append(c);
        }
        return value.append('"').toString();
    }

    /**
     * Supplied by each concrete service. A null return makes most operations answer 404, while
     * getKeyStores answers with an empty set.
     */
    protected abstract KeyManager getKeyManager();
}
