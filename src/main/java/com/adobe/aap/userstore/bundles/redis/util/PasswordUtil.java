package com.adobe.aap.userstore.bundles.redis.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.identityconnectors.common.Base64;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.common.exceptions.ConnectorException;

public class PasswordUtil {
    public static final String SHA512_ALGO = "SHA-512";
    public static final String SHA_ALGO = "SHA-1";
    public static final String SSHA512_IDENTIFIER = "{SSHA512}";
    public static final String SHA512_IDENTIFIER = "{SHA512}";
    public static final String SSHA_IDENTIFIER = "{SSHA}";
    public static final String SHA_IDENTIFIER = "{SHA}";
    public static final int SHA512_LENGTH = 64;
    public static final int SALT_LENGTH = 16;
    private static final SecureRandom random = new SecureRandom();

    public static String generateHash(final GuardedString password) {
        byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);

        final StringBuilder builder = new StringBuilder();
        password.access(new GuardedString.Accessor() {
            public void access(char[] clearChars) {
                byte[] passwordBytes = toBytes(clearChars);
                byte[] hashBytes = computeHash(salt, passwordBytes, SHA512_ALGO);
                byte[] saltedHashBytes = new byte[hashBytes.length + SALT_LENGTH];
                System.arraycopy(salt, 0, saltedHashBytes, 0, SALT_LENGTH);
                System.arraycopy(hashBytes, 0, saltedHashBytes, SALT_LENGTH, hashBytes.length);
                builder.append(SSHA512_IDENTIFIER + Base64.encode(saltedHashBytes));
            }
        });
        return builder.toString();
    }

    private static class AuthResult {
        private boolean value;
    }

    public static boolean verify(GuardedString givenPassword, String storedPassword) {

        if (storedPassword.startsWith(SSHA512_IDENTIFIER)) {
            String storedBase64Password = storedPassword.substring(SSHA512_IDENTIFIER.length());
            byte[] passwordHashBytes = null;
            try {
                passwordHashBytes = Base64.decode(storedBase64Password);
                if (passwordHashBytes.length < (SALT_LENGTH + SHA512_LENGTH)) {
                    throw new ConnectorException();
                }
                // stored value is the salt followed by the SHA-512 hash
                final byte[] salt = new byte[passwordHashBytes.length - SHA512_LENGTH];
                System.arraycopy(passwordHashBytes, 0, salt, 0, salt.length);

                final byte[] storedPwdBytes = new byte[SHA512_LENGTH];
                System.arraycopy(passwordHashBytes, salt.length, storedPwdBytes, 0, SHA512_LENGTH);

                final AuthResult result = new AuthResult();
                givenPassword.access(new GuardedString.Accessor() {
                    @Override
                    public void access(char[] clearChars) {
                        byte[] givenPasswordBytes = computeHash(salt, toBytes(clearChars), SHA512_ALGO);
                        result.value = Arrays.equals(givenPasswordBytes, storedPwdBytes);
                        Arrays.fill(givenPasswordBytes, (byte) 0);
                        Arrays.fill(salt, (byte) 0);
                        Arrays.fill(storedPwdBytes, (byte) 0);
                    }
                });
                return result.value;
            } finally {
                if (passwordHashBytes != null) {
                    Arrays.fill(passwordHashBytes, (byte) 0);
                }
            }
        } else {
            return false;
        }
    }

    public static byte[] toBytes(char[] chars) {
        CharBuffer charBuffer = CharBuffer.wrap(chars);
        ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(charBuffer);
        byte[] bytes = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
        Arrays.fill(charBuffer.array(), '\u0000'); // clear sensitive data
        Arrays.fill(byteBuffer.array(), (byte) 0); // clear sensitive data
        return bytes;
    }

    public static byte[] computeHash(byte[] salt, byte[] password, String algoritihm) {
        byte[] buf = new byte[salt.length + password.length];
        System.arraycopy(password, 0, buf, 0, password.length);
        System.arraycopy(salt, 0, buf, password.length, salt.length);

        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance(algoritihm);
        } catch (NoSuchAlgorithmException e) {

        }

        digest.update(buf);
        return digest.digest();
    }
}
