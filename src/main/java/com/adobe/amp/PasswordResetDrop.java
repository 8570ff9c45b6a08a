package com.adobe.amp;

/**
 * This class contains Password Reset Information for reset password mail
 * template.
 *
 */

public class PasswordResetDrop {

    /**
     * Reset Link
     */
    private String link;

    /**
     * Reset password Code
     */
    private String code;

    /**
     * Time out Seconds, in Second
     */
    private int expiry;

    /**
     * Time out in Words
     */
    private String expiryInWords;

    /**
     * Constructor for {@code PasswordResetDrop}
     *
     * @param resetLink
     *            {@code String} Reset password this link to page
     * @param resetCode
     *            {@code String} Reset code in token
     * @param expiry
     *            {@code int} Expiry time in Seconds
     * @param expiryInWords
     *            {@code String} Expiry time in Words
     */
    public PasswordResetDrop(String resetLink, String resetCode, int expiry, String expiryInWords) {
        this.link = resetLink;
        this.code = resetCode;
        this.expiry = expiry;
        this.expiryInWords = expiryInWords;
    }

    public int getExpiry() {
        return expiry;
    }

    public String getLink() {
        return link;
    }

    public String getCode() {
        return code;
    }

    public String getExpiryInWords() {
        return expiryInWords;
    }

}
